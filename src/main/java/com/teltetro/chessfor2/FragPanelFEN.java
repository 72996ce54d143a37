/*
 * Panel that shows the board position as text for one player's side, as chosen by the color
 * argument. Text for the non-owner side is turned 180 degrees so it reads from across the device.
 * The game comes from the host. If the host has none yet, the fragment binds to ServiceGameBT,
 * takes the game from its binder and unbinds when the view is destroyed. The text is set only when
 * the game becomes available, and nothing here updates it after later moves.
 */
package com.teltetro.chessfor2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Game;

public class FragPanelFEN extends Fragment {

    private static final String ARG_COLOR = "ARG_COLOR";

    private FragPanelHost m_host;

    private ServiceConnection m_serviceConnection;

    private TextView m_fen;

    static FragPanelFEN newInstance(ChessColor color) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COLOR, color);
        FragPanelFEN fragment = new FragPanelFEN();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vg = inflater.inflate(R.layout.frag_panel_fen, container, false);

        m_fen = (TextView)vg.findViewById(R.id.info);

        ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);
        // Rotation depends on the host, so onAttach must have set m_host before the view is
        // created.
        if (color != m_host.onGetOwnerColor()) {
            m_fen.setRotation(180);
        }

        Game game = m_host.onGetGame();
        if (game != null) {
            gameAvailable(game);
        } else {
            // Assumes the service's binder is a ServiceGameBT.GameRetriever; any other binder
            // throws ClassCastException.
            m_serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    ServiceGameBT.GameRetriever gr = (ServiceGameBT.GameRetriever) iBinder;
                    gameAvailable(gr.getGame());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            };

            Intent si = new Intent(getContext(), ServiceGameBT.class);
            getContext().bindService(si, m_serviceConnection, Context.BIND_AUTO_CREATE);
        }

        return vg;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinds only if this fragment bound, i.e. when the host had no game.
        if (m_serviceConnection != null) {
            getContext().unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FragPanelHost throws ClassCastException here.
        m_host = (FragPanelHost)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_host = null;
    }

    private void gameAvailable(Game game) {
        String boardPosition = game.m_board.toString();
        m_fen.setText(boardPosition);
    }

}

/*
 * Per-player status panel showing a king icon for its color, that color's clock, and indicators
 * for the turn, a draw offer, threefold repetition and the fifty-move state. Once the game is
 * available, it registers as a Game callback and removes itself in onDestroyView. onMoveEnd resets
 * the turn icon to stop and hides every indicator. onMoveBegin then sets the go icon and the
 * relevant indicators, but only in the panel of the player to move. refresh replays that pair to
 * repaint from the current state, and a finished game leaves all indicators off.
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
import android.widget.ImageView;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Location;

public class FragPanelMain extends Fragment implements Game.GameCB {

    private static final String ARG_COLOR = "ARG_COLOR";

    private FragPanelHost m_host;
    private Game m_game;

    private ServiceConnection m_serviceConnection;

    private ViewClock m_clockV;
    private ImageView m_turnIV;
    private View m_drawV;
    private View m_threeV;
    private View m_fiftyV;

    static FragPanelMain newInstance(ChessColor color) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COLOR, color);
        FragPanelMain fragment = new FragPanelMain();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vg = inflater.inflate(R.layout.frag_panel_main, container, false);

        View indicatorV = vg.findViewById(R.id.indicators);
        ImageView iconIV = (ImageView)vg.findViewById(R.id.player_icon);
        m_clockV = (ViewClock)vg.findViewById(R.id.clock);
        m_turnIV = (ImageView)vg.findViewById(R.id.turn);
        m_drawV = vg.findViewById(R.id.draw);
        m_threeV = vg.findViewById(R.id.three);
        m_fiftyV = vg.findViewById(R.id.fifty);

        ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);
        // Turns the panel toward the player on the far side when this is not the owner's color.
        if (color != m_host.onGetOwnerColor()) {
            indicatorV.setRotation(180);
            iconIV.setRotation(180);
            m_clockV.setRotation(180);
        }

        // Any color other than white gets the black king.
        if (color == ChessColor.WHITE) {
            iconIV.setImageResource(R.drawable.king_w);
        } else {
            iconIV.setImageResource(R.drawable.king_b);
        }

        Game game = m_host.onGetGame();
        if (game != null) {
            gameAvailable(game);
        } else {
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

        if (m_serviceConnection != null) {
            getContext().unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }

        // Removes the callback so the game stops updating views that no longer exist.
        if (m_game != null) {
            m_game.rmCB(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        m_host = (FragPanelHost)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_host = null;
    }

    private void gameAvailable(Game game) {
        m_game = game;

        // The callback is registered before the first paint, so no move that happens afterwards is
        // missed.
        m_game.addCB(this);
        ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);

        // Each panel drives the clock of its own color.
        m_clockV.setClock(m_game.getGameClock(color));

        // For a game that is already over, the indicators are only cleared and the go icon is
        // never set.
        if (m_game.getGameOverReason() != null) {
            onGameOver(m_game);
        } else {
            refresh();
        }
    }

    /**
     * Does nothing before a game is available. The null arguments are fine because onMoveEnd does
     * not read them.
     */
    void refresh() {
        if (m_game != null) {
            onMoveEnd(null, null, null);
            onMoveBegin(m_game);
        }
    }

    @Override
    public void onMoveBegin(Game game) {
        ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);
        // The other player's panel keeps the stop state and hidden indicators left by onMoveEnd.
        if (game.getGameCurrentPlayer() == color) {
            m_turnIV.setImageResource(R.drawable.indicator_go);

            if (game.isDrawOffered()) {
                m_drawV.setVisibility(View.VISIBLE);
            } else {
                m_drawV.setVisibility(View.INVISIBLE);
            }

            if (game.is3Repeat()) {
                m_threeV.setVisibility(View.VISIBLE);
            } else {
                m_threeV.setVisibility(View.INVISIBLE);
            }

            if (game.is50Move()) {
                m_fiftyV.setVisibility(View.VISIBLE);
            } else {
                m_fiftyV.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onMoveEnd(Game game, Location from, Location to) {
        m_turnIV.setImageResource(R.drawable.indicator_stop);

        m_drawV.setVisibility(View.INVISIBLE);
        m_threeV.setVisibility(View.INVISIBLE);
        m_fiftyV.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onGameOver(Game game) {
        // Game over uses the same reset as the end of a move, so both panels show stop with every
        // indicator hidden.
        onMoveEnd(null, null, null);
    }

    @Override
    public void onUndo(Game game, ChessColor playerUp, ChessColor initiator) {
    }

}

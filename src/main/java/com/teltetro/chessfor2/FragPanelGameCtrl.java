/*
 * Per-player control panel with undo, offer-draw, accept-draw and resign buttons. The color
 * argument marks whose panel it is, and the non-owner side is rotated 180 degrees. Every button
 * acts only when that color is the game's current player, so each side acts only on its own turn.
 * The game comes from the host or, if the host has none, from binding ServiceGameBT. Button
 * visibility is set from the game state at the moment gameAvailable runs. The draw-offer flag for
 * each color is held by the host through onGetIsDrawOffered and onSetIsDrawOffered.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Game;

public class FragPanelGameCtrl extends Fragment {

    private static final String ARG_COLOR = "ARG_COLOR";

    private FragPanelHost m_host;
    /**
     * Set in gameAvailable and read by the click listeners, which are attached only after it is
     * set.
     */
    private Game m_game;

    private ServiceConnection m_serviceConnection;

    private ImageButton m_undoIB;
    private ToggleButton m_offerDrawTB;
    private Button m_acceptDrawB;
    private Button m_resignB;

    static FragPanelGameCtrl newInstance(ChessColor color) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COLOR, color);
        FragPanelGameCtrl fragment = new FragPanelGameCtrl();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vg = inflater.inflate(R.layout.frag_panel_game_ctrl, container, false);

        m_undoIB = (ImageButton)vg.findViewById(R.id.undo);
        m_offerDrawTB = (ToggleButton)vg.findViewById(R.id.offer_draw);
        m_acceptDrawB = (Button)vg.findViewById(R.id.accept_draw);
        m_resignB = (Button)vg.findViewById(R.id.resign);

        ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);
        // Rotation turns the buttons to face the player on the far side of the device.
        if (color != m_host.onGetOwnerColor()) {
            m_undoIB.setRotation(180);
            m_offerDrawTB.setRotation(180);
            m_acceptDrawB.setRotation(180);
            m_resignB.setRotation(180);
        }

        Game game = m_host.onGetGame();
        if (game != null) {
            gameAvailable(game);
        } else {
            m_serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    ServiceGameBT.GameRetriever gr = (ServiceGameBT.GameRetriever)iBinder;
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
        final ChessColor color = (ChessColor)getArguments().getSerializable(ARG_COLOR);

        // INVISIBLE keeps the button's space in the layout, so the other buttons do not shift.
        if (m_game.isUndoAvailable()) {
            m_undoIB.setVisibility(View.VISIBLE);
        } else {
            m_undoIB.setVisibility(View.INVISIBLE);
        }
        m_undoIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_game.getGameCurrentPlayer() == color) {
                    m_game.undo();
                }
            }
        });

        // A pending offer, a threefold repetition or a fifty-move state swaps the offer toggle for
        // an accept button. GONE lets both share one slot.
        if (m_game.isDrawOffered() || m_game.is3Repeat() || m_game.is50Move()) {
            m_offerDrawTB.setVisibility(View.GONE);
            m_acceptDrawB.setVisibility(View.VISIBLE);
            m_acceptDrawB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting records DRAW_AGREEMENT even when the draw comes from threefold
                    // repetition or the fifty-move state.
                    if (m_game.getGameCurrentPlayer() == color) {
                        m_game.setGameOverDraw(Game.GameOverReason.DRAW_AGREEMENT);
                    }
                }
            });
        } else {
            m_acceptDrawB.setVisibility(View.GONE);
            m_offerDrawTB.setVisibility(View.VISIBLE);
            // The toggle starts from the host's stored offer for this color rather than the
            // layout's default.
            m_offerDrawTB.setChecked(m_host.onGetIsDrawOffered(color));
            m_offerDrawTB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_game.getGameCurrentPlayer() == color) {
                        // On this player's turn, the toggle's new state becomes the host's offer
                        // flag.
                        m_host.onSetIsDrawOffered(color, m_offerDrawTB.isChecked());
                    } else {
                        // Out of turn the toggle keeps showing the host's state.
                        m_offerDrawTB.setChecked(m_host.onGetIsDrawOffered(color));
                    }
                }
            });
        }

        m_resignB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resigning, like undo and accepting, is ignored when it is not this color's turn.
                if (m_game.getGameCurrentPlayer() == color) {
                    m_game.setGameOverResign();
                }
            }
        });
    }

}

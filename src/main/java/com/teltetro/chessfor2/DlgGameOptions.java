/*
 * Dialog where the local player sets a name, a game type, a color (random, white or black) and
 * clock presets for both sides. It loads these from Globals and writes them back. Options are
 * saved when Play is pressed and again in onDestroyView, so closing the dialog any other way still
 * keeps the edits. The hosting context must implement DlgGameOptionsCB, which onAttach enforces.
 * Play hands back the integer given to newInstance, so the host can tell which request the dialog
 * answers. A null color means random, and a null opponent time means both clocks share one preset.
 */
package com.teltetro.chessfor2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;

public class DlgGameOptions extends DialogFragment {

    private static final String ARG_USER_DATA = "ARG_USER_DATA";

    interface DlgGameOptionsCB {
        void onPlay(int userData);
    }
    /**
     * Set in onAttach and cleared in onDetach, so a Play click after detaching reaches no
     * callback.
     */
    private DlgGameOptionsCB m_cb;

    private EditText m_name;
    private Spinner m_gameType;
    private RadioButton m_colorRandom;
    private RadioButton m_colorWhite;
    private CheckBox m_tSame;
    private Spinner m_tSelf;
    private Spinner m_tOppo;

    /**
     * userData is kept in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    static DlgGameOptions newInstance(int userData) {
        Bundle args = new Bundle();
        args.putInt(ARG_USER_DATA, userData);
        DlgGameOptions dlg = new DlgGameOptions();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Globals.GameOptions gp = Globals.getGameOptions(getContext());

        View vg = inflater.inflate(R.layout.dlg_game_options, container, false);
        m_name = (EditText)vg.findViewById(R.id.name_self);
        m_gameType = (Spinner)vg.findViewById(R.id.game_type);
        m_colorRandom = (RadioButton)vg.findViewById(R.id.play_as_random);
        m_colorWhite = (RadioButton)vg.findViewById(R.id.play_as_white);
        m_tSame = (CheckBox)vg.findViewById(R.id.same_clock);
        m_tSelf = (Spinner)vg.findViewById(R.id.time_self);
        m_tOppo = (Spinner)vg.findViewById(R.id.time_opponent);

        // getDialog() is null when the fragment is not shown as a dialog, hence the guard.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        vg.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Options are saved before the callback, so the host reads the new values from
                // Globals.
                updateGameOptions();
                int userData = getArguments().getInt(ARG_USER_DATA);
                if (m_cb != null) {
                    m_cb.onPlay(userData);
                }
                dismiss();
            }
        });

        m_name.setText(gp.m_userNameSelf);
        // Places the cursor after the stored name.
        m_name.setSelection(gp.m_userNameSelf.length());

        ArrayAdapter<Game.GameType> gameTypeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Game.GameType.values());
        gameTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_gameType.setAdapter(gameTypeAdapter);
        // Spinner position equals the enum ordinal because the adapter lists values() in
        // declaration order.
        m_gameType.setSelection(gp.m_gameType.ordinal());

        if (gp.m_colorSelf == null) {
            m_colorRandom.setChecked(true);
        } else if (gp.m_colorSelf == ChessColor.WHITE) {
            m_colorWhite.setChecked(true);
        } else {
            RadioButton rb = (RadioButton)vg.findViewById(R.id.play_as_black);
            rb.setChecked(true);
        }

        // The listener fires only on user clicks, so the initial setChecked below also disables
        // the opponent spinner itself.
        m_tSame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_tOppo.setEnabled(!m_tSame.isChecked());
            }
        });
        if (gp.m_timeOpponent == null) {
            m_tSame.setChecked(true);
            m_tOppo.setEnabled(false);
        }

        ArrayAdapter<Clock.Preset> tSelfAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Clock.Preset.values());
        ArrayAdapter<Clock.Preset> tOppoAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Clock.Preset.values());
        tSelfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tOppoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_tSelf.setAdapter(tSelfAdapter);
        m_tOppo.setAdapter(tOppoAdapter);
        m_tSelf.setSelection(gp.m_timeSelf.ordinal());
        // With a shared clock, the disabled opponent spinner mirrors the player's own preset.
        if (gp.m_timeOpponent == null) {
            m_tOppo.setSelection(gp.m_timeSelf.ordinal());
        } else {
            m_tOppo.setSelection(gp.m_timeOpponent.ordinal());
        }

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return vg;
    }

    @Override
    public void onDestroyView() {
        // Saves on every dismissal; after Play this repeats the same write.
        updateGameOptions();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the callback fails immediately with InternalError instead of later at
        // Play.
        if (!(context instanceof DlgGameOptionsCB)) {
            String msg = context.getClass().getName() + " not DlgGameOptionsCB";
            throw new InternalError(msg);
        }

        m_cb = (DlgGameOptionsCB)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_cb = null;
    }

    /**
     * With neither random nor white checked, the color is black. The unchecked same-clock box is
     * the only case that stores a separate opponent preset.
     */
    private void updateGameOptions() {
        String name = m_name.getText().toString();
        Game.GameType gameType = (Game.GameType)m_gameType.getSelectedItem();
        ChessColor color;

        if (m_colorRandom.isChecked()) {
            color = null;
        } else if (m_colorWhite.isChecked()) {
            color = ChessColor.WHITE;
        } else {
            color = ChessColor.BLACK;
        }

        Clock.Preset tSelf = (Clock.Preset)m_tSelf.getSelectedItem();
        Clock.Preset tOppo;
        if (m_tSame.isChecked()) {
            tOppo = null;
        } else {
            tOppo = (Clock.Preset)m_tOppo.getSelectedItem();
        }

        Globals.GameOptions gp = new Globals.GameOptions(name, gameType, color, tSelf, tOppo);
        Globals.setGameOptions(getContext(), gp);
    }

}

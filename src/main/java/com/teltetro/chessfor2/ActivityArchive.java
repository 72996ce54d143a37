/*
 * Lets the user browse saved PGN games in the PGN directory, pick one from a spinner, edit its
 * text, step through its moves on a board, rename it or delete it. Choosing a game asks ServiceIO
 * to load its file, and RecvDiskIO accepts only the reply whose request ID matches m_ID. The
 * loaded text goes into the editor, whose text watcher reparses it through setupUI. m_skipMove
 * counts the moves to replay: setupUI clamps it and draws that position, and setupHighlightPGNText
 * selects the matching move in the text. On pause the edited text is written back to the selected
 * file.
 */
package com.teltetro.chessfor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.engine.chess.Board;
import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Location;
import com.teltetro.engine.chess.PGN;
import com.teltetro.engine.chess.PGNMovetext;
import com.teltetro.engine.chess.PGNParser;
import com.teltetro.engine.chess.PGNTags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityArchive extends AppCompatActivity {
    /**
     * Extension appended to a game name to form its file name, and stripped again when listing the
     * directory.
     */
    private static final String PGN_EXT = ".pgn";

    /**
     * Bundle keys for the selected name, the move count and the board orientation, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_PGN_NAME = "com.teltetro.chessfor2.ActivityArchive" +
            ".STATE_SELECTED_PGN_NAME";

    private static final String STATE_SKIP_MOVE = "com.teltetro.chessfor2.ActivityReview" +
            ".STATE_SKIP_MOVE";

    private static final String STATE_BOTTOM_COLOR = "com.teltetro.chessfor2.ActivityReview" +
            ".STATE_BOTTOM_COLOR";

    /**
     * Handles ServiceIO replies: chessmen images go straight to the board, while a PGN text is
     * used only when its ID matches the pending request.
     */
    private class RecvDiskIO extends BroadcastReceiver {
        /**
         * ID of the pending PGN load; 0 means none is pending, which onPause checks before saving
         * the editor text.
         */
        int m_ID;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ServiceIO.ACTION_LOAD_CHESSMEN.equals(action))
                m_chessboardV.setChessmen(Globals.peekChessmenImages());

            else if (ServiceIO.ACTION_LOAD_PGN.equals(action)) {
                int ID = intent.getIntExtra(ServiceIO.PARAM_ID, 0);
                // Replies to an older request, to one made again by onResume, or to one dropped
                // by onNothingSelected, carry another ID and are ignored.
                if (m_ID == ID) {
                    String pgnText = intent.getStringExtra(ServiceIO.PARAM_PGN);
                    m_pgnTextTV.setText(pgnText);
                    // setText has already run setupUI through the text watcher, which clamped
                    // m_skipMove, so the highlight uses the clamped count.
                    setupHighlightPGNText();
                    // Clearing the ID marks the load as done, so onPause may save the editor text
                    // and onResume does not reload.
                    m_ID = 0;
                }
            }
        }
    }

    /**
     * Selected game name without the extension; null when nothing is selected, which turns save,
     * rename and delete into no-ops.
     */
    private String m_selectedPGNName;

    private ImageButton m_prevMoveIB;

    private ImageButton m_nextMoveIB;

    private TextView m_infoTV;

    private ViewBoard m_chessboardV;

    private EditText m_pgnTextTV;

    private RecvDiskIO m_recvDiskIO;

    /**
     * Number of moves replayed from the start position; Integer.MAX_VALUE stands for the final
     * position and is clamped by setupUI to the range 0 to the move count.
     */
    private int m_skipMove;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_PGN_NAME, m_selectedPGNName);
        outState.putInt(STATE_SKIP_MOVE, m_skipMove);
        outState.putSerializable(STATE_BOTTOM_COLOR, m_chessboardV.getBottomColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        m_chessboardV = (ViewBoard) findViewById(R.id.chessboard);

        m_prevMoveIB = (ImageButton) findViewById(R.id.prev_move);
        m_nextMoveIB = (ImageButton) findViewById(R.id.next_move);
        m_infoTV = (TextView) findViewById(R.id.info);
        m_pgnTextTV = (EditText) findViewById(R.id.pgn_text);
        m_pgnTextTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the editor, including text loaded from disk, reparses the game
                // and redraws the board.
                setupUI();
            }
        });

        m_recvDiskIO = new RecvDiskIO();
        m_recvDiskIO.m_ID = 0;

        // On recreation, the name and move are restored before setupUISpinner runs, so
        // onItemSelected sees the same name and keeps m_skipMove.
        if (savedInstanceState != null) {
            m_selectedPGNName = savedInstanceState.getString(STATE_SELECTED_PGN_NAME);
            m_skipMove = savedInstanceState.getInt(STATE_SKIP_MOVE);
            ChessColor bottomColor = (ChessColor) savedInstanceState.
                    getSerializable(STATE_BOTTOM_COLOR);
            m_chessboardV.setBottomColor(bottomColor);

        } else
            m_skipMove = Integer.MAX_VALUE;

        Spinner pgnNamesS = (Spinner) findViewById(R.id.pgn_names);
        pgnNamesS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                // A newly chosen file always opens on its final position; the file selected
                // again after a rename or a recreated activity keeps its move.
                String pgnName = (String) adapterView.getSelectedItem();
                if (!pgnName.equals(m_selectedPGNName))
                    m_skipMove = Integer.MAX_VALUE;

                m_selectedPGNName = pgnName;

                String pgnFname = m_selectedPGNName + PGN_EXT;

                File dir = Globals.getPGNDir(ActivityArchive.this);
                File file = new File(dir, pgnFname);

                // Each call returns a new request ID, so any reply to an earlier load no longer
                // matches and is dropped.
                m_recvDiskIO.m_ID = ServiceIO.startActionLoadPGN(
                        ActivityArchive.this, file, m_recvDiskIO);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                m_selectedPGNName = null;
                m_recvDiskIO.m_ID = 0;
                m_chessboardV.setVisibility(View.INVISIBLE);
            }
        });

        // Filling the spinner selects an entry, which leads to onItemSelected and the first load.
        setupUISpinner();

        // Keeps the keyboard hidden when the activity opens with the editor on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is unregistered in onPause, so the chessmen, and a text that was still
        // loading, are requested again on each resume.
        ServiceIO.startActionLoadChessmen(this, m_recvDiskIO);
        if (m_recvDiskIO.m_ID != 0)
            m_recvDiskIO.m_ID = ServiceIO.startActionLoadPGN(this,
                    new File(Globals.getPGNDir(this), m_selectedPGNName + PGN_EXT), m_recvDiskIO);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvDiskIO);

        // Writes the edited text back to the selected file, even when it no longer parses. While
        // its text is still loading, the editor holds another file's text, which is not saved.
        if (m_selectedPGNName != null && m_recvDiskIO.m_ID == 0) {
            File dir = Globals.getPGNDir(this);
            String fname = m_selectedPGNName + PGN_EXT;
            File file = new File(dir, fname);

            String text = m_pgnTextTV.getText().toString();
            ServiceIO.startActionSavePGN(this, text, file, null);
        }
    }

    /**
     * Asks for confirmation, then deletes the selected file; on success the name is cleared and
     * the list rebuilt, which closes the activity if no games remain.
     */
    public void onClickDelete(View v) {
        if (m_selectedPGNName != null) {
            String msg = getString(R.string.activity_archive_delete_msg, m_selectedPGNName);
            new AlertDialog.Builder(this).
                    setMessage(msg).
                    setPositiveButton(R.string.activity_archive_delete_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            File dir = Globals.getPGNDir(ActivityArchive.this);
                            String fname = m_selectedPGNName + PGN_EXT;
                            File file = new File(dir, fname);
                            if (file.delete()) {
                                m_selectedPGNName = null;
                                setupUISpinner();
                            } else
                                Toast.makeText(ActivityArchive.this,
                                        R.string.activity_archive_delete_fail, Toast.LENGTH_LONG).
                                        show();
                        }
                    }).
                    create().show();
        }
    }

    /**
     * Shows the part of the name after the prefix for editing. On confirm, the file is renamed to
     * the prefix plus the new text, the editor text is written to the new file, and the spinner is
     * rebuilt with the new name selected. For example, a 20-character name keeps its first 17
     * characters and offers only the last 3 for editing.
     */
    public void onClickRename(View v) {
        if (m_selectedPGNName == null)
            return;

        // The first 17 characters of a name are a fixed prefix kept on rename
        String oldShortName = m_selectedPGNName.substring(17);

        View vg = getLayoutInflater().inflate(R.layout.dlg_commentary, null);
        final EditText textET = (EditText) vg.findViewById(R.id.commentary);
        textET.setText(oldShortName);

        new AlertDialog.Builder(this).
                setView(vg).
                setPositiveButton(R.string.activity_archive_rename_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newShortName = textET.getText().toString();

                        File dir = Globals.getPGNDir(ActivityArchive.this);

                        String oldFname = m_selectedPGNName + PGN_EXT;

                        String newFname = m_selectedPGNName.
                                substring(0, 17) + newShortName +
                                PGN_EXT;

                        File oldFile = new File(dir, oldFname);
                        File newFile = new File(dir, newFname);

                        // When renameTo returns false, nothing changes and only a message is
                        // shown.
                        if (oldFile.renameTo(newFile)) {
                            String text = m_pgnTextTV.getText().toString();

                            // Writing the editor text to the renamed file also stores edits that
                            // onPause has not yet saved.
                            ServiceIO.startActionSavePGN(ActivityArchive.this, text, newFile, null);

                            // Dropping the extension again gives the new game name, which
                            // setupUISpinner then selects.
                            m_selectedPGNName = newFname.substring(0, newFname.length() -
                                    PGN_EXT.length());

                            setupUISpinner();

                        } else
                            Toast.makeText(ActivityArchive.this,
                                    R.string.activity_archive_rename_fail, Toast.LENGTH_LONG).
                                    show();
                    }
                }).
                create().show();
    }

    public void onClickRotateBoard(View v) {
        m_chessboardV.setBottomColor(m_chessboardV.getBottomColor().getOpposite());
    }

    public void onClickPrevMove(View v) {
        // setupUI clamps the count, so a step past either end is undone before the highlight is
        // placed.
        --m_skipMove;
        setupUI();
        setupHighlightPGNText();
    }

    public void onClickNextMove(View v) {
        ++m_skipMove;
        setupUI();
        setupHighlightPGNText();
    }

    /**
     * Lists the .pgn files in the PGN directory in descending name order and reloads the spinner
     * with them; with no games left, the activity closes.
     */
    private void setupUISpinner() {
        List<String> pgnNames = new ArrayList<>(200);

        File dir = Globals.getPGNDir(this);

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fname = file.getName();
                if (fname.endsWith(PGN_EXT)) {
                    String pgnName = fname.substring(0, fname.length() - PGN_EXT.length());
                    pgnNames.add(pgnName);
                }
            }
        }
        // Sorting and then reversing gives descending order, so games named x1 and x2 are listed
        // as x2, then x1.
        Collections.sort(pgnNames);
        Collections.reverse(pgnNames);

        if (pgnNames.isEmpty()) {
            m_selectedPGNName = null;
            finish();

        } else {
            Spinner pgnNamesS = (Spinner) findViewById(R.id.pgn_names);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, pgnNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pgnNamesS.setAdapter(adapter);

            // After a rename or a recreation, this returns the spinner to the kept name instead of
            // the first entry.
            if (m_selectedPGNName != null) {
                int idx = pgnNames.indexOf(m_selectedPGNName);
                pgnNamesS.setSelection(idx);
            }
        }
    }

    /**
     * Parses the whole trimmed editor text as one game and replays every move from the FEN tag, or
     * from the standard start. It keeps the board after move m_skipMove. A parse or move error
     * hides the board and both arrows and shows the message instead.
     */
    private void setupUI() {
        String pgnText = m_pgnTextTV.getText().toString().trim();

        PGN pgn = new PGN();
        try {
            int used = PGNParser.parsePGN(pgnText, 0, pgn);
            // Text left over after the first game counts as a syntax error, so only a single game
            // is accepted.
            if (used != pgnText.length())
                throw new IllegalArgumentException(
                        "PGN syntax error: non-PGN data");

        } catch (IllegalArgumentException e) {
            m_infoTV.setText(e.getMessage());
            m_prevMoveIB.setVisibility(View.INVISIBLE);
            m_nextMoveIB.setVisibility(View.INVISIBLE);
            m_chessboardV.setVisibility(View.INVISIBLE);
            return;
        }

        // Clamping keeps the count in range: with 30 moves, MAX_VALUE becomes 30, the final
        // position, and -1 becomes 0, the start.
        m_skipMove = Math.max(0, m_skipMove);
        m_skipMove = Math.min(pgn.m_mts.size(), m_skipMove);

        String targetFEN;
        Location targetFrom = null;
        Location targetTo = null;

        String initialBoardPosition = pgn.m_tags.get(PGNTags.TAG_FEN);
        if (initialBoardPosition == null)
            targetFEN = Board.FEN_STANDARD;
        else
            targetFEN = initialBoardPosition;

        Board b = new Board();
        b.setup(targetFEN);

        // Every move is replayed, even past the target, so that a bad move later in the game is
        // still reported.
        for (int i = 0; i < pgn.m_mts.size(); i++) {
            PGNMovetext mt = pgn.m_mts.get(i);

            Location from = mt.getSrc(b);
            Location to = mt.getDst();

            // A move whose source square cannot be resolved on the current board stops the replay
            // with a semantic error.
            if ((from == null) || (to == null)) {
                String msg = getString(R.string.activity_archive_pgn_semantic_error, mt.toString());
                m_infoTV.setText(msg);
                m_prevMoveIB.setVisibility(View.INVISIBLE);
                m_nextMoveIB.setVisibility(View.INVISIBLE);
                m_chessboardV.setVisibility(View.INVISIBLE);
                return;
            }

            // The promotion type is set before the move, so a pawn reaching the last rank becomes
            // the piece the movetext names.
            b.setPromotionType(mt.getPromotion());
            b.move(from, to);

            // Loop index i is move i+1, so with m_skipMove 3 the position after i = 2 is kept.
            // With 0, the initial FEN stays and no last move is marked.
            if (i + 1 == m_skipMove) {
                targetFrom = from;
                targetTo = to;
                targetFEN = b.toString();
            }
        }

        if (m_skipMove > 0)
            m_prevMoveIB.setVisibility(View.VISIBLE);
        else
            m_prevMoveIB.setVisibility(View.INVISIBLE);

        if (m_skipMove < pgn.m_mts.size())
            m_nextMoveIB.setVisibility(View.VISIBLE);
        else
            m_nextMoveIB.setVisibility(View.INVISIBLE);

        // The displayed board is built again from the kept FEN, because b now holds the final
        // position.
        Board b1 = new Board();
        b1.setup(targetFEN);

        m_chessboardV.setBoard(b1);
        m_chessboardV.setLastMovement(targetFrom, targetTo);
        m_chessboardV.setVisibility(View.VISIBLE);

        m_infoTV.setText(targetFEN);
    }

    /**
     * Selects the text of move m_skipMove in the editor. It skips the tag section, then parses
     * movetext units one after another, keeping the start and end of the last one parsed.
     */
    private void setupHighlightPGNText() {
        String pgnText = m_pgnTextTV.getText().toString();

        int iStart = PGNParser.parseTagSection(pgnText, 0, null);
        int iEnd = iStart;

        for (int i = 0; i < m_skipMove; ++i) {
            iStart = iEnd;
            int used = PGNParser.parseMovetext(pgnText, iEnd, null);
            // Zero consumed characters means the movetext has ended, so the selection stays on the
            // last move parsed.
            if (used == 0)
                break;
            iEnd += used;
        }

        // Leading whitespace before the move is left out of the selection.
        for (; iStart < pgnText.length(); ++iStart)
            if (!Character.isWhitespace(pgnText.charAt(iStart)))
                break;

        // With m_skipMove 0, the whitespace skip moves iStart past iEnd; raising iEnd to iStart
        // gives an empty selection, a cursor before the first move.
        iEnd = Math.max(iEnd, iStart);

        m_pgnTextTV.setSelection(iStart, iEnd);
    }
}

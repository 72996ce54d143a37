/*
 * Lets the user paste text holding one or more PGN games, parses it on a background thread, shows
 * a status message, and queues each parsed game for saving. onClickImport locks the input and
 * starts a TaskImport; either onPostExecute saves and unlocks, or onPause cancels the task and
 * unlocks. Any syntax error or leftover text yields an empty result, so nothing is saved.
 */
package com.teltetro.chessfor2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.teltetro.engine.chess.PGN;
import com.teltetro.engine.chess.PGNParser;

import java.util.LinkedList;
import java.util.List;

//
// Activity hosting the importing of one or more PGN texts.
//
public class ActivityImport extends AppCompatActivity {

    /**
     * Non-null while an import is running, so that onPause can cancel it.
     */
    private AsyncTask<String, String, PGN[]> m_task;

    private View m_importV;

    private TextView m_textsTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        m_importV = findViewById(R.id.import_pgns);
        m_textsTV = (TextView)findViewById(R.id.pgn_texts);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_task != null) {
            // A cancelled AsyncTask skips onPostExecute, so nothing is saved and the input must be
            // unlocked here instead.
            m_task.cancel(false);
            m_task = null;
            m_importV.setVisibility(View.VISIBLE);
            m_textsTV.setEnabled(true);
        }
    }

    public void onClickImport(View v) {
        m_importV.setVisibility(View.INVISIBLE);
        m_textsTV.setEnabled(false);
        String pgnTexts = m_textsTV.getText().toString();
        m_task = new TaskImport();
        m_task.execute(pgnTexts);
    }

    private class TaskImport extends AsyncTask<String, String, PGN[]> {

        @Override
        protected PGN[] doInBackground(String ... pgnTexts) {
            // Trimming keeps trailing whitespace from failing the full-consumption check below.
            String texts = pgnTexts[0].trim();
            List<PGN> pgns = new LinkedList<>();
            int usedTotal = 0;
            try {
                PGN pgn = new PGN();
                while (true) {
                    // The result is added to the offset as the count of characters consumed; zero
                    // or less ends the loop.
                    int used = PGNParser.parsePGN(texts, usedTotal, pgn);
                    if (used <= 0)
                        break;
                    usedTotal += used;
                    pgns.add(pgn);
                    // A fresh PGN is needed because the one just added stays in the list.
                    pgn = new PGN();
                }
            } catch (IllegalArgumentException e) {
                String msg = getString(
                        R.string.activity_import_syntax_error, usedTotal, e.getMessage());
                publishProgress(msg);
                return new PGN[]{};
            }
            // With 500 characters of text and parsing stopping at 480, the 20 leftover characters
            // fail the whole import.
            if (usedTotal != texts.length()) {
                String msg = getString(
                        R.string.activity_import_extra_data_error, usedTotal);
                publishProgress(msg);
                return new PGN[]{};
            } else {
                String msg = getString(
                        R.string.activity_import_parse_ok, pgns.size());
                publishProgress(msg);
                PGN pgnArray[] = new PGN[pgns.size()];
                pgns.toArray(pgnArray);
                return pgnArray;
            }
        }

        @Override
        protected void onProgressUpdate(String ... arg) {
            String msg = arg[0];
            // Runs on the UI thread, so the view can be updated directly.
            TextView statusTV = (TextView)findViewById(R.id.status);
            statusTV.setText(msg);
        }

        @Override
        protected void onPostExecute(PGN pgns[]) {
            for (PGN pgn : pgns) {
                ServiceIO.startActionSavePGN(ActivityImport.this, pgn.toString(), null, null);
            }
            m_importV.setVisibility(View.VISIBLE);
            m_textsTV.setEnabled(true);
            // Text that imported nothing stays, so that it can be corrected.
            if (pgns.length > 0)
                m_textsTV.setText("");
        }
    }

}

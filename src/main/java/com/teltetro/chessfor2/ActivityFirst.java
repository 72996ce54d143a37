/*
 * Start screen that binds to ServiceGameBT each time it becomes visible and enables menu buttons
 * from what the service reports: whether a game is already held and whether Bluetooth exists.
 * onStart disables the buttons and binds, onServiceConnected enables the allowed ones, and onStop
 * unbinds, so each start/stop pair binds exactly once. On-the-board and server games first pass
 * through the options dialog, whose onPlay callback tells them apart by the request code given to
 * newInstance; the other buttons open activities directly. Continuing a game reads the local
 * colour and remote name from the retriever kept on connection.
 */
package com.teltetro.chessfor2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.teltetro.engine.chess.ChessColor;

import java.io.File;
import java.util.Random;

public class ActivityFirst
    extends AppCompatActivity
    implements DlgGameOptions.DlgGameOptionsCB
{
    /**
     * Request codes handed to DlgGameOptions as user data and returned unchanged in onPlay to
     * decide which game to launch.
     */
    static
    private final int LAUNCH_OTB_GAME = 1;
    static
    private final int LAUNCH_SERVER = 2;

    static
    private final String TAG_GAME_OPTIONS = "DlgGameOptions";

    private Button m_continueGameB;
    private Button m_OTB;
    private Button m_serverB;
    private Button m_clientB;

    private ServiceConnection m_serviceConnection;
    /**
     * Set only in onServiceConnected, so it is null until the first connection;
     * onClickContinueGame relies on its button being enabled only after that point.
     */
    private ServiceGameBT.GameRetriever m_gr;

    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        m_continueGameB = (Button)findViewById(R.id.continue_game);
        m_OTB = (Button)findViewById(R.id.play_otb);
        m_serverB = (Button)findViewById(R.id.play_server);
        m_clientB = (Button)findViewById(R.id.play_client);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Disable all buttons until the service tells us which ones
        // can be used
        //
        m_continueGameB.setEnabled(false);
        // All four buttons are switched off on every start, so stale states from a previous
        // binding never stay enabled while the new one is pending.
        m_OTB.setEnabled(false);
        m_serverB.setEnabled(false);
        m_clientB.setEnabled(false);

        // The connection to the Game/BT service
        //
        m_serviceConnection = new ServiceConnection() {
            @Override
            public
            void onServiceConnected(
                ComponentName name,
                IBinder service
            ) {
                // The cast relies on the bound service returning a GameRetriever as its binder;
                // the bind intent names ServiceGameBT explicitly.
                m_gr = (ServiceGameBT.GameRetriever)service;

                // Without a current game, offer new games; otherwise
                // offer to continue the current one
                //
                if (m_gr.getGame() == null) {
                    // Is bluetooth available?
                    //
                    boolean e = Globals.getBT() != null;

                    // Server and client play both need Bluetooth and share one flag, while
                    // over-the-board play needs none and is always offered.
                    m_serverB.setEnabled(e);
                    m_clientB.setEnabled(e);

                    m_OTB.setEnabled(true);
                } else {
                    // With a game in progress only this button is enabled, so no new game can be
                    // started until the service drops the current one.
                    m_continueGameB.setEnabled(true);
                }
            }

            @Override
            public
            void onServiceDisconnected(
                ComponentName name
            ) {
            }
        };

        // The intent passed to .bindService()
        //
        Intent si = new Intent(
            this,
            ServiceGameBT
                .class
        );

        // Bind and auto create the service
        //
        bindService(
            si,
            m_serviceConnection,
            Context
                .BIND_AUTO_CREATE
        );

        // Show the Game Archive button only if there are PGN files that
        // have been created
        //
        View gameArchiveV = findViewById(
            R.id.game_archive
        );

        // Counts entries ending in ".pgn"; if listFiles returns null (missing or unreadable
        // directory) the count stays 0 and the archive button is hidden. INVISIBLE keeps its
        // layout space rather than collapsing it.
        int pgnCount = 0;

        File dir = Globals.getPGNDir(this);
        File[] files = dir.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".pgn")) {
                    ++pgnCount;
                }
            }
        }

        if (pgnCount == 0) {
            gameArchiveV.setVisibility(View.INVISIBLE);
        } else {
            gameArchiveV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service
        //
        unbindService(m_serviceConnection);
        // onStart builds a fresh connection each time, so the old one is dropped once unbound.
        m_serviceConnection = null;
    }

    public
    void onClickContinueGame(
        View v
    ) {
        Intent i = new Intent(this, ActivityGame.class);

        // A continued game is always opened in NETWORK_BT mode, with colour and guest name taken
        // from the service rather than from saved options.
        i.putExtra(
            ActivityGame.EXTRA_GAME_MODE,
            ActivityGame
                .GameMode
                .NETWORK_BT
        );

        i.putExtra(
            ActivityGame.EXTRA_OWNER_COLOR,
            m_gr
                .getLColor()
        );

        i.putExtra(
            ActivityGame.EXTRA_GUEST_NAME,
            m_gr
                .getRName()
        );

        startActivity(i);
    }

    public
    void onClickOTB(
        View v
    ) {
        DialogFragment dlg;
        // Both dialog launches share one tag; only the request code differs.
        dlg = DlgGameOptions.newInstance(LAUNCH_OTB_GAME);
        FragmentManager fm = getSupportFragmentManager();
        dlg.show(fm, TAG_GAME_OPTIONS);
    }

    public
    void onClickServer(
        View v
    ) {
        DialogFragment dlg;
        dlg = DlgGameOptions.newInstance(LAUNCH_SERVER);
        FragmentManager fm = getSupportFragmentManager();
        dlg.show(fm, TAG_GAME_OPTIONS);
    }

    public
    void onClickClient(
        View v
    ) {
        Intent i = new Intent(
            this,
            ActivityClient
                .class
        );

        startActivity(i);
    }


    public
    void onClickArchive(
        View v
    ) {
        Intent i = new Intent(this, ActivityArchive.class);
        startActivity(i);
    }

    public
    void onClickImport(
        View v
    ) {
        Intent i = new Intent(this, ActivityImport.class);
        startActivity(i);
    }

    public
    void onClickAnalysis(
        View v
    ) {
    }

    //==================
    // DlgGameOptionsCB
    //==================
    @Override
    public
    void onPlay(
        int userData
    ) {
        if (userData == LAUNCH_OTB_GAME) {
            Globals.GameOptions gp;
            gp = Globals.getGameOptions(this);

            ChessColor ownerColor;

            // A null colour in the options means no preference, so a side is drawn at random:
            // nextInt(2) yields 0 or 1, and 1 picks ChessColor.values()[1].
            if (gp.m_colorSelf == null) {
                Random rn = new Random();
                int cIdx = rn.nextInt(2);
                ownerColor = ChessColor.values()[cIdx];
            } else {
                ownerColor = gp.m_colorSelf;
            }

            Intent i = new Intent(this, ActivityGame.class);
            i.putExtra(
                ActivityGame.EXTRA_GAME_MODE,
                ActivityGame
                    .GameMode
                    .OTB
            );
            i.putExtra(
                ActivityGame.EXTRA_OWNER_COLOR,
                    ownerColor
            );

            // Over-the-board games always label the opponent with the fixed name "Guest".
            i.putExtra(
                ActivityGame.EXTRA_GUEST_NAME,
                    "Guest"
            );

            startActivity(i);
        } else {
            // Every code other than LAUNCH_OTB_GAME lands here; the server activity is started
            // without any of the chosen options as extras.
            Intent i = new Intent(this, ActivityServer.class);
            startActivity(i);
        }
    }
}

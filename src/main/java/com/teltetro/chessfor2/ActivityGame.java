package com.teltetro.chessfor2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Location;
import com.teltetro.engine.chess.PGN;
import com.teltetro.engine.chess.PGNTags;
import com.teltetro.engine.chess.Pawn;

//
// Activity hosting a generic game of chess.
//
// The Activity is started either as a game over-the-board (OTB), or as a network Bluetooth game (BT).
//
// This Activity is responsible for interfacing the ViewBoard, the GameOptions, and the Game (on which
// all the chess logic resides).  All other components are intermediate.
//
// The Activity registers with the Game as a GameCB to be notified about various game events.
public class ActivityGame extends AppCompatActivity implements
        ViewBoard.ViewBoardCB, FragPanelHost, Game.GameCB {

    // STATE_CURR_PANEL_{WHITE/BLACK):
    //  Name of the particular FragPanelXxx currently displayed in each panel.
    // STATE_PREV_PANEL_{WHITE/BLACK:
    //  Name of the particular  FragPanelXxx last displayed in each panel.
    private static final String STATE_CURR_PANEL_WHITE =
            "com.teltetro.chessfor2.ActivityGame.STATE_CURR_PANEL_WHITE";
    private static final String STATE_CURR_PANEL_BLACK =
            "com.teltetro.chessfor2.ActivityGame.STATE_CURR_PANEL_BLACK";
    private static final String STATE_PREV_PANEL_WHITE =
            "com.teltetro.chessfor2.ActivityGame.STATE_PREV_PANEL_WHITE";
    private static final String STATE_PREV_PANEL_BLACK =
            "com.teltetro.chessfor2.ActivityGame.STATE_PREV_PANEL_BLACK";

    // STATE_GAME:
    //  Game instance, stored only for OTB games (BT games are managed by the ServiceGameBT).
    private static final String STATE_GAME =
            "com.teltetro.chessfor2.ActivityGame.STATE_GAME";

    // EXTRA_GAME_MODE:
    //  Game mode, OTB or BT.
    static final String EXTRA_GAME_MODE =
            "com.teltetro.chessfor2.ActivityGame.EXTRA_GAME_MODE";

    // EXTRA_OWNER_COLOR:
    //  Chess color chosen for the owner.
    static final String EXTRA_OWNER_COLOR =
            "com.teltetro.chessfor2.ActivityGame.EXTRA_OWNER_COLOR";

    // EXTRA_GUEST_NAME:
    //  Name for the guest player.
    static final String EXTRA_GUEST_NAME =
            "com.teltetro.chessfor2.ActivityGame.EXTRA_GUEST_NAME";

    private ServiceGameBT.GameRetriever m_gr;  // BT only
    private ServiceConnection m_serviceConnection;  // BT only

    private BroadcastReceiver m_recvLoadChessmen;

    private Game m_game;

    private GameMode m_gameMode;

    private ViewBoard m_chessboardV;

    /**
     * Indexed by ChessColor ordinal. The flag of the moving player is passed along with that
     * player's move in doMove.
     */
    private boolean m_isDrawOffered[] = {false, false};

    /**
     * Indexed by ChessColor ordinal. A null entry means a promoting pawn opens FragPanelPromotion
     * instead of promoting automatically.
     */
    private Chessman.TypeCode m_autoPromotion[] = {null, null};

    /**
     * Indexed by ChessColor ordinal. Null means no panel is set yet, and setPanel treats it as
     * FragPanelMain.
     */
    private Class m_currPanel[] = {null, null};

    /**
     * Keeps the panel shown before the current one, so that promotion can return to it afterwards.
     */
    private Class m_prevPanel[] = {null, null};

    private ChessColor m_ownerColor;

    private String m_guestName;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only OTB games are saved here; a BT game lives in ServiceGameBT and is fetched again on
        // start.
        if (m_gameMode == GameMode.OTB) {
            outState.putSerializable(STATE_GAME, m_game);
        }
        // Panel classes are saved by name so that onCreate can restore them with Class.forName; a
        // null entry is simply not written.
        if (m_currPanel[ChessColor.WHITE.ordinal()] != null) {
            outState.putString(
                    STATE_CURR_PANEL_WHITE, m_currPanel[ChessColor.WHITE.ordinal()].getName());
        }
        if (m_currPanel[ChessColor.BLACK.ordinal()] != null) {
            outState.putString(
                    STATE_CURR_PANEL_BLACK, m_currPanel[ChessColor.BLACK.ordinal()].getName());
        }
        if (m_prevPanel[ChessColor.WHITE.ordinal()] != null) {
            outState.putString(
                    STATE_PREV_PANEL_WHITE, m_prevPanel[ChessColor.WHITE.ordinal()].getName());
        }
        if (m_prevPanel[ChessColor.BLACK.ordinal()] != null) {
            outState.putString(
                    STATE_PREV_PANEL_BLACK, m_prevPanel[ChessColor.BLACK.ordinal()].getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // Retrieve the extras.
        Intent asi = getIntent();
        m_gameMode = (GameMode)asi.getSerializableExtra(EXTRA_GAME_MODE);
        m_ownerColor = (ChessColor)asi.getSerializableExtra(EXTRA_OWNER_COLOR);
        m_guestName = asi.getStringExtra(EXTRA_GUEST_NAME);

        // Retrieve and configure the ViewBoard.
        m_chessboardV = (ViewBoard)findViewById(R.id.chessboard);
        m_chessboardV.setBottomColor(m_ownerColor);
        m_chessboardV.setCB(this);

        String currPanelW, currPanelB, prevPanelW, prevPanelB;
        if (savedInstanceState != null) {
            currPanelW = savedInstanceState.getString(STATE_CURR_PANEL_WHITE);
            currPanelB = savedInstanceState.getString(STATE_CURR_PANEL_BLACK);
            prevPanelW = savedInstanceState.getString(STATE_PREV_PANEL_WHITE);
            prevPanelB = savedInstanceState.getString(STATE_PREV_PANEL_BLACK);
        } else {
            currPanelW = currPanelB = prevPanelW = prevPanelB = null;
        }

        // If any saved panel class cannot be resolved, the activity finishes before any game is
        // created or restored.
        try {
            if (currPanelW != null)
                m_currPanel[ChessColor.WHITE.ordinal()] = Class.forName(currPanelW);
            if (currPanelB != null)
                m_currPanel[ChessColor.BLACK.ordinal()] = Class.forName(currPanelB);
            if (prevPanelW != null)
                m_prevPanel[ChessColor.WHITE.ordinal()] = Class.forName(prevPanelW);
            if (prevPanelB != null)
                m_prevPanel[ChessColor.BLACK.ordinal()] = Class.forName(prevPanelB);
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Setup the Game.  Clocks must be different object instances!!!
        // NOTE: With BT game, the Game is created by the ServiceGameBT, and then retrieved onStart.
        if (m_gameMode == GameMode.OTB) {
            // A fresh OTB game is built only on first creation; after recreation it comes back
            // from the saved state.
            if (savedInstanceState == null) {
                Globals.GameOptions gp = Globals.getGameOptions(this);
                Clock tSelf = gp.m_timeSelf.newClock();
                Clock tOppo = gp.getTimeOpponent().newClock();
                // The owner's clock goes in the slot of the owner's color: second argument when
                // owner is white, third when black.
                if (m_ownerColor == ChessColor.WHITE) {
                    m_game = new Game(gp.m_gameType, tSelf, tOppo);
                } else {
                    m_game = new Game(gp.m_gameType, tOppo, tSelf);
                }
                m_game.m_board.m_pgn.m_tags.updateSTRPlayer(m_ownerColor, gp.m_userNameSelf);
                m_game.m_board.m_pgn.m_tags.updateSTRPlayer(m_ownerColor.getOpposite(), m_guestName);
            } else {
                m_game = (Game)savedInstanceState.getSerializable(STATE_GAME);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Wait until the game is available.
        // With OTB, immediate.  With NETWORK_BT, retrieve asynchronously from the ServiceGameBT.
        if (m_gameMode == GameMode.OTB) {
            // OTB, game already available
            gameAvailable(m_game);
        } else {
            // NETWORK_BT, bind to the ServiceGameBT to asynchronously get the game.
            m_gr = null;
            // The game reaches gameAvailable only once the service is bound; m_gr is cleared first
            // so a retriever from an earlier start is not used.
            m_serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    m_gr = (ServiceGameBT.GameRetriever) iBinder;
                    if (m_gr.getGame() != null)
                        gameAvailable(m_gr.getGame());
                    else
                        finish();  // should not happen
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    finish();  // should not happen
                }
            };
            Intent si = new Intent(this, ServiceGameBT.class);
            bindService(si, m_serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Asynchronously load the Chessmen images, and give them to the ViewBoard when available.
        m_recvLoadChessmen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself and clears the field, so onStop does not unregister
                // it a second time.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                m_recvLoadChessmen = null;
                m_chessboardV.setChessmen(Globals.peekChessmenImages());
            }
        };
        ServiceIO.startActionLoadChessmen(this, m_recvLoadChessmen);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (m_serviceConnection != null) {
            // NETWORK_BT only
            unbindService(m_serviceConnection);
        }
        // This must undo exactly the registrations made in gameAvailable, using the same
        // FragPanelMain check.
        if (m_game != null) {
            // Game may still be null if gameAvailable(m_game) was not called.
            m_game.rmCB(this);
            FragmentManager fm = getSupportFragmentManager();
            Fragment panelOwner = fm.findFragmentById(R.id.owner_panel);
            Fragment panelGuest = fm.findFragmentById(R.id.guest_panel);
            // Only FragPanelMain panels are registered as GameCB, so the cast holds only under
            // this check.
            if (m_currPanel[m_ownerColor.ordinal()] == FragPanelMain.class)
                m_game.rmCB((Game.GameCB) panelOwner);
            if (m_currPanel[m_ownerColor.getOpposite().ordinal()] == FragPanelMain.class)
                m_game.rmCB((Game.GameCB) panelGuest);
        }
        if (m_recvLoadChessmen != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvLoadChessmen);
        }
    }

    @Override
    public void onBackPressed() {
        // Before the service has handed over a network game, there is nothing to ask or save.
        // If the game is over, promptly back.  Else ask for confirmation.
        if (m_game == null) {
            super.onBackPressed();
        } else if (m_game.getGameOverReason() == null) {
            Dialog dlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.abort_game)
                    .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Save the PGN of the aborted game, with an undefined result.
                            PGN pgn = m_game.m_board.m_pgn;
                            // Result is added and the PGN saved only when no result tag exists
                            // yet.
                            if (!pgn.m_tags.containsKey(PGNTags.STRTagName.RESULT.toString())) {
                                pgn.m_tags.put(
                                        PGNTags.STRTagName.RESULT.toString(),
                                        PGNTags.STRResultValue.UNDEFINED.toString()
                                );
                                ServiceIO.startActionSavePGN(
                                        ActivityGame.this, pgn.toString(), null, null);
                            }
                            // For BT, the game held by the service is deleted and the service
                            // stopped before leaving.
                            if (m_gameMode == GameMode.NETWORK_BT) {
                                if (m_gr != null) {
                                    m_gr.deleteGame();
                                }
                                ServiceGameBT.stop(ActivityGame.this);
                            }
                            ActivityGame.super.onBackPressed();
                        }})
                    .create();
            dlg.show();
        } else {
            // Game over, deallocate the network game, if any.
            if (m_gameMode == GameMode.NETWORK_BT) {
                if (m_gr != null) {
                    m_gr.deleteGame();
                }
                ServiceGameBT.stop(this);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onMovementSelection(Location from, Location to) {
        // If the moving Chessman is a Pawn that should be promoted and no automatic promotion is
        // set, show the promotion selector, else just do the ordinary movement.
        Chessman man = m_game.m_board.get(from);
        // The move is held back until a promotion type is chosen, and onPromotionTypeSelection
        // then completes it.
        if (m_autoPromotion[man.m_color.ordinal()] == null && man instanceof Pawn
                && ((Pawn)man).isPromotionRank(to.getRank()))
            setPanel(FragPanelPromotion.class, man.m_color, from, to);
        else
            doMove(from, to);
    }

    // Do move from to to.
    private void doMove(Location from, Location to) {
        // The mover is read before moveEnd, because once the move is ended the current player is
        // expected to be null.
        ChessColor player = m_game.getGameCurrentPlayer();
        boolean isDrawOffered = m_isDrawOffered[player.ordinal()];
        m_game.moveEnd(from, to, isDrawOffered);
        // For NETWORK games, no need to begin move, as the other will.
        if (m_game.getGameOverReason() == null && m_game.getGameCurrentPlayer() == null) {
            if (m_game.getGameOverReason() == null && m_gameMode == GameMode.OTB) {
                m_game.moveBegin(player.getOpposite());
            }
        }
    }

    @Override
    public Game onGetGame() {
        return m_game;
    }

    @Override
    public ChessColor onGetOwnerColor() {
        return m_ownerColor;
    }

    @Override
    public void onPromotionTypeSelection(Chessman.TypeCode type, Location from, Location to) {
        // Restore the previously-showing panel.
        // m_game.getGameCurrentPlayer() is the color that is doing the promotion/moving.
        ChessColor color = m_game.getGameCurrentPlayer();
        // The current player is still the promoting color because the move has not been ended yet.
        // The previous panel is restored first, since doMove switches panels again through
        // onMoveEnd.
        setPanel(m_prevPanel[color.ordinal()], color, from, to);
        // The promotion type must be set on the board before doMove so that the move uses it.
        m_game.m_board.setPromotionType(type);
        doMove(from, to);
    }

    @Override
    public boolean onGetIsDrawOffered(ChessColor player) {
        return m_isDrawOffered[player.ordinal()];
    }

    @Override
    public void onSetIsDrawOffered(ChessColor player, boolean isOffered) {
        m_isDrawOffered[player.ordinal()] = isOffered;
    }

    // GameCB.
    @Override
    public void onMoveBegin(Game game) {
        // In a network game only the owner gets extras and board input; in OTB both players do.
        boolean isOwner = (game.getGameCurrentPlayer() == m_ownerColor);
        // Show extras for the moving player.
        // For NETWORK, allow extras only if the moving player is the owner.
        if (isOwner)
            findViewById(R.id.owner_extras).setVisibility(View.VISIBLE);
        else if (m_gameMode == GameMode.OTB)
            findViewById(R.id.guest_extras).setVisibility(View.VISIBLE);
        // For NETWORK, allow moving only if the moving player is the owner.
        if (m_gameMode == GameMode.OTB || isOwner) {
            m_chessboardV.setMovingPlayer(game.getGameCurrentPlayer());
        }
    }

    // GameCB.
    @Override
    public void onMoveEnd(Game game, Location from, Location to) {
        // The move is already applied, so the mover is the piece now standing on 'to'.
        Chessman mover = m_game.m_board.get(to);
        boolean isOwner = (mover.m_color == m_ownerColor);
        // Hide game extras, and switch to the sole movement panel.
        findViewById(isOwner ? R.id.owner_extras : R.id.guest_extras)
                .setVisibility(View.INVISIBLE);
        // After a move the mover's panel always returns to FragPanelMain, which also clears any
        // promotion or extras panel.
        setPanel(FragPanelMain.class, mover.m_color, null, null);
        // Do not allow moving.
        m_chessboardV.setMovingPlayer(null);
        // Redraw, highlighting the last move.
        m_chessboardV.setLastMovement(from, to);
    }

    // GameCB.
    @Override
    public void onGameOver(Game game) {
        updateInfo();
        // Fall back to the sole movement panel.
        setPanel(FragPanelMain.class, ChessColor.WHITE, null, null);
        setPanel(FragPanelMain.class, ChessColor.BLACK, null, null);
        // Save the PGN (being the current game).
        PGN pgn = m_game.m_board.m_pgn;
        // The result tag comes from the winner; a null winner is treated as a draw elsewhere here
        // (see updateInfo).
        pgn.m_tags.updateSTRResult(game.getGameWinner());
        ServiceIO.startActionSavePGN(this, pgn.toString(), null, null);
        // Do not allow for further moving.
        m_chessboardV.setMovingPlayer(null);
        // Disable the board.
        m_chessboardV.setEnabled(false);
    }

    // GameCB.
    @Override
    public void onUndo(Game game, ChessColor playerUp, ChessColor initiator) {
        // Fall back to the sole movement panel.
        setPanel(FragPanelMain.class, ChessColor.WHITE, null, null);
        setPanel(FragPanelMain.class, ChessColor.BLACK, null, null);
        // In a network game the moving side is restarted remotely, so only OTB begins playerUp
        // here.
        if (m_gameMode == GameMode.OTB) {
            // Activate playerUp (will call onMoveBegin on the GameCB's).
            game.moveBegin(playerUp);
        }
        // Redraw.
        m_chessboardV.invalidate();
    }

    /* Callback for widget button, of id
     *  {owner_extras,guest_extras}
     *
     *  Cycle through the three (3) extras panel types.
     */
    public void onClickExtras(View v) {
        // The button's id selects the side: owner_extras means the owner's color, any other id
        // means the opponent's.
        ChessColor color = (v.getId() == R.id.owner_extras ?
                m_ownerColor : m_ownerColor.getOpposite());
        // Cycle through the three extras.
        Class PANELS[] = {
                FragPanelMain.class,
                FragPanelGameCtrl.class,
                FragPanelFEN.class
        };
        // Stays null when the current panel is not in PANELS (e.g. promotion), and setPanel maps
        // null to FragPanelMain. Cycle: Main → GameCtrl → FEN → Main.
        Class nextPanelType = null;
        for (int i = 0; i < PANELS.length; ++i) {
            if (m_currPanel[color.ordinal()] == PANELS[i]) {
                nextPanelType = PANELS[(i + 1) % PANELS.length];
                break;
            }
        }
        setPanel(nextPanelType, color, null, null);
    }

    /* The game is available, either immediately (OTB) or asynchronously (NETWORK_BT). */
    private void gameAvailable(Game game) {
        m_game = game;

        // updateInfo reads m_game, so the field must be set first.
        updateInfo();

        m_game.addCB(this);
        // Register the current FragPanelMain panels with the Game as well.
        FragmentManager fm = getSupportFragmentManager();
        Fragment panelOwner = fm.findFragmentById(R.id.owner_panel);
        Fragment panelGuest = fm.findFragmentById(R.id.guest_panel);
        // Only panels already showing FragPanelMain are registered as GameCB here, mirroring the
        // removal in onStop.
        if (m_currPanel[m_ownerColor.ordinal()] == FragPanelMain.class)
            m_game.addCB((Game.GameCB) panelOwner);
        if (m_currPanel[m_ownerColor.getOpposite().ordinal()] == FragPanelMain.class)
            m_game.addCB((Game.GameCB) panelGuest);

        // Attach the board and restore the panels.
        m_chessboardV.setBoard(m_game.m_board);
        // Records the owner's color as BoardOrientation in the PGN tags.
        m_game.m_board.m_pgn.m_tags.put(PGNTags.TAG_BOARD_ORIENTATION, m_ownerColor.name());
        // Restores the saved panels; a null entry becomes FragPanelMain.
        setPanel(m_currPanel[ChessColor.WHITE.ordinal()], ChessColor.WHITE, null, null);
        setPanel(m_currPanel[ChessColor.BLACK.ordinal()], ChessColor.BLACK, null, null);

        // Begin game.
        if (m_game.getGameOverReason() == null && m_game.getGameCurrentPlayer() == null &&
                m_game.m_board.getMoveCount() == 0 &&
                (m_gameMode == GameMode.OTB || m_ownerColor == ChessColor.WHITE))
            m_game.moveBegin(ChessColor.WHITE);
        else if (m_game.getGameCurrentPlayer() != null)
            onMoveBegin(game);
        else if (m_game.getGameOverReason() == null && m_game.m_board.getMoveCount() > 0) {
            // A running game with no current player and moves made cannot be continued from here,
            // so it is reported as a network error.
            Toast.makeText(this, R.string.activity_game_netio_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /* Update the info TextViews to the game state. */
    private void updateInfo() {
        TextView ownerTV = (TextView)findViewById(R.id.owner_info);
        TextView guestTV = (TextView)findViewById(R.id.guest_info);
        // While playing, the names are shown. When over, the winner turns green and the loser red,
        // or both gray on a draw, and both show the same result text.
        if (m_game.getGameOverReason() == null) {
            Globals.GameOptions gp = Globals.getGameOptions(this);
            ownerTV.setText(gp.m_userNameSelf);
            guestTV.setText(m_guestName);
        } else {
            if (m_game.getGameWinner() == null) {
                ownerTV.setTextColor(Color.LTGRAY);
                guestTV.setTextColor(Color.LTGRAY);
            } else if (m_game.getGameWinner() == m_ownerColor) {
                ownerTV.setTextColor(Color.GREEN);
                guestTV.setTextColor(Color.RED);
            } else {
                ownerTV.setTextColor(Color.RED);
                guestTV.setTextColor(Color.GREEN);
            }
            if (m_game.getGameWinner() == null){
                ownerTV.setText(R.string.draw);
                guestTV.setText(R.string.draw);
            } else if (m_game.getGameWinner() == ChessColor.WHITE) {
                ownerTV.setText(R.string.white_win);
                guestTV.setText(R.string.white_win);
            } else {
                ownerTV.setText(R.string.black_win);
                guestTV.setText(R.string.black_win);
            }
        }
    }

    /* Sets the panel to a panel of the requested class type for the requested color, remember the
     * current panel, and turn on the extras in the currently moving panel.
     *
     * panelType may be null, in which case the main movement panel is used.
     * from and to are non-null when panelType is FragPanelPromotion. 
     */
    private void setPanel(Class panelType, ChessColor color, Location from, Location to) {
        // Set the panel.
        if (panelType == null)
            panelType = FragPanelMain.class;
        // A new fragment is created only when the panel type changes, so setting the same panel
        // twice keeps m_prevPanel intact. The refresh below runs regardless.
        if (color != null && m_currPanel[color.ordinal()] != panelType) {
            m_prevPanel[color.ordinal()] = m_currPanel[color.ordinal()];
            m_currPanel[color.ordinal()] = panelType;
            boolean isOwner = (color == m_ownerColor);
            // Create the new panel Fragment.
            Fragment panel;
            // Any class other than Main, Promotion or FEN falls through to FragPanelGameCtrl.
            if (panelType == FragPanelMain.class)
                panel = FragPanelMain.newInstance(color);
            else if (panelType == FragPanelPromotion.class) {
                panel = FragPanelPromotion.newInstance(color, from, to);
            } else if (panelType == FragPanelFEN.class)
                panel = FragPanelFEN.newInstance(color);
            else
                panel = FragPanelGameCtrl.newInstance(color);
            // Show the new panel Fragment.
            int rIDPanel = (isOwner ? R.id.owner_panel : R.id.guest_panel);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(rIDPanel, panel);
            ft.commit();
            // Update the extras visibility.
            // If the panelType is FragPanelPromotion, unconditionally hide the extras.
            int rIDExtras = (isOwner ? R.id.owner_extras : R.id.guest_extras);
            View extrasV = findViewById(rIDExtras);
            // Extras show only for the moving color, never during promotion, and in a network game
            // only for the owner.
            if (panelType != FragPanelPromotion.class &&
                    m_game.getGameCurrentPlayer() == color &&
                    (color == m_ownerColor || m_gameMode == GameMode.OTB)) {
                extrasV.setVisibility(View.VISIBLE);
            } else {
                extrasV.setVisibility(View.INVISIBLE);
            }
        }
        // Refresh all panels that are FragPanelMain
        FragmentManager fm = getSupportFragmentManager();
        // Every FragPanelMain on screen is refreshed, including the panel of the color not just
        // changed.
        for (int rID : new int[]{ R.id.owner_panel, R.id.guest_panel }) {
            Fragment panel = fm.findFragmentById(rID);
            if (panel instanceof FragPanelMain)
                ((FragPanelMain)panel).refresh();
        }
    }

    /** Type of games supported by the application,
     */
    enum GameMode {
        OTB,  // Local device player faces another local player.
        NETWORK_BT  // Bluetooth network player faces remote player.
    }

}

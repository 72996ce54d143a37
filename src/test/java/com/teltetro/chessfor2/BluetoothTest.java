/*
 * Exercises the two-phone Bluetooth game: the handshake from either side, the device list, moves,
 * undo, resign and a broken link, each checked against the exact bytes on the socket. The test
 * reaches the running service's listener or connector through reflection, waits for its socket to
 * exist, then wraps that socket's shadow streams with join to read what the app sends and write
 * replies. Messages start with an int type: 1 with a colour ordinal, 2 for a move, 3 for game over
 * with a reason, 4 for undo. The service is stopped after every test.
 */
package com.teltetro.chessfor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The other phone is played by this test: it writes and reads the protocol's bytes on the shadow
 * sockets, while this phone's side runs the app's own code from its screen to its socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Hardware address given to the remote device; it also appears in the device list text checked
     * below.
     */
    private static final String GUEST_ADDRESS = "AA:BB:CC:DD:EE:FF";

    private final Phone phone = new Phone();
    /**
     * The default adapter is a Robolectric shadow, so tests can set its address and whether it is
     * enabled.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DataInputStream fromApp;
    private DataOutputStream toApp;
    private ActivityGame game;

    /**
     * Stops the game service each test started so its game and link do not carry into the next
     * test.
     */
    @After
    public void stopService() {
        ServiceGameBT.stop(phone.app);
        phone.settle();
    }

    /**
     * Reads a private field by name through reflection, looking only at fields declared by the
     * owner's own class; any lookup failure is rethrown unchecked so a renamed field fails the
     * test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the app writes goes to the socket's sink, read here as fromApp; what is written to the
     * feeder reaches the app's input as toApp. Both use the big-endian ints and longs and modified
     * UTF-8 strings of DataInput and DataOutput.
     */
    private void join(BluetoothSocket socket) {
        fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toApp = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Stores the options the app reads when it sets up a game; the client test passes null for the
     * colour and the opponent's clock.
     */
    private void options(String name, ChessColor colour, Clock.Preset self, Clock.Preset opponent) {
        Globals.setGameOptions(phone.app, new Globals.GameOptions(name, Game.GameType.STANDARD, colour, self,
                opponent));
    }

    /**
     * Opens the server screen, checks that it shows this device's name and address, and answers
     * its discoverability request with 120, the seconds granted, which the platform returns as the
     * result code for an accepted request.
     */
    private ActivityServer listen() {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        ActivityServer server = phone.start(ActivityServer.class, null);
        assertEquals("This device: Chess for 2 (00:11:22:33:44:55)",
                ((TextView) server.findViewById(R.id.server_info)).getText().toString());
        ShadowActivity.IntentForResult request = shadowOf(server).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        shadowOf(server).receiveResult(request.intent, 120, null);
        phone.settle();
        return server;
    }

    /** The guest connects to the listening server. */
    private void connectGuest() {
        // m_ss is created off the main thread, so the test waits until the listener's field is set
        // before connecting.
        Object listener = field(phone.gameBT(), "m_server");
        phone.waitFor(() -> field(listener, "m_ss") != null);
        // deviceConnected returns the socket of the accepted connection, whose streams join then
        // wraps.
        join(shadowOf((BluetoothServerSocket) field(listener, "m_ss"))
                .deviceConnected(adapter.getRemoteDevice(GUEST_ADDRESS)));
    }

    /** Serves a game to a guest named Bob, and opens its game screen. */
    private ActivityServer serve() throws IOException {
        ActivityServer server = listen();
        connectGuest();
        // The guest's first message is its name; once it arrives the server screen finishes and
        // the game screen it started is followed.
        toApp.writeUTF("Bob");
        phone.waitFor(server::isFinishing);
        game = (ActivityGame) phone.follow();
        return server;
    }

    @Test
    public void serverSendsItsSetupToTheGuestAndOpensTheGame() throws IOException {
        options("Ann", ChessColor.WHITE, Clock.Preset.TIME_5, Clock.Preset.TIME_10);
        ActivityServer server = serve();
        assertTrue(((TextView) server.findViewById(R.id.info)).getText().toString()
                .contains("Listening for a guest"));
        // The host sends five strings in this order: its name, the game type, the host's colour,
        // its own clock, then the opponent's clock.
        assertEquals("Ann", fromApp.readUTF());
        assertEquals("Standard", fromApp.readUTF());
        assertEquals("White", fromApp.readUTF());
        assertEquals("5 min", fromApp.readUTF());
        assertEquals("10 min", fromApp.readUTF());
        assertNotNull(shadowOf(phone.gameBT()).getLastForegroundNotification());
        assertEquals("Bob", ((TextView) game.findViewById(R.id.guest_info)).getText().toString());
        Game g = game.onGetGame();
        // Bob takes black and the opponent preset, so black's clock holds 10 * 60000 = 600000 ms.
        assertEquals("Bob", g.m_board.m_pgn.m_tags.get("Black"));
        assertEquals(10 * 60000, g.getGameClock(ChessColor.BLACK).getTimeRemain());
        // White begins, and the guest is told.
        assertSame(ChessColor.WHITE, g.getGameCurrentPlayer());
        // Type 1 with white's ordinal tells the guest that white's turn has begun.
        assertEquals(1, fromApp.readInt());
        assertEquals(ChessColor.WHITE.ordinal(), fromApp.readInt());
    }

    @Test
    public void refusedDiscoveryDoesNotListenAndABadGuestClosesTheServer() throws IOException {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        ActivityServer server = phone.start(ActivityServer.class, null);
        // Cancelling the discoverability request leaves the server not listening, with the retry
        // button enabled.
        shadowOf(server).receiveResult(shadowOf(server).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        phone.settle();
        assertTrue(((TextView) server.findViewById(R.id.info)).getText().toString()
                .contains("Not discoverable, not listening"));
        assertTrue(server.findViewById(R.id.make_discoverable).isEnabled());

        server = listen();
        connectGuest();
        toApp.write(new byte[] { 0, 1, (byte) 0xff }); // a name that is not UTF-8
        phone.waitFor(server::isFinishing);
        // The decoding error is shown as a toast naming the first bad byte, and the loop checks
        // that no started screen, such as the game screen, had an explicit component.
        assertEquals("malformed input around byte 0", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }

    /**
     * The same device is reported twice but listed once; clicking it starts the service's
     * connector, whose socket m_conn is awaited and joined.
     */
    private ActivityClient clientWithDevice() {
        shadowOf(adapter).setEnabled(true);
        ActivityClient client = phone.start(ActivityClient.class, null);
        BluetoothDevice device = adapter.getRemoteDevice(GUEST_ADDRESS);
        shadowOf(device).setName("Phone B");
        for (int i = 0; i < 2; i++) {
            client.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            phone.settle();
        }
        ListView devices = client.findViewById(R.id.devices);
        assertEquals(1, devices.getCount());
        assertEquals("Phone B (AA:BB:CC:DD:EE:FF)", devices.getItemAtPosition(0));
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        phone.settle();
        Object connector = field(phone.gameBT(), "m_client");
        phone.waitFor(() -> field(connector, "m_conn") != null);
        join((BluetoothSocket) field(connector, "m_conn"));
        return client;
    }

    @Test
    public void clientListsDevicesOnceConnectsAndOpensTheGame() throws IOException {
        // No colour and no opponent clock are set here, so the host's choices decide them.
        options("Ann", null, Clock.Preset.TIME_UNLIMITED, null);
        ActivityClient client = clientWithDevice();
        assertTrue(((TextView) client.findViewById(R.id.info)).getText().toString()
                .contains("Connecting to Phone B (AA:BB:CC:DD:EE:FF)"));
        // The client sends only its name; the host then answers with its name, game type, host
        // colour and two clocks.
        assertEquals("Ann", fromApp.readUTF());
        for (String s : new String[] { "Bob", "Standard", "White", "5 min", "10 min" }) {
            toApp.writeUTF(s);
        }
        phone.waitFor(client::isFinishing);
        Intent intent = shadowOf(phone.app).peekNextStartedActivity();
        assertSame(ActivityGame.GameMode.NETWORK_BT, intent.getSerializableExtra(ActivityGame.EXTRA_GAME_MODE));
        // The host took white, so this phone plays black, with the host's second clock of ten
        // minutes while white has five.
        assertSame(ChessColor.BLACK, intent.getSerializableExtra(ActivityGame.EXTRA_OWNER_COLOR));
        game = (ActivityGame) phone.follow();
        Game g = game.onGetGame();
        assertEquals(10 * 60000, g.getGameClock(ChessColor.BLACK).getTimeRemain());
        assertEquals(5 * 60000, g.getGameClock(ChessColor.WHITE).getTimeRemain());
        // The game waits for white to begin on the other phone.
        assertNull(g.getGameCurrentPlayer());
        assertFalse(game.isFinishing());
        // Type 1 with white's ordinal starts white's turn on this phone.
        toApp.writeInt(1);
        toApp.writeInt(ChessColor.WHITE.ordinal());
        phone.waitFor(() -> g.getGameCurrentPlayer() == ChessColor.WHITE);
    }

    @Test
    public void clientAsksForBluetoothAndShowsAFailedHandshake() throws IOException {
        ActivityClient client = phone.start(ActivityClient.class, null);
        ShadowActivity.IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(client).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Refusing to turn Bluetooth on closes the client screen at once.
        assertTrue(client.isFinishing());

        client = clientWithDevice();
        fromApp.readUTF();
        // A colour the app does not know makes the client give up with the incompatible versions
        // toast.
        for (String s : new String[] { "Bob", "Standard", "Purple", "5 min", "10 min" }) {
            toApp.writeUTF(s);
        }
        phone.waitFor(client::isFinishing);
        assertEquals("Incompatible versions on devices", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends only down and up, with no move event between them, on this test's own game screen.
     */
    private void drag(String move) {
        ViewBoard board = game.findViewById(R.id.chessboard);
        OTBGameTest.touch(board, MotionEvent.ACTION_DOWN, move.substring(0, 2));
        OTBGameTest.touch(board, MotionEvent.ACTION_UP, move.substring(2, 4));
        phone.settle();
    }

    /** A host game as white against Bob, past the handshake and white's move-begin message. */
    private Game hostGame(Clock.Preset clocks) throws IOException {
        // Reads and drops the five handshake strings, then checks the type 1 message and skips its
        // colour, so later reads begin at the first message after white's turn starts.
        options("Ann", ChessColor.WHITE, clocks, null);
        serve();
        for (int i = 0; i < 5; i++) {
            fromApp.readUTF();
        }
        assertEquals(1, fromApp.readInt());
        fromApp.readInt();
        return game.onGetGame();
    }

    /**
     * Writes what the guest sends for a plain move: type 1 for black's turn, then type 2 with both
     * squares as Location ordinals, a false boolean, a 0 int and the mover's remaining time in
     * milliseconds.
     */
    private void remoteMove(Location from, Location to, long tRemain) throws IOException {
        toApp.writeInt(1);
        toApp.writeInt(ChessColor.BLACK.ordinal());
        toApp.writeInt(2);
        toApp.writeInt(from.ordinal());
        toApp.writeInt(to.ordinal());
        toApp.writeBoolean(false);
        toApp.writeInt(0);
        toApp.writeLong(tRemain);
    }

    @Test
    public void movesTravelBothWaysEachInItsOwnTurn() throws IOException {
        // Offer draw is pressed before the move, and the boolean in the move message then reads
        // true.
        Game g = hostGame(Clock.Preset.TIME_5);
        game.findViewById(R.id.owner_extras).performClick();
        phone.settle();
        game.getSupportFragmentManager().findFragmentById(R.id.owner_panel).getView()
                .findViewById(R.id.offer_draw).performClick();
        drag("e2e4");
        // A move is the int 2, the from and to ordinals, a boolean, another int and the remaining
        // time as a long; after a short run of the five-minute clock that time lies between four
        // and five minutes.
        assertEquals(2, fromApp.readInt());
        assertEquals(Location.E2.ordinal(), fromApp.readInt());
        assertEquals(Location.E4.ordinal(), fromApp.readInt());
        assertTrue(fromApp.readBoolean());
        fromApp.readInt();
        long tRemain = fromApp.readLong();
        assertTrue(tRemain > 4 * 60000 && tRemain <= 5 * 60000);

        drag("e7e5"); // not this phone's piece nor turn
        assertNotNull(g.m_board.get(Location.E7));
        // The guest's move sets black's clock to the 123000 ms it reports, and the host then
        // announces white's turn.
        remoteMove(Location.E7, Location.E5, 123000);
        phone.waitFor(() -> g.getGameCurrentPlayer() == ChessColor.WHITE);
        assertTrue(g.m_board.get(Location.E5) instanceof com.teltetro.engine.chess.Pawn);
        assertEquals(123000, g.getGameClock(ChessColor.BLACK).getTimeRemain());
        assertEquals(1, fromApp.readInt());
        assertEquals(ChessColor.WHITE.ordinal(), fromApp.readInt());
        drag("d2d4");
        assertNotNull(g.m_board.get(Location.D4));
    }

    private void whitePlaysE4AndTheGuestBegins() throws IOException {
        drag("e2e4");
        // White's move message is four ints (type, from, to and the last int), one boolean byte
        // and one long: 4 * 4 + 1 + 8 = 25 bytes.
        fromApp.skipBytes(4 * 4 + 1 + 8);
        toApp.writeInt(1);
        toApp.writeInt(ChessColor.BLACK.ordinal());
    }

    @Test
    public void resignOnTheOtherPhoneEndsAndSavesTheGame() throws Exception {
        Game g = hostGame(Clock.Preset.TIME_5);
        whitePlaysE4AndTheGuestBegins();
        // Type 3 carries a game-over reason; the host echoes it, names white the winner and
        // archives one file with result 1-0.
        toApp.writeInt(3);
        toApp.writeInt(Game.GameOverReason.RESIGN.ordinal());
        phone.waitFor(() -> g.getGameOverReason() != null);
        assertSame(ChessColor.WHITE, g.getGameWinner());
        assertEquals(3, fromApp.readInt());
        assertEquals(Game.GameOverReason.RESIGN.ordinal(), fromApp.readInt());
        File[] saved = Globals.getPGNDir(game).listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8)
                .contains("[Result \"1-0\"]"));
    }

    @Test
    public void undoTravelsBothWays() throws IOException {
        Game g = hostGame(Clock.Preset.TIME_UNLIMITED);
        whitePlaysE4AndTheGuestBegins();
        toApp.writeInt(4); // the guest takes back white's move
        phone.waitFor(() -> g.getGameCurrentPlayer() == ChessColor.WHITE);
        assertNull(g.m_board.get(Location.E4));
        assertEquals(1, fromApp.readInt());
        assertEquals(ChessColor.WHITE.ordinal(), fromApp.readInt());

        drag("d2d4");
        fromApp.skipBytes(4 * 4 + 1 + 8);
        remoteMove(Location.D7, Location.D5, 0);
        phone.waitFor(() -> g.getGameCurrentPlayer() == ChessColor.WHITE);
        // Skips the 8 bytes of the type 1 message that starts white's turn after black's move.
        fromApp.skipBytes(8);
        game.findViewById(R.id.owner_extras).performClick();
        phone.settle();
        game.getSupportFragmentManager().findFragmentById(R.id.owner_panel).getView()
                .findViewById(R.id.undo).performClick();
        phone.settle();
        // Undo from this phone sends only the int 4, takes back black's last move and leaves the
        // current player null.
        assertEquals(4, fromApp.readInt());
        assertNull(g.m_board.get(Location.D5));
        assertNull(g.getGameCurrentPlayer());
    }

    @Test
    public void continueReopensTheRunningGameAndABadMessageClosesTheLink() throws IOException {
        hostGame(Clock.Preset.TIME_5);
        // Closing the game screen leaves the service's game running, so the first screen offers
        // continue and disables over-the-board play.
        game.finish();
        phone.settle();
        ActivityFirst first = phone.start(ActivityFirst.class, null);
        assertTrue(first.findViewById(R.id.continue_game).isEnabled());
        assertFalse(first.findViewById(R.id.play_otb).isEnabled());
        first.findViewById(R.id.continue_game).performClick();
        game = (ActivityGame) phone.follow();
        assertEquals("Bob", ((TextView) game.findViewById(R.id.guest_info)).getText().toString());
        assertSame(ChessColor.WHITE, game.onGetGame().getGameCurrentPlayer());

        final String[] error = { null };
        // Keeps only the first error message the service broadcasts.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (error[0] == null) {
                    error[0] = intent.getStringExtra(ServiceGameBT.PARAM_ERR_MSG);
                }
            }
        }, new IntentFilter(ServiceGameBT.BROADCAST_NET_IO));
        // 9 is not a known message type, so the service reports it and the link is closed.
        toApp.writeInt(9);
        phone.waitFor(() -> error[0] != null);
        assertEquals("Unknown message type 9", error[0]);
        // A move after the link is closed is still made on this phone.
        drag("e2e4");
        assertNotNull(game.onGetGame().m_board.get(Location.E4));
    }

    @Test
    public void backBeforeTheServiceHandsOverTheGameLeaves() {
        // With the service unbindable the game screen never receives its game, and back must still
        // close it.
        shadowOf(phone.app).declareComponentUnbindable(new ComponentName(phone.app, ServiceGameBT.class));
        game = phone.start(ActivityGame.class, new Intent(phone.app, ActivityGame.class)
                .putExtra(ActivityGame.EXTRA_GAME_MODE, ActivityGame.GameMode.NETWORK_BT)
                .putExtra(ActivityGame.EXTRA_OWNER_COLOR, ChessColor.WHITE));
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }
}

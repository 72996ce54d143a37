/*
 * Runs the host side of a Bluetooth game: it shows this device's name and address, and asks the
 * system to make the device discoverable as soon as the screen opens. Once the user grants
 * discoverability, it registers a local broadcast receiver and starts ServiceGameBT in server
 * mode. When the service broadcasts a new game, the receiver either opens ActivityGame with the
 * owner color and guest name or shows the error, and the activity finishes in both cases. m_recv
 * doubles as the listening flag: it is non-null only while the receiver is registered and the
 * server has been started.
 */
package com.teltetro.chessfor2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.engine.chess.ChessColor;

public class ActivityServer extends AppCompatActivity {

    private static final int REQUEST_BT_DISCOVERABLE = 1;

    private BroadcastReceiver m_recv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        String srvName = Globals.getBTName(this);
        String srvMAC = Globals.getBT().getAddress();
        String srvInfo = getString(R.string.activity_server_this_dev, srvName, srvMAC);

        TextView tvSrvInfo = (TextView)findViewById(R.id.server_info);
        tvSrvInfo.setText(srvInfo);

        View vMakeDiscoverable = findViewById(R.id.make_discoverable);
        // Requesting discoverability at once also disables the button until a result comes back.
        onClickMakeDiscoverable(vMakeDiscoverable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a server that is still waiting is torn down; after a successful connection m_recv
        // is already null and the service keeps running.
        if (m_recv != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recv);

            ServiceGameBT.stop(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ViewLimitText info = (ViewLimitText)findViewById(R.id.info);
        final View vMakeDiscoverable = findViewById(R.id.make_discoverable);

        // For ACTION_REQUEST_DISCOVERABLE the result is RESULT_CANCELED on refusal. Otherwise it
        // is the granted duration in seconds.
        if (resultCode == RESULT_CANCELED) {
            vMakeDiscoverable.setEnabled(true);
            // A refusal after an earlier grant leaves the server listening, so the not-listening
            // message is shown only if the server was never started.
            if (m_recv == null) {
                info.appendMsg(getString(R.string.activity_server_not_listen));
            }
        } else {
            // A repeated grant only restarts the re-enable timer; the receiver and the server are
            // never started twice.
            if (m_recv == null) {
                m_recv = new RecvConnection();

                IntentFilter ifConnect = new IntentFilter(ServiceGameBT.BROADCAST_NEW_GAME);
                LocalBroadcastManager.getInstance(this).registerReceiver(m_recv, ifConnect);

                ServiceGameBT.startServer(this);

                info.appendMsg(getString(R.string.activity_server_listen));
            }
            // resultCode holds the discoverable duration in seconds
            int tDelay = resultCode * 1000;
            // The button stays disabled while the device is discoverable, e.g. a grant of 120
            // seconds re-enables it after 120000 ms.
            vMakeDiscoverable.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vMakeDiscoverable.setEnabled(true);
                }
            }, tDelay);
        }
    }

    public void onClickMakeDiscoverable(View v) {
        v.setEnabled(false);

        Intent iDisc = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        startActivityForResult(iDisc, REQUEST_BT_DISCOVERABLE);
    }

    private class RecvConnection extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errMsg = intent.getStringExtra(ServiceGameBT.PARAM_ERR_MSG);

            if (errMsg == null) {
                ChessColor ownerColor = (ChessColor)intent.getSerializableExtra(ServiceGameBT.PARAM_OWNER_COLOR);
                String guestName = intent.getStringExtra(ServiceGameBT.PARAM_GUEST_NAME);

                Intent i = new Intent(ActivityServer.this, ActivityGame.class);
                i.putExtra(ActivityGame.EXTRA_GAME_MODE, ActivityGame.GameMode.NETWORK_BT);
                i.putExtra(ActivityGame.EXTRA_OWNER_COLOR, ownerColor);
                i.putExtra(ActivityGame.EXTRA_GUEST_NAME, guestName);
                ActivityServer.this.startActivity(i);

                // Clearing m_recv here stops the onDestroy that follows finish from unregistering
                // a second time or stopping the service.
                LocalBroadcastManager.getInstance(ActivityServer.this).unregisterReceiver(m_recv);
                m_recv = null;
            } else {
                Toast.makeText(ActivityServer.this, errMsg, Toast.LENGTH_LONG).show();
            }

            // On an error m_recv stays set, so onDestroy unregisters it and stops the service.
            ActivityServer.this.finish();
        }

    }

}

/*
 * Finds nearby Bluetooth devices, lists them, and connects as a client to the one the user taps,
 * to start a network game. RecvBT adds discovery results to m_devices and restarts discovery
 * whenever a round finishes. A tap stops discovery, registers RecvConnect with the local broadcast
 * manager, and asks ServiceGameBT to connect to the address parsed from the entry. RecvConnect
 * then opens ActivityGame with the received colour and guest name, or shows the error, and closes
 * this activity in both cases. If Bluetooth is off, the user is asked to enable it, and discovery
 * starts in onActivityResult.
 */
package com.teltetro.chessfor2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.engine.chess.ChessColor;

import java.util.ArrayList;

public class ActivityClient extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final int REQUEST_BT_ENABLE = 1;

    /**
     * Key for the listed entries, kept across recreation so that devices already found reappear
     * before discovery reports them again.
     */
    private static final String STATE_BT_DEVICES = "BTDevices";

    private class RecvConnect extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errMsg = intent.getStringExtra(ServiceGameBT.PARAM_ERR_MSG);

            // A null error message means the connection succeeded.
            if (errMsg == null) {
                ChessColor ownerColor = (ChessColor) intent.getSerializableExtra(
                        ServiceGameBT.PARAM_OWNER_COLOR);
                String guestName = intent.getStringExtra(ServiceGameBT.PARAM_GUEST_NAME);

                Intent gameIntent = new Intent(ActivityClient.this, ActivityGame.class);

                gameIntent.putExtra(ActivityGame.EXTRA_GAME_MODE, ActivityGame.GameMode.NETWORK_BT);
                gameIntent.putExtra(ActivityGame.EXTRA_OWNER_COLOR, ownerColor);
                gameIntent.putExtra(ActivityGame.EXTRA_GUEST_NAME, guestName);

                startActivity(gameIntent);

                // Unregistering and clearing the field before finish keeps onDestroy from stopping
                // ServiceGameBT, which the new game uses.
                LocalBroadcastManager.getInstance(ActivityClient.this).unregisterReceiver(m_recvConnect);
                m_recvConnect = null;

            } else
                Toast.makeText(ActivityClient.this, errMsg, Toast.LENGTH_LONG).show();

            // Finishes on success and on failure; after a failure m_recvConnect is still set, so
            // onDestroy stops ServiceGameBT.
            finish();
        }
    }

    private class RecvBT extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Starting a new round each time one finishes keeps scanning for as long as the
            // receiver stays registered.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                Globals.getBT().startDiscovery();

            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String info = context.getString(R.string.activity_client_dev,
                        dev.getName(), dev.getAddress());

                // Entries are compared as whole name-and-address strings, so a device found again
                // in a later round is not listed twice.
                boolean isPresent = false;
                for (int i = 0; i < m_devices.getCount(); ++i) {
                    String existing = m_devices.getItem(i);
                    if (info.equals(existing)) {
                        isPresent = true;
                        break;
                    }
                }

                if (!isPresent)
                    m_devices.add(info);
            }
        }
    }

    private BroadcastReceiver m_recvBT;

    private BroadcastReceiver m_recvConnect;

    private ArrayAdapter<String> m_devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        m_devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>(10));

        ListView lv = (ListView) findViewById(R.id.devices);
        lv.setAdapter(m_devices);
        lv.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            String[] devs = savedInstanceState.getStringArray(STATE_BT_DEVICES);
            m_devices.addAll(devs);
        }

        if (Globals.getBT().isEnabled()) {
            m_recvBT = new RecvBT();

            IntentFilter ifBTDiscDone = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            IntentFilter ifBTFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);

            registerReceiver(m_recvBT, ifBTDiscDone);
            registerReceiver(m_recvBT, ifBTFound);

            Globals.getBT().startDiscovery();

        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_BT_ENABLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String[] devs = new String[m_devices.getCount()];
        for (int i = 0; i < m_devices.getCount(); ++i)
            devs[i] = m_devices.getItem(i);

        outState.putStringArray(STATE_BT_DEVICES, devs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // m_recvBT is set only while discovery is in use, so the receiver is unregistered at most
        // once and discovery is cancelled with it.
        if (m_recvBT != null) {
            unregisterReceiver(m_recvBT);
            m_recvBT = null;

            Globals.getBT().cancelDiscovery();
        }

        if (m_recvConnect != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvConnect);

            ServiceGameBT.stop(this);

            m_recvConnect = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Disabling the list stops further taps from starting a second connection.
        findViewById(R.id.devices).setEnabled(false);

        // The receiver is removed before discovery is cancelled, so the finished broadcast cannot
        // start a new round.
        unregisterReceiver(m_recvBT);
        m_recvBT = null;

        Globals.getBT().cancelDiscovery();

        TextView tv = (TextView) view;
        String srvInfo = tv.getText().toString();
        // The address is taken from between the last pair of parentheses, which relies on the
        // entry text ending with the address in parentheses.
        String srvMAC = srvInfo.substring(
                srvInfo.lastIndexOf('(') + 1, srvInfo.lastIndexOf(')')).trim();

        m_recvConnect = new RecvConnect();
        IntentFilter ifConnect = new IntentFilter(ServiceGameBT.BROADCAST_NEW_GAME);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_recvConnect, ifConnect);

        ServiceGameBT.startClient(this, srvMAC);

        ViewLimitText vlt = (ViewLimitText) findViewById(R.id.info);
        vlt.appendMsg(getString(R.string.activity_client_connect, srvInfo));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the user declining, closes the activity.
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.bt_disable, Toast.LENGTH_LONG).show();
            finish();

        } else {
            // Bluetooth was off in onCreate, so the discovery receiver is not registered yet
            if (m_recvBT == null) {
                m_recvBT = new RecvBT();
                registerReceiver(m_recvBT, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                registerReceiver(m_recvBT, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            }

            Globals.getBT().startDiscovery();
        }
    }
}

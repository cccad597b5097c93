/*
 * Builds a four-node picture of the tablet's network path (tablet, WiFi router, cloud server,
 * boiler) and hands it to a listener. A Handler reruns the check every 10 seconds after a first
 * 5-second delay, and a connectivity-change broadcast triggers extra runs. Each run is a
 * PopulateStatesTask whose background step calls populateNetworkState and whose main-thread step
 * calls the listener. populateNetworkState reads WifiManager, makes one HTTP request and queries
 * the ControllerConnection singleton, writing every result into one shared NetworkConnectionState.
 * stopUpdating ends both the broadcast trigger and the polling.
 */
package com.peldavia.pelletburner.controllers;

import com.peldavia.common.Constants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ConnectionNodeState;
import com.peldavia.model.entities.NetworkConnectionState;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkDiagramController {
    public static final String TAG = NetworkDiagramController.class.getSimpleName();
    private final int UPDATE_INTERVAL = 30000;
    /**
     * Delay in milliseconds between polling runs; only the first run uses the 5000 ms delay set in
     * startUpdatingTask.
     */
    private final int mInterval = 10000;
    /**
     * Created in init with no Looper argument, so it posts to the looper of the thread that
     * constructs this controller, and that thread must have one.
     */
    private Handler mHandler;
    private Context context;
    private BroadcastReceiver networkChangedReciever;
    /**
     * One instance reused by every run: populateNetworkState overwrites its fields and returns it,
     * so the listener and getState callers all receive this same object.
     */
    private NetworkConnectionState networkConnectionState;
    /**
     * May be null; onPostExecute then skips the callback, so results from runs before a listener
     * is set are dropped.
     */
    private NetworkStateChangedListener mListener;

    public void setStateChangedListener(NetworkStateChangedListener mListener) {
        this.mListener = mListener;
    }

    public NetworkDiagramController(Context context){
        init(context);
    }

    /**
     * Self-rescheduling poll: each run starts a new PopulateStatesTask and queues itself again
     * mInterval ms later, repeating until stopUpdatingTask removes the callback.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                new PopulateStatesTask().execute();
            } finally {
                Log.d(TAG, "Running network diagram task");
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    private void init(Context context){
        this.context = context;
        mHandler = new Handler();
        // The first poll runs 5000 ms later on this Handler's thread, after init has returned, so
        // networkConnectionState already exists when it is used.
        startUpdatingTask();
        networkConnectionState = new NetworkConnectionState();
        // Each connectivity change starts its own task in addition to the timed polls.
        networkChangedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new PopulateStatesTask().execute();
            }
        };
        registerReceiver();
    }

    private void startUpdatingTask(){
        mHandler.postDelayed(mStatusChecker, 5000);
    }

    private void stopUpdatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Undoes both triggers; unregisterReceiver throws IllegalArgumentException if the receiver is
     * not registered, so a second call without startListening in between fails.
     */
    public void stopUpdating(){
        context.unregisterReceiver(networkChangedReciever);
        stopUpdatingTask();
    }

    /**
     * Re-registers only the broadcast receiver; polling stopped by stopUpdating is not restarted
     * here.
     */
    public void startListening() {
        registerReceiver();
    }

    private void registerReceiver(){
        context.registerReceiver(networkChangedReciever, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Runs the full check on the caller's thread, including the blocking HTTP request and the
     * controller read, and does not notify the listener.
     */
    public NetworkConnectionState getState(){
        return populateNetworkState();
    }

    /**
     * Steps run tablet, router, cloud, boiler. Only the boiler step's IOException or
     * ParseException is caught here; it is replaced by a disconnected node named with the
     * controller serial, so the diagram still has a boiler entry.
     */
    private NetworkConnectionState populateNetworkState() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        networkConnectionState.setTabletState(getTabletState(wifiManager));
        networkConnectionState.setRouterState(getRouterState(wifiManager));
        networkConnectionState.setCloudState(getCloudState(wifiManager));
        try {
            networkConnectionState.setBoilerState(getBoilerState(wifiManager));
        } catch (IOException | ParseException e) {
            e.printStackTrace();
            ConnectionNodeState connectionNodeState = new ConnectionNodeState(ControllerConnection.getInstance().getControllerSerial());
            connectionNodeState.setConnected(false);
            networkConnectionState.setBoilerState(connectionNodeState);
        }

        return networkConnectionState;
    }

    private ConnectionNodeState getTabletState(WifiManager wifiManager) {
        ConnectionNodeState connectionNodeState = new ConnectionNodeState(Build.MODEL);
         // Values match WifiManager's state constants: 0 disabling, 1 disabled, 3 enabled; 2
         // (enabling) and 4 (unknown) fall to default. Only the enabled state fills in signal,
         // RSSI, IP, SSID and MAC.
         switch (wifiManager.getWifiState()){
            case 0:
                connectionNodeState.setConnected(false);
                break;
            case 1:
                connectionNodeState.setConnected(false);
                break;
            case 3:
                connectionNodeState.setConnected(true);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                connectionNodeState.setConnectionStrength(Utils.wifiSignalStrength(wifiInfo));
                connectionNodeState.setRssi(wifiInfo.getRssi());
                String IP = Utils.intToIp(wifiInfo.getIpAddress());
                // Android returns the SSID wrapped in double quotes when it is UTF-8, so the
                // quotes are removed.
                connectionNodeState.setSsid(wifiInfo.getSSID().replace("\"", ""));
                connectionNodeState.setIp(IP);
                String mac = Utils.getMACAddress("wlan0");
                connectionNodeState.setMac(mac);
                break;
            default:
                connectionNodeState.setConnected(false);
                break;
        }

        return connectionNodeState;
    }

    private ConnectionNodeState getRouterState(WifiManager wifiManager) {
        ConnectionNodeState connectionNodeState = new ConnectionNodeState("Router");
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A network id of -1 means the tablet is not associated with any network.
            if (wifiInfo.getNetworkId() == -1) {
                connectionNodeState.setConnected(false);
                return connectionNodeState;
            }

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String routerIP = Utils.intToIp(dhcpInfo.gateway);
            if (routerIP.startsWith("192.168.4.")){
                connectionNodeState.setConnected(false);
            } else {
                connectionNodeState.setConnected(true); // Router is connected so long that
                connectionNodeState.setIp(routerIP); // You can reach a WiFi router through an IP.
                connectionNodeState.setSsid(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                connectionNodeState.setConnectionStrength(Utils.wifiSignalStrength(wifiInfo));
            }
        } else {
            connectionNodeState.setConnected(false);
        }

        return connectionNodeState;
    }

    /**
     * The node name is the cloud URL and is also the request target. Connected becomes true only
     * on HTTP 200; any other code leaves the flag as ConnectionNodeState set it, and an
     * IOException marks it disconnected.
     */
    private ConnectionNodeState getCloudState(WifiManager wifiManager) {
        ConnectionNodeState connectionNodeState = new ConnectionNodeState(Constants.url("http://www.burnercloud.example/"));
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                connectionNodeState.setConnected(false);
                return connectionNodeState;
            }
            // execute blocks until the response arrives, so this must run off the main thread, as
            // it does inside PopulateStatesTask.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(connectionNodeState.getName())
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.code() == 200) {
                    connectionNodeState.setConnected(true);
                }
                // Closing the response releases its connection.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
                connectionNodeState.setConnected(false);
                return connectionNodeState;
            }
        } else {
            connectionNodeState.setConnected(false);
        }

        return connectionNodeState;
    }

    /**
     * Asks the boiler, through ControllerConnection, how it reaches the router. The reply under
     * key router is a comma-separated list needing at least ten fields: index 0 SSID, 4 IP, 6
     * RSSI, 9 MAC. Too few fields or a non-numeric RSSI give a disconnected node instead of an
     * exception; IOException and ParseException from the read propagate to populateNetworkState.
     */
    private ConnectionNodeState getBoilerState(WifiManager wifiManager) throws IOException, ParseException {
        ConnectionNodeState connectionNodeState = new ConnectionNodeState(ControllerConnection.getInstance().getControllerSerial());
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                connectionNodeState.setConnected(false);
                return connectionNodeState;
            }
            if(ControllerConnection.getInstance().getState() == State.CONNECTED) {
                // Ask the boiler for its router state
                String routerInfo = ControllerConnection.getInstance().requestRead("wifi.router").get("router");
                // A missing value becomes an empty array, which the length check below rejects.
                String[] splitInfo = routerInfo == null ? new String[0] : routerInfo.split(",");
                if (splitInfo.length < 10) {
                    connectionNodeState.setConnected(false);
                    return connectionNodeState;
                }
                int rssi;
                try {
                    rssi = Integer.parseInt(splitInfo[6]);
                } catch (NumberFormatException e) {
                    connectionNodeState.setConnected(false);
                    return connectionNodeState;
                }
                // Both branches fill the same node fields; they differ in the direct-connection
                // flag written on the shared networkConnectionState and in the app-relay flag, set
                // only on the router path.
                if(isConnectedDirectlyToBoiler(wifiManager)){
                    connectionNodeState.setConnected(true);
                    networkConnectionState.setDirectConnection(true);
                    connectionNodeState.setIp(splitInfo[4]); // IP
                    String ssid = splitInfo[0].replace('\u0010', ',');
                    connectionNodeState.setSsid(ssid); // SSID
                    connectionNodeState.setConnectionStrength(Utils.wifiSignalStrength(rssi));
                    connectionNodeState.setRssi(rssi);
                    connectionNodeState.setMac(splitInfo[9]); // MAC address
                } else {
                    // A controller IP containing app marks the boiler as reached through the app
                    // relay.
                    if(ControllerConnection.getInstance().getController().getIp().contains("app")){
                        connectionNodeState.setAppRelay(true);
                    } else {
                        connectionNodeState.setAppRelay(false);
                    }
                    connectionNodeState.setConnected(true);
                    networkConnectionState.setDirectConnection(false);
                    connectionNodeState.setIp(splitInfo[4]); // IP
                    connectionNodeState.setSsid(splitInfo[0].replace('\u0010', ',')); // SSID
                    connectionNodeState.setConnectionStrength(Utils.wifiSignalStrength(rssi));
                    connectionNodeState.setRssi(rssi);
                    connectionNodeState.setMac(splitInfo[9]); // MAC address
                }
            } else {
                connectionNodeState.setConnected(false);
            }
        } else {
            connectionNodeState.setConnected(false);
        }
        return connectionNodeState;
    }

    /**
     * Direct means the current SSID contains RTB- followed by the controller serial; for serial
     * 1234 the quoted SSID "RTB-1234" still matches because contains ignores the quotes.
     */
    public boolean isConnectedDirectlyToBoiler(WifiManager wifiManager){
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                return false;
            }
            String ssid = wifiManager.getConnectionInfo().getSSID();
            return ssid.contains("RTB-" + ControllerConnection.getInstance().getControllerSerial());
        } else {
            return false;
        }
    }

    /**
     * doInBackground runs populateNetworkState on AsyncTask's worker thread; onPostExecute
     * delivers the result on the main thread.
     */
    private class PopulateStatesTask extends AsyncTask<Void, Void, NetworkConnectionState> {

        @Override
        protected NetworkConnectionState doInBackground(Void... params) {
            return populateNetworkState();
        }

        @Override
        protected void onPostExecute(NetworkConnectionState state) {
            super.onPostExecute(state);
            if (mListener != null){
                mListener.onStateChanged(state);
            }
        }
    }

    /**
     * Receives the shared NetworkConnectionState after each background run.
     */
    public interface NetworkStateChangedListener {
        void onStateChanged(NetworkConnectionState state);
    }
}

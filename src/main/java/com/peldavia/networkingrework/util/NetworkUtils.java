package com.peldavia.networkingrework.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /** System property that pins the local address (tests and the start command set it to 127.0.0.1). */
    private static final String CONTROLLER_HOST_PROPERTY = "controller.host";

    /**
     * Local address used as source of the controller packets: the "controller.host" system property
     * if set, else the first non-loopback address of the network interfaces ("" if none).
     */
    public static String getIPAddress(boolean useIPv4) {
        String pinned = System.getProperty(CONTROLLER_HOST_PROPERTY);
        if (pinned != null && !pinned.trim().isEmpty())
            return pinned.trim();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null)
                return "";
            for (NetworkInterface intf : Collections.list(interfaces)) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress())
                        continue;
                    String sAddr = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr;
                    } else if (!isIPv4) {
                        int delim = sAddr.indexOf('%'); // drop the IPv6 zone suffix
                        return (delim < 0 ? sAddr : sAddr.substring(0, delim)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read network interfaces: " + e);
        }
        return "";
    }

    /**
     * Logs the bytes as hex to logcat only (frames may hold the plaintext password).
     */
    public static void LogByteArrayToHex(byte[] bytes, String label) {
        LogByteArrayToHex(bytes, label, false);
    }

    /**
     * Logs the bytes as hex to logcat; with toCommunicationLog also into the communication log file.
     */
    public static void LogByteArrayToHex(byte[] bytes, String label, boolean toCommunicationLog) {
        if (bytes == null)
            return;
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X ", b));
        }
        String line = label + ": " + sb.toString().trim();
        Log.d(TAG, line);
        if (toCommunicationLog)
            Logs.getInstance().createLog(line, true, TimeUtils.getNow());
    }

    /**
     * Switches the device's Wi-Fi to the network named by the parameter (the SSID, or a controller serial,
     * which means the controller's access point "RTB-serial"). Uses the configured network if there is one,
     * otherwise adds the controller access point (found in the scan results) with its default password.
     */
    public static class SwapWifiTask extends AsyncTask<String, Void, Integer> {

        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_NOT_FOUND = 1;
        private static final int RESULT_FAILED = 2;

        private static final long CONNECT_TIMEOUT_MS = 20000;
        private static final long POLL_MS = 500;

        public interface OnTaskCompletedListener {
            void onSuccess();

            void onNotFound();

            void onFailed(Exception e);
        }

        private final WifiManager wifiManager;
        private final OnTaskCompletedListener listener;
        private Exception error;

        public SwapWifiTask(WifiManager wifiManager, OnTaskCompletedListener listener) {
            this.wifiManager = wifiManager;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if (params == null || params.length == 0 || params[0] == null || params[0].isEmpty())
                    return RESULT_NOT_FOUND;
                String requested = params[0];

                if (!wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(true);

                String ssid = null;
                int networkId = -1;

                List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
                if (configured != null) {
                    for (WifiConfiguration config : configured) {
                        String name = unquote(config.SSID);
                        if (matches(name, requested)) {
                            ssid = name;
                            networkId = config.networkId;
                            break;
                        }
                    }
                }

                if (networkId == -1) {
                    List<ScanResult> results = wifiManager.getScanResults();
                    if (results != null) {
                        for (ScanResult result : results) {
                            if (result.SSID != null && matches(result.SSID, requested)) {
                                ssid = result.SSID;
                                break;
                            }
                        }
                    }
                    if (ssid == null)
                        return RESULT_NOT_FOUND;

                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = "\"" + ssid + "\"";
                    config.preSharedKey = "\"" + Constants.WIFI_PASSWORD + "\"";
                    networkId = wifiManager.addNetwork(config);
                    if (networkId == -1)
                        throw new Exception("Could not add network " + ssid);
                }

                Log.d(TAG, "Swapping wifi to " + ssid);
                wifiManager.disconnect();
                if (!wifiManager.enableNetwork(networkId, true))
                    throw new Exception("Could not enable network " + ssid);
                wifiManager.reconnect();

                long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    if (isCancelled())
                        throw new Exception("Cancelled");
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null && ssid.equals(unquote(info.getSSID())))
                        return RESULT_SUCCESS;
                    Thread.sleep(POLL_MS);
                }
                throw new Exception("Timed out connecting to " + ssid);
            } catch (Exception e) {
                error = e;
                return RESULT_FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (listener == null)
                return;
            if (result == RESULT_SUCCESS)
                listener.onSuccess();
            else if (result == RESULT_NOT_FOUND)
                listener.onNotFound();
            else
                listener.onFailed(error);
        }

        private static boolean matches(String ssid, String requested) {
            return ssid.equals(requested) || ssid.equals(Constants.CONTROLLER_SSID_PREFIX + requested);
        }

        private static String unquote(String ssid) {
            return ssid == null ? "" : ssid.replace("\"", "");
        }
    }
}

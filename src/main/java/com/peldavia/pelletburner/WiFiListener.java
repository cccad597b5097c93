/*
 * Handles connectivity broadcasts by joining the network named SSID whenever the device has
 * neither an active Wi-Fi nor an Ethernet network and the app is visible. It looks for that name
 * in the latest scan results and hands it to connectToNetwork with NETWORK_PASS. connectToNetwork
 * reuses a saved configuration with that name if one exists; otherwise it adds a passphrase
 * configuration and enables it. The static flags loadingWiFiSettings and dialogShowing each have
 * synchronized accessors on their own lock object.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.peldavia.common.logging.Logs;

import java.util.List;

public class WiFiListener extends BroadcastReceiver
{

    /**
     * Static, so the latest scan list is shared by every instance and replaced on each broadcast.
     * getResults returns it without locking.
     */
    static List<ScanResult> results;
    /**
     * locker guards only loadingWiFiSettings and locker2 only dialogShowing. Both fields are
     * public, so reading or writing them directly skips the lock.
     */
    static Object locker = new Object();
    static Object locker2 = new Object();
    WifiManager man;
    public static final String SSID = "NBE-AUTOTEST-9350";
    public static final String NETWORK_PASS = "<network-password>";
    public static boolean loadingWiFiSettings = false;
    public static boolean dialogShowing = false;
    public boolean onLan;

    public boolean lowWifi;

    public void onReceive(Context context, Intent intent)
    {
        try
        {
            man = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Scan results are stored before the Ethernet check, so getResults is refreshed even
            // when this call returns early.
            results = man.getScanResults();
            Logs.getInstance().createLog("Checking connection status");
            //Stop immediately if device is connected with a LAN cable
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() ==
                    ConnectivityManager.TYPE_ETHERNET)
            {
                Logs.getInstance().createLog("Detected a LAN connection. Cancelling WIFI check");
                return;
            }

            boolean connected = false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null)
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                    connected = true;
            }

            if (connected)
            {
                Logs.getInstance().createLog("wifi connected");
            } else
            {
                // Off Wi-Fi with the app in the background, nothing is attempted. Joining happens
                // only while App.isAppVisible() is true.
                if (!App.isAppVisible())
                {
                    Logs.getInstance().createLog("App is not visible");
                    return;
                }

                Logs.getInstance().createLog("Not connected to wifi, Finding RTB network..");

                results = man.getScanResults();
                Logs.getInstance().createLog("Recived the wifi list: " + results);
                // Scan results hold bare SSIDs, so the name is compared unquoted here. The method
                // returns after the first match whether or not connecting succeeded.
                for (ScanResult r : results)
                {
                    if (r.SSID.equals(SSID))
                    {
                        Logs.getInstance().createLog("Found RTB network, connecting...");
                        try
                        {
                            connectToNetwork(SSID, NETWORK_PASS, man);
                        } catch (Exception e)
                        {
                            Logs.getInstance().createLog("An error happened connecting to the RTB network " + e.toString());
                        }
                        return;
                    }
                }
                Logs.getInstance().createLog("No RTB network found");
            }
        } catch (Exception e)
        {
            Logs.getInstance().createLog(e.toString());
        }
    }// end onReceive(...)

    /**
     * Connects to the given network
     */
    public static void connectToNetwork(String SSID, String NETWORK_PASS, WifiManager man)
    {
        // Saved configurations store the SSID wrapped in double quotes, so a name abc is matched
        // as "abc" with the quotes. An existing entry is selected by disconnecting, enabling it
        // with disableOthers true and reconnecting, and no new entry is added.
        List<WifiConfiguration> curNetworks = man.getConfiguredNetworks();
        for (WifiConfiguration conf : curNetworks)
        {
            String newSSID = conf.SSID;
            if (String.format("\"%s\"", SSID).equals(newSSID))
            {
                man.disconnect();
                man.enableNetwork(conf.networkId, true);
                man.reconnect();
                return;
            }
        }

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = String.format("\"%s\"", SSID);
        // The quotes make the key an ASCII passphrase rather than a 64-digit hex key.
        conf.preSharedKey = String.format("\"%s\"", NETWORK_PASS);

        man.startScan();
        // The id returned by addNetwork is not used; the list is searched again by quoted SSID
        // instead. If several saved entries match, each is enabled in turn and the last one stays
        // selected, because enableNetwork with true disables all the others.
        man.addNetwork(conf);
        List<WifiConfiguration> list = man.getConfiguredNetworks();
        if (list != null)
        {

            for (WifiConfiguration x : list)
            {
                if (x.SSID != null && x.SSID.equals(String.format("\"%s\"", SSID)))
                {
                    man.disconnect();
                    man.enableNetwork(x.networkId, true);
                    man.reconnect();
                    Logs.getInstance().createLog("BackgroundChecker -- Connected to " + SSID);
                }
            }
        }
    }

    /**
     * @return the loadingWiFiSettings
     */
    public static boolean isLoadingWiFiSettings()
    {
        synchronized (locker)
        {
            return loadingWiFiSettings;
        }
    }

    public static List<ScanResult> getResults()
    {
        return results;
    }

    public static void setLoadingWiFiSettings(boolean loadingWiFiSettings)
    {
        synchronized (locker)
        {
            WiFiListener.loadingWiFiSettings = loadingWiFiSettings;
        }
    }

    public static boolean isDialogShowing()
    {
        synchronized (locker2)
        {
            return dialogShowing;
        }
    }

    public static void setDialogShowing(boolean showing)
    {
        synchronized (locker2)
        {
            dialogShowing = showing;
        }
    }

    private AlertDialog noWifiPopup = null;
    private AlertDialog lowWifiPopup = null;
    private boolean showLowWifi = true;
    private boolean showNoWifi = true;
}

/*
 * Scans for nearby Wi-Fi networks and reports those whose SSID starts with a configurable prefix.
 * The caller sets a ScanListener and a prefix, then calls startScanning. That method checks that
 * Wi-Fi is on, registers a one-shot BroadcastReceiver for the scan-results broadcast, and asks
 * WifiManager to scan. The receiver filters the results into Ssid objects and passes them to
 * onScanFinished. Setup errors, and Wi-Fi being off, go to onScanFailed instead.
 */
package com.peldavia.networkingrework.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WifiScanner {

    private Context context;
    private WifiManager wifiManager;
    private BroadcastReceiver reciever;
    /**
     * Each scan result's SSID is kept only if it starts with this value; it is read when results
     * arrive, not when the scan starts.
     */
    public String ssidPrefix = "";
    /**
     * Rebuilt as a new list on each results broadcast, so a listener keeps its own list even if
     * another scan starts.
     */
    private List<WifiScanner.Ssid> foundSSIDs;
    private WifiScanner.ScanListener scanListener;
    /**
     * Message of the exception sent to onScanFailed when Wi-Fi is disabled, so listeners can
     * compare getMessage against it.
     */
    public String FAIL_WIFI_DISABLED = "Wifi Disabled";

    public WifiScanner(Context context) {
        this.context = context;
    }

    public void setScanListener(WifiScanner.ScanListener scanListener){
        this.scanListener = scanListener;
    }

    public void setSsidPrefix(String prefix) {
        this.ssidPrefix = prefix;
    }

    public void startScanning() {

        try {

            Log.v("wfscanner", "starting scan!");

            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                Log.v("wfscanner", "wifi is disabled!");

                // Devices whose Build.MODEL equals this exact string switch Wi-Fi on themselves
                // and wait one second; all others report failure and stop.
                if(!Build.MODEL.equals("rk312x")) {
                    if (scanListener != null) {
                        scanListener.onScanFailed(new Exception(FAIL_WIFI_DISABLED));
                        Logs.getInstance().createLog("Wifi state was disabled");
                    }
                    // Returns even when no listener is set, so in that case a disabled radio ends
                    // the call with no callback.
                    return;
                } else {
                    wifiManager.setWifiEnabled(true);
                    Thread.sleep(1000);
                    Logs.getInstance().createLog("Wifi state was disabled enabled programatically");
                }
            } else {
                Log.v("wfscanner", "Wifi is not disabled!");
            }

            // The receiver is one-shot: after handling its first results broadcast it unregisters
            // itself, so each startScanning call yields at most one onScanFinished.
            reciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {

                        foundSSIDs = new ArrayList<Ssid>();

                        List<ScanResult> s = wifiManager.getScanResults();

                        Log.v("wfscanner", "Scan has completed... found " + s.size() + " ssids");

                        for (ScanResult w : s) {
                            // Each result has its own try block, so one bad entry is logged and
                            // skipped without dropping the rest of the list.
                            try {
                                if (w != null) {

                                    Logs.getInstance().createLog("scanresult", "found scan result" + w.toString());
                                    Log.v("wfscanner", "Found scan result " + w.toString());

                                    if (w.SSID != null) {

                                        if (w.SSID.startsWith(ssidPrefix)) {
                                            // The raw w.level and the value 5 go to
                                            // Utils.calculateSignalLevel; whatever it returns is
                                            // stored as the Ssid strength.
                                            int level = Utils.calculateSignalLevel(w.level, 5);
                                            WifiScanner.Ssid ssid = new WifiScanner.Ssid(w.SSID, level);
                                            foundSSIDs.add(ssid);
                                        }
                                    }

                                } else {
                                    Log.v("wfscanner", "S is null unexpectedly " + s.size() + " ssids");
                                }

                            } catch (Throwable t) {
                                Log.d("wfscanner", "exception in scan loop", t);
                            }
                        }
                    } catch (Exception e) {
                        Logs.getInstance().createLog(e.toString());
                    }
                    // Runs even after an exception in the block above, handing over whatever
                    // foundSSIDs held at that moment.
                    if (scanListener != null) {
                        scanListener.onScanFinished(foundSSIDs);
                    }
                    context.unregisterReceiver(this);
                }
            };

            // Registered before startScan so the results broadcast cannot arrive before anything
            // is listening.
            context.registerReceiver(reciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            Log.v("wfscanner", "Now starting the scan on native wifimanager!");

            wifiManager.startScan();

        } catch (Exception e) {
            Logs.getInstance().createLog("An error happened in the wifi search -- " + e.toString());
            if (scanListener != null) {
                scanListener.onScanFailed(e);
            }
        }
    }

    public interface ScanListener {
        void onScanFinished(List<Ssid> ssids);
        void onScanFailed(Exception e);
    }

    /**
     * A non-static inner class, so each Ssid holds a reference to its WifiScanner and can only be
     * created through an outer instance.
     */
    public class Ssid{

        private String SSID;
        private int strength;

        public Ssid(String ssid, int strength) {
            this.SSID = ssid;
            this.strength = strength;
        }
        public String getSSID(){
            return this.SSID;
        }

        public int getStrength(){
            return this.strength;
        }

    }
}

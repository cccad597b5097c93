/*
 * Runs a wifi scan in the background and collects the found networks as controller access points
 * with their signal strength. doInBackground registers a scan listener, sets the SSID prefix on
 * the scanner and starts scanning. It then spins until the listener clears the volatile scanning
 * flag or 20 seconds pass. The listener either fills the results set or records an error.
 * onPostExecute hands the results and elapsed nanoseconds to onComplete, or the error to onError.
 * Cancelling reports an interruption error instead.
 */
package com.peldavia.networkingrework.connection;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.ControllerAccessPoint;
import com.peldavia.networkingrework.core.WifiScanner;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Asynchronous task that scans the wifi for controller access points.
 */
public class DiscoveryTask extends AsyncTask<Void, Controller, AsyncTaskResult<LinkedHashSet<Controller>>>{

    private static final String TAG = DiscoveryTask.class.getSimpleName();

    private DiscoverControllersTaskListener mListener;
    private InetAddress localIp;
    private Exception mError = null;

    /**
     * Keeps the order in which networks were reported and drops any entry equal to one already
     * added.
     */
    private LinkedHashSet<Controller> results;
    private WifiScanner scanner;
    /**
     * Volatile so the waiting loop sees the value cleared from the scan callbacks.
     */
    private volatile boolean isWifiScanning = false;
    private String appId;
    /**
     * Milliseconds, compared against System.currentTimeMillis.
     */
    private final int WIFI_SCAN_TIMEOUT = 20000;
    /**
     * Taken with nanoTime in doInBackground and subtracted in onPostExecute, so the reported time
     * spans the scan through delivery on the main thread.
     */
    private long scanStartTime;

    public DiscoveryTask(final WifiScanner scanner, String appId, InetAddress localIp, DiscoverControllersTaskListener listener){
        this.scanner = scanner;
        this.mListener = listener;
        this.appId = appId;
        this.localIp = localIp;
        this.results = new LinkedHashSet<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<LinkedHashSet<Controller>> doInBackground(Void... params) {

        //scan wifi
        scanStartTime = System.nanoTime();
        isWifiScanning = true;
        // Registered before startScanning so the callbacks are in place when the scan begins.
        scanner.setScanListener(new WifiScanner.ScanListener() {
            @Override
            public void onScanFinished(List<WifiScanner.Ssid> ssids) {
                for (WifiScanner.Ssid ssid : ssids) {
                    results.add(new ControllerAccessPoint(ssid.getSSID(), ssid.getStrength()));
                }
                // Clearing the flag is what ends the waiting loop in doInBackground.
                isWifiScanning = false;
            }

            @Override
            public void onScanFailed(Exception e) {
                mError = e;
                isWifiScanning = false;
            }
        });
        scanner.setSsidPrefix("RTB-");
        scanner.startScanning();

        long start = System.currentTimeMillis();

        //wait to finish
        while (isWifiScanning){
            long now = System.currentTimeMillis();
            // Example: a start of 1000 ms breaks out once now exceeds 21000 ms, recording a
            // timeout error.
            if(now > start+this.WIFI_SCAN_TIMEOUT){
                mError = new InterruptedException("Wifi Discovery Timeout");
                break;
            }
        }

        // Any recorded error wins over the results, even if some networks were already added.
        if(mError == null)
            return new AsyncTaskResult<>(results);
        else
            return new AsyncTaskResult<>(mError);
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<LinkedHashSet<Controller>> result) {
        super.onPostExecute(result);
        long scanEndTime = System.nanoTime();
        // Nanoseconds; a 1.5 s scan gives 1500000000.
        long timeTaken = scanEndTime - scanStartTime;

        if(result.getError() == null)
            mListener.onComplete(result.getResult(), timeTaken);
        else
            mListener.onError(result.getError());

    }

    @Override
    protected void onCancelled(){
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
        // listener learns of the cancel only through this onError call.
        if(mListener != null){
            mError = new InterruptedException("Discovery cancelled");
            mListener.onError(mError);
        }
    }

    public interface DiscoverControllersTaskListener {
        void onComplete(LinkedHashSet<Controller> results, long timeTaken);
        void onError(Exception e);
    }

}

/*
 * Passes WiFi scan callbacks to a WifiDiscoveryListener and uses AsyncTask only for its progress
 * channel; doInBackground returns at once. A scanner calls onScanResult for each network and
 * onScanFinished at the end. Results go through publishProgress to onProgressUpdate, which passes
 * the name through Utils.removePrefixedZeroes before notifying the listener. The finish notice is
 * posted to the main looper after one second.
 */
package com.peldavia.networkingrework.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;

//AsyncTask<Params,Progress,Result>
public class DiscoverWifiControllersTask extends AsyncTask<Void,String,Void> {

    private WifiDiscoveryListener wifiDiscoveryListener;
    private Context context;
    public void setWifiDiscoveryListener(WifiDiscoveryListener wifiDiscoveryListener)
    {
        this.wifiDiscoveryListener=wifiDiscoveryListener;
    }

    public DiscoverWifiControllersTask(Context context)
    {
        this.context=context;
    }


    /**
     * The SSID is split on hyphens and the second piece is taken as the controller name, so
     * "AB-00123-X" publishes "00123" with the full SSID. An SSID without a hyphen throws on
     * array[1]; the exception is caught and logged, and nothing is published.
     */
    public void onScanResult(String SSID, int strength) {
        Logs.getInstance().createLog("Found SSID " + SSID, TimeUtils.getNow());
        String[] progressValues = new String[2];
        String[] array = SSID.split("\\-");
        try {
            progressValues[0] = array[1];
            progressValues[1] = SSID;
            publishProgress(progressValues);
        }
        catch (Exception ex) {
            Logs.getInstance().createLog("Error publishing wifi network of controller -- " + ex.toString(), TimeUtils.getNow());
        }
    }

    /**
     * finished runs on the main thread after a one-second delay, whether or not the task was ever
     * executed.
     */
    public void onScanFinished() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finished();
            }
        }, 1000);
    }

    @Override
    protected Void doInBackground(Void... controllers) {
        return null;
    }

    public void finished()
    {
        if(wifiDiscoveryListener != null) {
            wifiDiscoveryListener.onWifiSearchFinished();
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);
    }

    @Override
    protected void onProgressUpdate(String... values) {

        super.onProgressUpdate(values);
        // A null listener drops the result silently; values[0] is the name piece and values[1] the
        // full SSID.
        if(wifiDiscoveryListener != null){
        (wifiDiscoveryListener).OnControllerFoundOnWifi(Utils.removePrefixedZeroes(values[0]),values[1]);}
    }

    interface  WifiDiscoveryListener
    {
        void OnControllerFoundOnWifi(String controllerName,String ssid);
        void onWifiSearchFinished();

    }

}

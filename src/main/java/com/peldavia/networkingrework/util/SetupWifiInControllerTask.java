/*
 * Sends a Wi-Fi network name and password to the controller on a background thread, waits while it
 * switches networks, then reads back its network state and tells a listener whether the switch
 * worked. onPreExecute shows a non-cancelable progress dialog whose text grows by one line per
 * progress update. doInBackground sends the "wifi.router" setting, pauses polling and the health
 * watcher when the send succeeds, raises the shared pauseCommunication flag, sleeps, reads
 * "wifi.router" back and restarts polling. onPostExecute clears that flag and routes the parsed
 * state to the listener.
 */
package com.peldavia.networkingrework.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerNetworkState;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.Map;

public class SetupWifiInControllerTask extends AsyncTask<Void, String, ControllerNetworkState>{

    public static final String TAG = SetupWifiInControllerTask.class.getSimpleName();
    private ProgressDialog diag;
    private Context context;
    private OnControllerWifiSetTaskListener onControllerWifiSetListener;
    private String SSID;
    private String password;
    private boolean success;
    /**
     * Accumulated dialog text, which starts as the localized title and gains one line per progress
     * update.
     */
    private String dialogMessage;

    public SetupWifiInControllerTask(String SSID, String password, Context context, OnControllerWifiSetTaskListener onControllerWifiSetListener){
        this.SSID = SSID;
        this.password = password;
        this.onControllerWifiSetListener = onControllerWifiSetListener;
        this.diag = new ProgressDialog(context);
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Reset on every run, so the dialog never shows text from an earlier run.
        dialogMessage = LanguageLoaderSingleton.getStringFromLanguage("lng_setting_network_controller");
        diag.show();
        diag.setMessage(dialogMessage);
        diag.setCancelable(false);
    }

    @Override
    protected ControllerNetworkState doInBackground(Void... params) {

        try {
    	    /* SSID and password are sent as one comma separated value, so a ","
    	     inside either of them is replaced by a control character before sending.
    	      **/
            String tmpSSID = SSID.replace(',','\u0010');
            String tmpPassword = password.replace(',', '\u0010');
            success = ControllerConnection.getInstance().requestSet("wifi.router", tmpSSID + "," +tmpPassword );
            Log.d(TAG, "Connection details sent to controller, result was: " + success);
            if(success) {
                //Pause polling while the controller switches network
                ControllerConnection.getInstance().getControllerDataRunner().pause();
                ControllerConnection.getInstance().stopHealthWatcher();
            }
            String progress1 = LanguageLoaderSingleton.getStringFromLanguage("lng_network_state_progress_1");
            String progress2 = LanguageLoaderSingleton.getStringFromLanguage("lng_network_state_progress_2");
            String progress3 = LanguageLoaderSingleton.getStringFromLanguage("lng_network_state_progress_3");
            publishProgress(new String[]{progress1});
            publishProgress(new String[]{progress2});
            publishProgress(new String[]{progress3});
        } catch (ParseException e) {
            Logs.getInstance().createLog(e.toString());
            success = false;
        } catch (IOException e) {
            Logs.getInstance().createLog(e.toString());
            success = false;
        }

        // Pause communication and wait for the controller to switch network
        ControllerConnection.getInstance().pauseCommunication.set(true);
        try {
            // Gives the controller time to leave its current network; an interrupt only cuts the
            // wait short.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ControllerNetworkState resultState;
        try{
            publishProgress(new String[]{"Trying to contact controller."});
            // Checking if the controller has connected to other router
            Map<String, String> response = ControllerConnection.getInstance().requestRead("wifi.router");
            resultState = parseResponseCode(response);
            Logs.getInstance().createLog("Result of connection response when connecting controller to " + SSID + ": " + response);
        }catch (ParseException e){
            e.printStackTrace();
            // A reply that cannot be parsed is treated as disconnected, with no retries.
            resultState = ControllerNetworkState.disconnected();
        }catch (IOException e) {
            e.printStackTrace();
            publishProgress(new String[]{"Controller not responding, retrying."});
            // A missing reply is retried up to ten times, since the controller may still be
            // rejoining.
            resultState = checkControllerConnected(10);
        }
        // Polling is resumed
        ControllerConnection.getInstance().getControllerDataRunner().start();
        ControllerConnection.getInstance().startHealthWatcher();
        return resultState;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Each update adds a new line, e.g. "Setting" plus "Trying" becomes "Setting\nTrying".
        dialogMessage += "\n";
        dialogMessage += values[0];
        diag.setMessage(dialogMessage);
    }

    //    SsidName, int connectionStatus, int ipBlock, int wifiRouterState, string wcVersion, string wcBuildNumber, int sbSoftver, int sbHardver, int sbBuild, string sbVersion
    private ControllerNetworkState parseResponseCode(Map<String, String> response){
        Map.Entry<String, String> entry = response.entrySet().iterator().next();
        String[] values = entry.getValue().split(",");
        ControllerNetworkState state;
        try {
            state = new ControllerNetworkState(values[0], Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), values[4], values[5], Integer.parseInt(values[6]), Integer.parseInt(values[7]), Integer.parseInt(values[8]), values[9]);
        }catch (NumberFormatException e){
            state = parseOldResponseCode(response);
        }
        return state;
    }

    private ControllerNetworkState parseOldResponseCode(Map<String, String> response){
        Map.Entry<String, String> entry = response.entrySet().iterator().next();
        String[] values = entry.getValue().split(",");
        // In the older layout only the first three fields are used: the name, the second field
        // kept as text, and the third as an integer.
        ControllerNetworkState state = new ControllerNetworkState(values[0], values[1], Integer.parseInt(values[2]));
        return state;
    }

    /**
     * Each try reads "wifi.router" and returns the parsed state as soon as one read works. A
     * failed try waits 2 s in the catch and another 2 s after it, so ten failing tries take about
     * 40 s. If every try fails, the initial disconnected state is returned.
     */
    private ControllerNetworkState checkControllerConnected(int tries){
        ControllerNetworkState state = ControllerNetworkState.disconnected();
        do {
            Logs.getInstance().createLog("Attempting to contact the controller. Tries remaining: " + tries);
            try {
                if (ControllerConnection.getInstance().getState() != State.DISCONNECTED || ControllerConnection.getInstance().getState() != State.CONNECTING) {
                    Map<String, String> response = ControllerConnection.getInstance().requestRead("wifi.router");
                    state = parseResponseCode(response);
                    return state;
                }
            } catch (ParseException | IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tries--;
        }while (state.getWifiNetworkState() != 2 && state.getWifiNetworkState() != 1 && tries > 0);
        return state;
    }

    @Override
    protected void onPostExecute(ControllerNetworkState state) {
        super.onPostExecute(state);
        diag.dismiss();
        //activate controller update again
        ControllerConnection.getInstance().pauseCommunication.set(false);
        switch (state.getWifiNetworkState()){
            case 0:
                controllerConnectionFailed(state);
                break;
            case 1:
                onControllerWifiSetListener.onControllerWifiSetSuccess();
                Logs.getInstance().createLog("The controller was successfully configured to network");
                break;
            case 2:
                onControllerWifiSetListener.onControllerWifiSetSuccess();
                Logs.getInstance().createLog("The controller was successfully configured to network");
                break;
            default:break;
        }
    }

    private void controllerConnectionFailed(ControllerNetworkState state){
        // Router states 1 to 4 are passed on as the failure code, and any other value is reported
        // as 4.
        switch (state.getWifiRouterState()){
            case 1:
                onControllerWifiSetListener.onControllerWifiSetFail(1);
                Logs.getInstance().createLog("Connection Failed Response 2: Timed out");
                break;
            case 2:
                onControllerWifiSetListener.onControllerWifiSetFail(2);
                Logs.getInstance().createLog("Connection Failed Response 2: Wrong password");
                break;
            case 3:
                onControllerWifiSetListener.onControllerWifiSetFail(3);
                Logs.getInstance().createLog("Connection Failed Response 3: Cannot find AP");
                break;
            case 4:
                onControllerWifiSetListener.onControllerWifiSetFail(4);
                Logs.getInstance().createLog("Connection Failed Response 4: Connection Failed");
                break;
            default:
                onControllerWifiSetListener.onControllerWifiSetFail(4);
                Logs.getInstance().createLog("Controller not connected to AP, unknown error");
                break;
        }
    }

    /**
     * Codes 0 to 4 each have their own language key, and any other code falls back to the text for
     * 4, which matches the fallback in controllerConnectionFailed.
     */
    public static String mapCodeToMessage(int statusCode){
        String message;
        switch (statusCode){
            case 0:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_0");
                break;
            case 1:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_1");
                break;
            case 2:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_2");
                break;
            case 3:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_3");
                break;
            case 4:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_4");
                break;
            default:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_4");
                break;
        }
        return message;
    }

    /**
     * Callbacks run on the UI thread from onPostExecute, and onControllerWifiSetFail only ever
     * receives 1 to 4.
     */
    public interface OnControllerWifiSetTaskListener{
        void onControllerWifiSetSuccess();
        void onControllerWifiSetFail(int faeNumber);
    }
}

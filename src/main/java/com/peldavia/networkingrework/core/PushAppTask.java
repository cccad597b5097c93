/*
 * Uploads a controller program image from an input stream over the controller connection, while a
 * progress dialog blocks the screen. onPreExecute sets the connection's firmwareUpdating and
 * pauseCommunication flags and shows the dialog. doInBackground resolves both IP addresses, writes
 * the bytes in 512-byte framed chunks to one controller variable, sends the total size, and waits
 * 40 seconds. onPostExecute clears both flags, then either shows an error alert or calls the
 * listener. The failed flag carries the outcome from the background thread to the UI thread.
 */
package com.peldavia.networkingrework.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * An async task that will send the push contents to the controller
 *
 * The contents are sent in chunks of up to 512 bytes, each prefixed with the last 6 digits of its start offset and
 * followed by an XOR checksum byte. Every chunk is retried up to 5 times before the transfer gives up.
 *
 * After the transfer the program size is sent so the controller can calculate the checksum.
 */
public class PushAppTask extends AsyncTask<InputStream, Integer, Void>{

    /**
     * Static, so it is set from outside before execute; when true, onPreExecute adds "(1/2)" to
     * the dialog message.
     */
    public static boolean OneOutOfTwo;
    private static final String TAG = PushAppTask.class.getSimpleName();
    private final int INSTALL_MAX_TIME = 8;
    private final int ERROR_IN_CHECKSUM = 3;
    boolean controllerFoundAfterInstall;
    /**
     * Set only in the doInBackground catch block; it decides whether the final progress and
     * 40-second wait happen and which branch onPostExecute takes.
     */
    private boolean failed;
    /**
     * Name of the controller variable that every chunk, including the remainder, is written to.
     */
    private String pushName = "misc.push_version";
    /**
     * Held weakly so that this task does not keep the Activity or other Context alive.
     */
    private WeakReference<Context> context;
    private ControllerConnection service;
    private int version;
    private int build;
    private PushAppTaskListener listener;
    private boolean onAccessPoint;

    /**
     * Resolved at the start of doInBackground, and setValueStringRaw needs both, so no chunk may
     * be sent before that step.
     */
    private InetAddress localIp, controllerIp;

    /**
     * Created in onPreExecute and then used by onProgressUpdate and onPostExecute, which all run
     * on the UI thread.
     */
    private ProgressDialog diag;

    public PushAppTask(Context context, int version, int build, PushAppTaskListener listener){
        this.context = new WeakReference<Context>(context);
        this.version = version;
        this.build = build;
        this.listener = listener;
        service = ControllerConnection.getInstance();
        Log.e(TAG, "New PushAppTask");
    }

    @Override
    protected Void doInBackground(InputStream... params) {
        try{

                // Any failure here or later in the try block lands in the catch, which marks the
                // task failed and skips the final wait.
                localIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));
                controllerIp = InetAddress.getByName(ControllerConnection.getInstance().getControllerIp());
                byte [] bytes = IOUtils.toByteArray(params[0]);
                int size = bytes.length;
                int PACKET_SIZE = 512;
                int i = 0;
                // Number of full chunks only; for example, 1300 bytes gives 2 full chunks and a
                // 276-byte remainder.
                int numChunks = bytes.length / PACKET_SIZE;
                Logs.getInstance().createLog("The number of chunks we are sendng is, " , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                    for(i = 0; i < numChunks; i++){
                        long startArray = System.currentTimeMillis();
                        //we send 512 bytes prepending the last 6 digits of the start byte number plus a trailing xor checksum
                        byte [] raw = new byte[512];
                        System.arraycopy(bytes, i * PACKET_SIZE, raw, 0, PACKET_SIZE);
                        byte [] fullBuffer = new byte[512 + 6 + 1];
                        // Adding one million and dropping the first character gives six
                        // zero-padded digits. For chunk 3, 1000000 + 1536 = 1001536 gives
                        // "001536". Offsets of one million or more keep only their last six
                        // digits.
                        String startSize = Integer.toString(1000000 + (i * PACKET_SIZE)).substring(1);
                        byte [] startSizeArray = startSize.getBytes();
                        //start position
                        System.arraycopy(startSizeArray, 0, fullBuffer, 0, 6);
                        //actual buffer
                        System.arraycopy(raw, 0, fullBuffer, 6, PACKET_SIZE);
                        byte trail = 0;
                        // The XOR covers the six offset digits and the payload but not the
                        // trailing byte itself, so 518 bytes for a full chunk.
                        for (int k = 0; k < PACKET_SIZE + 6; k++){
                            trail ^= fullBuffer[k];
                        }
                        fullBuffer[PACKET_SIZE + 6] = trail;
                        long arrayDuration = System.currentTimeMillis() - startArray;
                        long udpStart = System.currentTimeMillis();
                        //we add a retry number of 5
                        setValueStringRaw(pushName, fullBuffer, 5, 0);
                        long udpStop = System.currentTimeMillis() - udpStart;
                        long allStop = System.currentTimeMillis() - startArray;
                        // Uses i before counting the chunk just sent. A 2048-byte image reports 0,
                        // 25, 50 and 75, and then 100 comes from the finally block.
                        Double percent = (((double)i * PACKET_SIZE) / bytes.length) * 100;
                        publishProgress(percent.intValue());
                    }
                // After the loop i equals numChunks, so the remainder starts right after the last
                // full chunk. With 1300 bytes it starts at offset "001024" and its frame is 276 +
                // 7 = 283 bytes.
                int remainSize = bytes.length % PACKET_SIZE;
                if (remainSize != 0){
                    //we send the last part of the array
                    Log.d(TAG, "Sending last chunk: " + PACKET_SIZE);
                    byte [] raw = new byte[remainSize];
                    System.arraycopy(bytes, i * PACKET_SIZE, raw, 0, remainSize);
                    byte [] fullBuffer = new byte[remainSize + 6 + 1];
                    String startSize = Integer.toString(1000000 + (i * PACKET_SIZE)).substring(1);
                    byte [] startSizeArray = startSize.getBytes();
                    //start position
                    System.arraycopy(startSizeArray, 0, fullBuffer, 0, 6);
                    //actual buffer
                    System.arraycopy(raw, 0, fullBuffer, 6, remainSize);
                    byte trail = 0;
                    for (int k = 0; k < remainSize + 6; k++){
                        trail ^= fullBuffer[k];
                    }
                    fullBuffer[remainSize + 6] = trail;
                    setValueStringRaw(pushName, fullBuffer, 5, 0);
                }
                Logs.getInstance().createLog("Finished the transfer. Sending size " + size + "  for checksum calculation..." , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                // Size is sent after all chunks. A false result is only logged; failed stays
                // unchanged, so the task still ends on the success path.
                boolean retry = service.requestSet("misc.push_prog_size", Integer.toString(size), "-");
                if (retry == false){
                    Logs.getInstance().createLog("An error happened sending the checksum" , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                }else{
                    Logs.getInstance().createLog("Checksum sent with success" , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                }
                //switches back to the new port after the push
                boolean oldport = SecurePreferences.getIntPreference(context.get(), "oldport") == 1;
                if (oldport){
                    Logs.getInstance().createLog("Setting the port to new port after push" , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                    SecurePreferences.savePreferences(context.get(), "oldport", 0);
                }
        }catch (Exception e){
            Logs.getInstance().createLog("An error happened in pushing the version - " + e.toString(), ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
            failed = true;
        }finally {
            // Reached only when no exception was thrown. Progress 100 switches the dialog to
            // indeterminate, and onPostExecute waits until the sleep ends.
            if (!failed) {
                publishProgress(100);
                //We wait for 40 seconds and assume that it completed ok by then
                SystemClock.sleep(40000);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // These two flags stay set for the whole transfer and are cleared only in onPostExecute.
        ControllerConnection.getInstance().firmwareUpdating.set(true);
        ControllerConnection.getInstance().pauseCommunication.set(true);
        onAccessPoint = Utils.getCurrentSSID(context.get()).startsWith("RTB-");
        ControllerVersionManager man = new ControllerVersionManager(context.get());
        diag = new ProgressDialog(context.get());
        // Message shows the controller serial, the old version from ControllerVersionManager and
        // the new version built from the constructor's version and build.
        diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_pushing_version", true) + " " + (OneOutOfTwo ? "(1/2)" : "") + "\n\n" + LanguageLoaderSingleton.getStringFromLanguage("lng_controller_number") + ": " + ControllerConnection.getInstance().getControllerSerial() + "\n" + LanguageLoaderSingleton.getStringFromLanguage("lng_old_controller_version") + ": " + man.getFullControllerVersionString() + "\n"  + LanguageLoaderSingleton.getStringFromLanguage("lng_new_controller_version") + ": " + man.getStandardControllerVersion(version, build) + "\n");
        diag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot dismiss it while the transfer runs; only
        // onPostExecute closes it.
        diag.setCancelable(false);
        diag.setMax(100);
        // A null format hides the numeric "x/100" text, leaving only the bar and the percentage.
        diag.setProgressNumberFormat(null);
        diag.setProgress(0);
        diag.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.d(TAG, "Releasing communication locks");
        ControllerConnection.getInstance().firmwareUpdating.set(false);
        ControllerConnection.getInstance().pauseCommunication.set(false);
        diag.dismiss();
        // Failure shows an alert and does not notify the listener; success only calls onFinished.
        if (failed) {
            new AlertDialog.Builder(context.get())
                    .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_error_happened_installing", true))
                    .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                    .show();
        } else {
            listener.onFinished();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        diag.setProgress(values[0]);
        // Only the value 100, which comes from the finally block, turns the bar indeterminate and
        // shows the installing text.
        if (values[0] == 100){
            diag.setIndeterminate(true);
            diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_installing_version", true));
        }
    }

    /**
     * Sends one framed chunk as a raw set request, calling itself again with a higher retryNumber
     * on a non-zero status or an exception. It throws IOException once retryNumber reaches
     * retryMax.
     */
    private void setValueStringRaw(String name, byte[] value, int retryMax, int retryNumber) throws  IOException, ParseException {

        if (retryNumber >= retryMax){
            Logs.getInstance().createLog("Max number of retries reached. Throwing exception", ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
            throw new IOException("Reached max number of retries");
        }
        try{
            Thread.sleep(1);
            ControllerRequest cr = new ControllerRequestImpl();
            cr.setSetRequestRaw(ControllerConnection.getInstance().getController().getPassword(), name, value);
			/*
			 * We build the response from the controller
			 */
            ControllerResponse res2 = ControllerConnection.getInstance().getClient().sendRequest(localIp, controllerIp, cr, Constants.getAppId(), ControllerConnection.getInstance().getControllerSerial(), "-", ControllerConnection.getInstance().connectedOnAppRelay());
            // Status 0 is the only result that ends the retry chain without recursing.
            if (res2.getStatusCode() == 0){
                Logs.getInstance().createLog("value set ok to " + Arrays.toString(value), ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
            }else{
                Logs.getInstance().createLog("failed to set, error code " + res2.getStatusCode(), ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                retryNumber++;
                setValueStringRaw(name, value, retryMax, retryNumber);
            }
        }catch (Exception e){
            Logs.getInstance().createLog("An error happened transfering the the packet, retrying -- " + e.toString(), ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
            setValueStringRaw(name, value, retryMax, ++retryNumber);
        }
    }

    /**
     * Small listener notified when the push task has finished
     */
    public static interface PushAppTaskListener{
        /**
         * Called on the UI thread from onPostExecute, and only when the transfer did not fail.
         */
        void onFinished();
    }
}

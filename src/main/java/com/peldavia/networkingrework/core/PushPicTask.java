/*
 * Asks the controller to commit a picture and reports the outcome with a toast, while a progress
 * dialog that cannot be cancelled is shown. onPreExecute builds the dialog, doInBackground sends
 * the misc.commit_picture set request and stores the outcome in success, and onPostExecute closes
 * the dialog and picks the toast text from success. The static notTwoOutOfTwo flag controls a
 * "(2/2)" marker in the dialog and is cleared after each run.
 */
package com.peldavia.networkingrework.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;

import java.io.InputStream;

public class PushPicTask extends AsyncTask<InputStream, Integer, Void>{

    private final int INSTALL_MAX_TIME = 120;
    private final int ERROR_IN_CHECKSUM = 3;
    Pusher.PushListener listener;
    Context context;
    /**
     * Static, so it is shared by all instances; while it is false the dialog shows "(2/2)".
     * onPostExecute resets it to false, so a true value set through setNotTwoOutOfTwo applies to
     * one run only and must be set before execute is called.
     */
    private static boolean notTwoOutOfTwo;
    ControllerConnection service;
    ProgressDialog diag;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible on the UI thread there.
     */
    boolean success;

    public PushPicTask(Context context){
        this.context = context;
        service = ControllerConnection.getInstance();
    }

    public static void setNotTwoOutOfTwo(boolean notTwoOutOfTwo){
        PushPicTask.notTwoOutOfTwo = notTwoOutOfTwo;
    }

    @Override
    protected Void doInBackground(InputStream... params) {
        try{
                // Both progress forms forward the percent to publishProgress, truncated to an int
                // (37.9 becomes 37). Errors while publishing are logged, not thrown.
                listener = new Pusher.PushListener() {
                    @Override
                    public void progress(double percent) {
                        try{
                           publishProgress((Double.valueOf(percent)).intValue());
                        }catch (Exception e){
                            Logs.getInstance().createLog("An error happened during publishing progress", ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                        }
                    }

                    @Override
                    public void progress(double percent, int arrayTime, int udpTime, int totalTime) {
                        try{
                            publishProgress((Double.valueOf(percent)).intValue());
                        }catch (Exception e){
                            Logs.getInstance().createLog("An error happened during publishing progress", ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                        }
                    }
                };
                Integer size = 1;
                Logs.getInstance().createLog("Finished the transfer. Sending size " + size + "  for checksum calculation..." , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                success = true;
                // A false result and any exception both leave success false, which selects the
                // error toast in onPostExecute.
                boolean retry = service.requestSet("misc.commit_picture", "1227");
                if (retry == false){
                   success = false;
                    Logs.getInstance().createLog("An error happened sending the checksum" , ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                }
        }catch (Exception e){
            success = false;
            Logs.getInstance().createLog("An error happened in pushing the version - " + e.toString(), ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        diag = new ProgressDialog(context);
        // The message has only the picture label, the optional "(2/2)" and the controller serial,
        // with no version lines.
        diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_pushing_pic", true) + ((notTwoOutOfTwo) ? "" : "(2/2)") + "\n\n" + LanguageLoaderSingleton.getStringFromLanguage("lng_controller_number") + ": " + ControllerConnection.getInstance().getControllerSerial() + "\n");
        diag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        diag.setCancelable(false);
        diag.setProgressNumberFormat(null);
        diag.setMax(100);
        diag.setProgress(0);
        diag.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        diag.dismiss();
       if (!success){
           Toast.makeText(context, LanguageLoaderSingleton.getStringFromLanguage("lng_error_on_pic_transfer"), Toast.LENGTH_SHORT).show();
       }else{
           Toast.makeText(context, LanguageLoaderSingleton.getStringFromLanguage("lng_on_pic_succes"), Toast.LENGTH_SHORT).show();
       }
        notTwoOutOfTwo = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
       // There is no special case for 100 here, so the dialog stays determinate until it is
       // dismissed.
       diag.setProgress(values[0]);
    }
}

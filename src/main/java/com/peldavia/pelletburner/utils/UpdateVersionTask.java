/*
 * Reads the controller's program version in the background while a progress dialog is shown, then
 * reports success to an optional listener. The discovery reply supplies the controller type, the
 * advanced request supplies the version, and the version is stored in ControllerVersionManager.
 */
package com.peldavia.pelletburner.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.peldavia.common.logging.Logs;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;

public class UpdateVersionTask extends AsyncTask<Void, Void, Void> {
    protected String controllerType, version;
    protected boolean success;
    ProgressDialog diag;
    Context context;
    UpdateVersionListener listener;

    /**
     * With this constructor the listener stays null, so onPostExecute only dismisses the dialog.
     */
    protected UpdateVersionTask(Context context) {
        this.context = context;
    }

    public UpdateVersionTask(Context context, UpdateVersionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String[] discovery = ControllerConnection.getInstance().requestDiscovery(ControllerConnection.getInstance().getControllerSerial());
            version = ControllerConnection.getInstance().requestAdvanced("program_version").get("program_version");
            // The version is stored only after both requests and this index succeed. Any
            // exception, such as a discovery reply with fewer than three entries, sets success to
            // false instead.
            controllerType = discovery[2];
            ControllerVersionManager.setVer(version);
            success = true;
        } catch (Exception e) {
            Logs.getInstance().createLog("An error happened during version request");
            success = false;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        diag = new ProgressDialog(context);
        diag.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        diag.dismiss();
        if (listener != null) {
            listener.onFinished(success);
        }
    }

    /**
     * A cancelled task skips onPostExecute, so the dialog is dismissed here and the listener is
     * never told.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        diag.dismiss();
    }

    public interface UpdateVersionListener {
        void onFinished(boolean success);
    }
}

/*
 * Reads the controller's firmware version off the UI thread. If ControllerConnection reports
 * CONNECTED, it sends a discovery request and parses the version from the responses. Otherwise it
 * returns a "Not Connected" error without any request. Either a result or an exception goes into
 * an AsyncTaskResult, and onPostExecute passes it to one of two listener methods on the UI thread.
 */
package com.peldavia.pelletburner.utils;

import android.os.AsyncTask;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.ControllerFwVersion;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;

class FetchVersionTask extends AsyncTask<Void, Void, AsyncTaskResult<ControllerFwVersion>> {

    interface FetchVersionTaskListener {
        void onVersionFetched(ControllerFwVersion version);

        void onError(Exception e);
    }

    /**
     * Called without a null check in onPostExecute, so the constructor must receive a non-null
     * listener.
     */
    private FetchVersionTaskListener listener;

    public FetchVersionTask(FetchVersionTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected AsyncTaskResult<ControllerFwVersion> doInBackground(Void... voids) {
        // The connection state is checked once here. A drop after this check surfaces as an
        // IOException or ParseException from the requests.
        if (ControllerConnection.getInstance().getState()
                == State.CONNECTED) {
            try {
                String[] responses =
                        ControllerConnection.getInstance().requestDiscovery();
                ControllerFwVersion version =
                        ControllerConnection.getInstance().parseDiscoveryVersion(responses);
                return new AsyncTaskResult<>(version);
            } catch (ParseException | IOException e) {
                Logs.getInstance().createLog("Error fetching version -- "
                        + e.toString());
                // The caught exception is logged and returned as the error, so the listener's
                // onError receives it.
                return new AsyncTaskResult<>(e);
            }
        }

        return new AsyncTaskResult<>(new Exception("Not Connected"));
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ControllerFwVersion> fwVersionAsyncTaskResult) {
        super.onPostExecute(fwVersionAsyncTaskResult);
        // A null error means success. Exactly one of onVersionFetched or onError runs for each
        // execution.
        if (fwVersionAsyncTaskResult.getError() == null) {
            listener.onVersionFetched(fwVersionAsyncTaskResult.getResult());
        } else {
            listener.onError(fwVersionAsyncTaskResult.getError());
        }
    }
}

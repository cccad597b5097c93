/*
 * Reads one or more controller values on a background thread and merges every response map into
 * one map. The merged map is wrapped in an AsyncTaskResult and passed unchanged to the listener on
 * the UI thread. The first IOException or ParseException aborts the remaining reads.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReadValueTask extends AsyncTask<String, Void, AsyncTaskResult<Map<String, String>>> {

    private ReadControllerValueListener listener;

    public ReadValueTask(ReadControllerValueListener listener) {
        this.listener = listener;
    }

    @Override
    protected AsyncTaskResult<Map<String, String>> doInBackground(String... params) {
        Map<String, String> results = new HashMap<>();

        for (String request : params) {
            try {
                Map<String, String> result = ControllerConnection.getInstance().requestRead(request);
                // Keys from later requests overwrite equal keys from earlier ones.
                results.putAll(result);
            } catch (ParseException | IOException e) {
                e.printStackTrace();
                // Returns at once, discarding values already read and skipping the remaining
                // requests.
                return new AsyncTaskResult<>(e);
            }
        }

        return new AsyncTaskResult<>(results);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Map<String, String>> result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onFinished(result);
        }
    }

    public interface ReadControllerValueListener {
        void onFinished(AsyncTaskResult<Map<String, String>> results);
    }
}

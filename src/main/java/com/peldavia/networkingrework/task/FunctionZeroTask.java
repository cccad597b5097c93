/*
 * Sends a discovery request to the controller on a background thread and parses the response into
 * a Controller. The outcome goes to the listener on the UI thread: onFinished on success, onError
 * otherwise. An empty response array produces a generic "Not Found" error rather than a parse
 * attempt. IOException and ParseException are passed through unchanged.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;

public class FunctionZeroTask extends AsyncTask<Void, Void, AsyncTaskResult<Controller>> {

    private FunctionZeroTaskListener listener;

    public FunctionZeroTask(FunctionZeroTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected AsyncTaskResult<Controller> doInBackground(Void... params) {

        try {

            String[] result = ControllerConnection.getInstance().requestDiscovery();

            // Only a non-empty response is parsed; for example, a zero-length array skips straight
            // to the "Not Found" result below.
            if (result.length > 0) {
                Controller c = ControllerConnection.getInstance().parseDiscoveryResponse(result);
                return new AsyncTaskResult<>(c);
            }
        } catch (ParseException | IOException e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(e);
        }
        return new AsyncTaskResult<>(new Exception("Not Found"));
    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Controller> result) {
        super.onPostExecute(result);

        // With no listener set, the result is dropped silently.
        if (listener != null) {
            if (result.getError() == null) {
                listener.onFinished(result.getResult());
            } else {
                listener.onError(result.getError());
            }
        }
    }

    public interface FunctionZeroTaskListener {
        void onFinished(Controller result);
        void onError(Exception e);
    }

}

/*
 * Asks the shared controller connection to start reconnecting, doing the work on the task's
 * background thread; the background step returns no result and ignores the controllers passed to
 * execute.
 */
package com.peldavia.networkingrework.connection;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.core.ControllerConnection;

/**
 * Asynchronous task that starts reconnecting to the controller.
 */
public class ReconnectTask extends AsyncTask<Controller, Void, AsyncTaskResult<Controller>> {

    private ReconnectListener listener;

    public ReconnectTask(ReconnectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<Controller> doInBackground(Controller... params) {

        // Runs on the worker thread, so any blocking inside startReconnect stays off the main
        // thread.
        ControllerConnection.getInstance().startReconnect();
        return null;
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Controller> controllerAsyncTaskResult) {
        super.onPostExecute(controllerAsyncTaskResult);
    }

    /**
     * Callbacks for the two reconnect outcomes, success and failure.
     */
    public interface ReconnectListener{
        void onReConnected();
        void onFailed();
    }
}

/*
 * Runs a key exchange with the connected controller on a background thread. It then triggers a
 * controller update check and maps the result code to read-only or read-write mode.
 * ControllerConnection.exchangingKeys is set true just before the exchange and cleared in
 * onPostExecute on every outcome. onPostExecute also tells the listener whether the exchange
 * succeeded.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.networkingrework.controllers.ConnectionController;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.model.KeyExchangeResult;

public class KeyExchangeTask extends AsyncTask<Void, Void, AsyncTaskResult<Integer>> {

    private KeyExchangeListener listener;

    public KeyExchangeTask(KeyExchangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected AsyncTaskResult<Integer> doInBackground(Void... params) {

        try {

            // Without a CONNECTED state no exchange is attempted and the task reports
            // RESULT_FAIL_CONNECTION.
            if(ControllerConnection.getInstance().getState() == State.CONNECTED) {
                ControllerConnection.getInstance().exchangingKeys.set(true);
                int result = ControllerConnection.getInstance().exchangeKeys(true);

                // Waits 500 ms after the exchange before the update check; that check runs
                // whatever code the exchange returned.
                Thread.sleep(500);
                ConnectionController connectionController = new ConnectionController();
                connectionController.checkForControllerUpdates(ControllerConnection.getInstance().getController());

                return new AsyncTaskResult<>(result);
            } else {
                return new AsyncTaskResult<>(KeyExchangeResult.RESULT_FAIL_CONNECTION);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Integer> result) {
        super.onPostExecute(result);

        // Cleared here on the UI thread for every outcome, including the not-connected path that
        // never set it.
        ControllerConnection.getInstance().exchangingKeys.set(false);

        if(result.getError() == null) {
            switch (result.getResult()) {
                case KeyExchangeResult.RESULT_SUCCESS:
                    ControllerConnection.getInstance().setReadOnly(false);
                    listener.onSuccess();
                    break;
                case KeyExchangeResult.RESULT_FAIL_CONNECTION:
                    ControllerConnection.getInstance().setReadOnly(true);
                    listener.onFail(result.getResult());
                    break;
                case KeyExchangeResult.RESULT_FAIL_PASSWORD:
                    ControllerConnection.getInstance().setReadOnly(true);
                    listener.onFail(result.getResult());
                    break;
                // Any other code leaves the connection read-only but still calls onSuccess.
                default:
                    ControllerConnection.getInstance().setReadOnly(true);
                    listener.onSuccess();
            }
        } else {
            // When the exchange threw, the listener hears before read-only mode is set.
            listener.onFail(result.getError());
            ControllerConnection.getInstance().setReadOnly(true);
        }
    }

    public interface KeyExchangeListener {
        void onSuccess();
        void onFail(int result);
        void onFail(Exception e);
    }

}

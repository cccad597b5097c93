/*
 * Populates a list of menus one after another on a background thread through a single
 * ConnectionController. It pauses PAUSE_TIME milliseconds after each successful one. A failing
 * menu does not stop the loop; only the last exception is kept and reported. The listener gets
 * onFinished or onError on the UI thread.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.networkingrework.controllers.ConnectionController;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;

public class PopulateMenusTask extends AsyncTask<String[], Integer, AsyncTaskResult<Boolean>> {

    private PopulateMenuListener listener;
    /**
     * Delay in milliseconds after each successfully populated menu.
     */
    private int PAUSE_TIME = 100;

    public PopulateMenusTask(PopulateMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(String[]... params) {

        // Only the first array passed to execute is used; any further arrays are ignored.
        String [] menuList = params[0];

        ConnectionController controller = new ConnectionController();
        Exception exception = null;

        for(String menu : menuList) {
            try {
                controller.populateMenu(menu);
                Thread.sleep(PAUSE_TIME);
            } catch (IOException | ParseException | InterruptedException e) {
                // Overwrites any earlier failure, so with two failing menus only the second one's
                // exception reaches onError.
                exception = e;
            }
        }
        if(exception == null) {
            return new AsyncTaskResult<>(true);
        } else {
            return new AsyncTaskResult<>(exception);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        // Success is judged by a non-null result rather than by a null error, as the other tasks
        // do.
        if (result.getResult() != null) {
            listener.onFinished();
        } else {
            listener.onError(result.getError());
        }
    }

    public interface PopulateMenuListener {
        void onFinished();
        void onError(Exception e);
    }
}

/*
 * Runs ControllerConnection.function15Request on a background thread and delivers the list of
 * AutoTestItem to a listener on the UI thread. IOException and ParseException are wrapped into the
 * AsyncTaskResult and sent to onError. Any other exception is not caught here. onPostExecute picks
 * the callback by whether the result carries an error.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;

public class Function15Task extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<AutoTestItem>>> {

    private Function15Task.Listener listener;

    public Function15Task(Function15Task.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AsyncTaskResult<ArrayList<AutoTestItem>> doInBackground(Void... voids) {
        try {
            ArrayList<AutoTestItem> items = ControllerConnection.getInstance().function15Request();

            return new AsyncTaskResult<>(items);

        } catch (IOException | ParseException e) {
            return new AsyncTaskResult<>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ArrayList<AutoTestItem>> arrayListAsyncTaskResult) {
        super.onPostExecute(arrayListAsyncTaskResult);

        // A null error means doInBackground returned the item list, so onCompleted receives it;
        // otherwise onError receives the caught exception.
        if(arrayListAsyncTaskResult.getError() == null) {
            listener.onCompleted(arrayListAsyncTaskResult.getResult());
        } else {
            listener.onError(arrayListAsyncTaskResult.getError());
        }
    }

    public interface Listener {
        void onCompleted(ArrayList<AutoTestItem> result);
        void onError(Exception e);
    }

}

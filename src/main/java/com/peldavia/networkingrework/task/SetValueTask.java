/*
 * Sends one set command per ControllerSetRequest on a background thread and collects a
 * ControllerSetResult for each, in request order. Each result holds either the boolean returned by
 * requestSet or the exception caught. The list goes to the listener on the UI thread.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;

public class SetValueTask extends AsyncTask<ControllerSetRequest, Void, ArrayList<ControllerSetResult>> {

    private SetControllerValueListener listener;

    public SetValueTask(SetControllerValueListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<ControllerSetResult> doInBackground(ControllerSetRequest... params) {
        ArrayList<ControllerSetResult> results = new ArrayList<>(params.length);

        for (ControllerSetRequest request : params) {
            try {
                // Name and value go to requestSet as given, and its boolean is stored with the
                // request.
                boolean result = ControllerConnection.getInstance().requestSet(request.getName(), request.getValue());

                ControllerSetResult controllerSetResult = new ControllerSetResult(request, result);

                results.add(controllerSetResult);
            } catch (ParseException e) {
                e.printStackTrace();

                ControllerSetResult controllerSetResult = new ControllerSetResult(request, e);

                results.add(controllerSetResult);

            } catch (IOException e) {
                e.printStackTrace();

                ControllerSetResult controllerSetResult = new ControllerSetResult(request, e);

                results.add(controllerSetResult);

            }
        }

        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<ControllerSetResult> result) {
        super.onPostExecute(result);

        // With no listener set, the results list is dropped silently.
        if(listener != null) {
            listener.onFinished(result);
        }
    }

    public interface SetControllerValueListener {
        void onFinished(ArrayList<ControllerSetResult> result);
    }
}

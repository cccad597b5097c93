/*
 * Fetches min, max, default and decimal-count metadata for one or more controller fields on a
 * background thread. It returns one MinMaxResult per request, in request order. A failure in one
 * request is recorded in that request's result and does not stop the others. The whole list goes
 * to the listener on the UI thread.
 */
package com.peldavia.networkingrework.task;

import android.os.AsyncTask;

import com.peldavia.model.entities.MinMax;
import com.peldavia.model.entities.MinMaxRequest;
import com.peldavia.model.entities.MinMaxResult;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class GetMinMaxTask extends AsyncTask<MinMaxRequest, Void, ArrayList<MinMaxResult>> {

    private GetMinMaxTask.ReadMinMaxValueListener listener;

    public GetMinMaxTask(GetMinMaxTask.ReadMinMaxValueListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<MinMaxResult> doInBackground(MinMaxRequest... minMaxRequests) {

        ArrayList<MinMaxResult> results = new ArrayList<>(minMaxRequests.length);

        for(MinMaxRequest request : minMaxRequests) {
            MinMax minMax = null;

            try {

                String field = request.getField();

                Map<String, String> response = ControllerConnection.getInstance().requestMinMax(field);

                // The response map is keyed by the last dot-separated segment of the field name;
                // for "a.b.speed" the key is "speed".
                String[] paramSplit = field.split("\\.");
                String param = paramSplit[paramSplit.length - 1];

                // An empty or null response is not an error: the result carries the request with a
                // null MinMax.
                if (response != null && response.size() > 0) {

                    // The value is expected as "min,max,default,decimals"; for example
                    // "0,100,50,1" gives min 0.0, max 100.0, default 50.0 and 1 decimal. A missing
                    // key or fewer than four parts is caught below as an error result.
                    String[] minMaxSplit = response.get(param).split(",");

                    double min = Double.parseDouble(minMaxSplit[0]);
                    double max = Double.parseDouble(minMaxSplit[1]);
                    double defaultValue = Double.parseDouble(minMaxSplit[2]);
                    int decimals = Integer.parseInt(minMaxSplit[3]);

                    minMax = new MinMax(field, min, max, defaultValue, decimals);
                }

                MinMaxResult result = new MinMaxResult(request, minMax);
                results.add(result);

            } catch (ParseException | IOException | NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
                MinMaxResult result = new MinMaxResult(request, e);
                results.add(result);
            }
        }

        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<MinMaxResult> result) {
        super.onPostExecute(result);

        if(listener != null) {
            listener.onFinished(result);
        }
    }

    public interface ReadMinMaxValueListener {
        void onFinished(ArrayList<MinMaxResult> result);
    }
}

/*
 * Calls readF11 on the controller connection in an endless background loop, printing and then
 * ignoring I/O and parse errors, so the task never returns a result.
 */
package com.peldavia.pelletburner.task;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;

public class StressTestTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
        while (true) {
            try {
                ControllerConnection.getInstance().readF11();
            } catch (ParseException | IOException e) {
                e.printStackTrace();
            }
        }
    }
}

package com.peldavia.networkingrework.core;

import android.os.Handler;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;

import java.util.HashMap;

/**
 * Implementation of LocalDataRunnable, will periodically dispatch the front and operation data
 * held in the local ControllerDataModel.
 */
public class LocalDataRunnable extends DataRunnable {
    private static final String TAG = LocalDataRunnable.class.getSimpleName();

    /**
     * 0 equals STATE_STOPPED, so the runnable does not fetch until DataRunner.start() sets it to
     * running.
     */
    protected int running = 0;
    protected HashMap<String, String> results;
    /**
     * Delay in milliseconds between runs, used both after a normal run and while waiting for a
     * controller.
     */
    int SLEEP_TIME = 2000;

    public LocalDataRunnable(Handler handler)
    {
        super(handler);
    }

    @Override
    public int getState() {
        return this.running;
    }

    @Override
    public void setState(int state) {
        this.running = state;
    }

    //TODO: create start and stop methods instead of setState
    @Override
    public void run()
    {
        if (Constants.loggingEnabled)
            Log.d(TAG, "NBE Local Data Runner start of run()");

        // Both paused and stopped skip the fetch. No paused message is sent from here.
        if (running == STATE_RUNNING)
        {
            if (Constants.loggingEnabled)
                Log.d(TAG, "NBE Local Data Runner Running");

            // With no controller, the state is marked disconnected and the run retries after
            // SLEEP_TIME without sending any data.
            if(ControllerConnection.getInstance().getController() == null){
                Log.e(TAG, "Setting disconnected from Local Data Runner");
                ControllerConnection.getInstance().setState(State.DISCONNECTED);
                handler.postDelayed(this, SLEEP_TIME);
                return;
            }

            //We are in the thread polling on a regular basis, start the health watcher while still connected.
            if (ControllerConnection.getInstance().getState() == State.CONNECTED)
                ControllerConnection.getInstance().startHealthWatcher();

            //F11
            results = new HashMap<>(ControllerDataModel.getInstance().getFrontData());
            // This dispatch runs the listener synchronously, so front data is delivered before the
            // operation data is read.
            dispatchFront(results);

            //Operation and Advanced
            results = new HashMap<>(ControllerDataModel.getInstance().getOperationData());
            if (Constants.loggingEnabled)
                Log.d(TAG, "NBE Local Data Runner Results for operation and advanced: " + GsonHelper.getInstance().toJson(results));
            dispatchOperation(results);
        }

        //Keep enqueuing whatever the state, so a paused or stopped runner can be started again.
        handler.postDelayed(this, SLEEP_TIME);
    }
}

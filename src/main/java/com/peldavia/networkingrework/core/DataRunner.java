package com.peldavia.networkingrework.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.peldavia.model.entities.Events;
import com.peldavia.pelletburner.datamodel.MenuField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** 
 * Static implementation of DataRunnable.
 * Call with any of the provided Callbacks = (setup, operation, events)
 * 
 * If a controller is paused it will return a special message.
 * To start the DataRunner call start() and then call stop() to end the DataRunner.
 * pause() can be used to pause the DataRunner without having to delete it, using resume() to resume if it has been paused.
 */
public class DataRunner implements IDataRunner
{
    private static final String TAG = DataRunner.class.getSimpleName();
    private static final String THREAD_TAG = "DataRunnerThread";

    /**
     * Both singletons are built when the class loads. Each starts its own HandlerThread and posts
     * its runnable straight away.
     */
    private static DataRunner localInstance = new DataRunner(TYPE_LOCAL);
    private static DataRunner controllernstance = new DataRunner(TYPE_CONTROLLER);

    private Handler handler;
    private HandlerThread handlerThread;
    private DataRunnable runnerRunnable;
    private DataRunnerListener listener;

    public static DataRunner getInstanceOfLocal()
    {
        return localInstance;
    }

    public static DataRunner getInstanceOfController()
    {
        return controllernstance;
    }

    private DataRunner(int type)
    {
        init(type);
    }

    /**
     * Will set up the handler thread and post the data runnable for the given type
     */
    public void init(int type)
    {
        Log.d(TAG, "NBE Data Runner Init, type: " + type);

        // The type is added to the thread name, for example "DataRunnerThread_800" for the
        // controller runner.
        handlerThread = new HandlerThread(THREAD_TAG + "_" + type);
        handlerThread.start();

        // This handler lives on the background thread, so every listener callback runs there and
        // not on the UI thread.
        handler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // With no listener set, every message is dropped without effect.
                if(listener != null)
                {
                    switch(msg.what)
                    {
                        case MESSAGE_SUCCESS:
                            //Return fetched data to be displayed in activity
                            int type = msg.getData().getInt(KEY_TYPE);
                            if(type == DATA_TYPE_SETUP)
                            {
                                ArrayList<MenuField> data = msg.getData().getParcelableArrayList(KEY_DATA);
                                listener.onSetupDataFetched(type, data);
                            }
                            if(type == DATA_TYPE_OPERATION)
                            {
                                // Unchecked cast. It holds only because dispatchOperation stores a
                                // HashMap<String, String> for this type.
                                HashMap<String,String> data = (HashMap<String, String>) msg.getData().getSerializable(KEY_DATA);
                                listener.onOperationDataFetched(type, data);
                            }
                            if(type == DATA_TYPE_F11)
                            {
                                HashMap<String,String> data = (HashMap<String, String>) msg.getData().getSerializable(KEY_DATA);
                                listener.onFrontDataFetched(type, data);
                            }
                            if(type == DATA_TYPE_PAUSED)
                            {
                                //Return fetched PAUSED DATA to be displayed in activity
                                listener.onIsPaused();
                            }
                            if(type == DATA_TYPE_EVENTS)
                            {
                                //Return fetched EVENTS DATA to be displayed in activity
                                HashSet<Events> data = (HashSet<Events>) msg.getData().getSerializable(KEY_DATA);
                                listener.onEventsDataFetched(type, data);
                            }
                            if(type == DATA_TYPE_INFO)
                            {
                                //Return fetched INFO DATA to be displayed in activity
                                List<Integer> data = msg.getData().getIntegerArrayList(KEY_DATA);
                                listener.onInfoDataFetched(type, data);
                            }
                            break;

                        case MESSAGE_ERROR:
                            listener.onError(MESSAGE_ERROR);
                            break;

                        case MESSAGE_ERROR_FETCHING_MENU_IO:
                            //Just notifying the Activity. No need to check for cirtical error.
                            listener.onError(MESSAGE_ERROR_FETCHING_MENU_IO);
                            break;
                    }
                }
            }
        };
        // Only these two types create a runnable. Any other value leaves runnerRunnable null.
        switch(type){
            case TYPE_CONTROLLER:
                runnerRunnable = new ControllerDataRunnable(handler);
                break;

            case TYPE_LOCAL:
                runnerRunnable = new LocalDataRunnable(handler);
                break;
        }

        // The runnable is posted before start() is called. LocalDataRunnable begins at
        // STATE_STOPPED and keeps re-posting itself without fetching until it is started.
        handler.post(runnerRunnable);
    }

    public void setListener(DataRunnerListener listener)
    {
        // Passing null here makes the handler drop all later messages.
        this.listener = listener;
    }

    /**
     * Starts fetching controller data; init() must have been called first
     */
    public void start()
    {
        if(runnerRunnable == null)
            throw new RuntimeException("Must call init()");

        // This branch only logs. The unconditional setState below sets the same state whatever the
        // current one is.
        if(runnerRunnable.getState() == STATE_STOPPED)//Has not been started, start it
        {
            runnerRunnable.setState(STATE_RUNNING);
            Log.d(TAG, "NBE Data Runner Started: " + runnerRunnable.getClass().getSimpleName());
        }
        //Protect against someone calling stop then start right away.
        runnerRunnable.setState(STATE_RUNNING);
    }

    /**
     * Will end fetching controller data until start() is called
     */
    public void stop()
    {
        // Only the state changes here. The thread keeps running, and the runnable keeps being
        // posted but skips its fetch.
        if(runnerRunnable.getState() != STATE_STOPPED)
        {
            runnerRunnable.setState(STATE_STOPPED);
            Log.d(TAG, "NBE Data Runner Stopped: " + runnerRunnable.getClass().getSimpleName());
        }
    }

    /**
     * Will resume after pause() has been called
     */
    public void resume()
    {
        // Also starts a stopped runner, not only a paused one, since any state other than RUNNING
        // qualifies.
        if(runnerRunnable != null && runnerRunnable.getState() != STATE_RUNNING)
            start();
    }

    /**
     * Will pause the DataRunner without having to kill the HandlerThread
     */
    public void pause()
    {
        // Only a running runner can be paused. Calling this while stopped leaves it stopped.
        if(runnerRunnable.getState() == STATE_RUNNING)
        {
            runnerRunnable.setState(STATE_PAUSED);
            Log.d(TAG, "NBE Data Runner Paused: " + runnerRunnable.getClass().getSimpleName());
        }
    }

    /**************************************************************************************************
     *  INTERFACE
     **************************************************************************************************/
    public interface DataRunnerListener{
        /**
         * Called whenever error is encountered
         * @param error
         */
        public void onError(int error);

        /**
         * Called whenever paused
         */
        public void onIsPaused();

        /**
         * Called whenever the Setup is fetched
         * @param data
         */
        public void onSetupDataFetched(int dataType, ArrayList<MenuField> data);

        /**
         * Called whenever the Operation is fetched
         * @param data
         */
        public void onOperationDataFetched(int dataType, HashMap<String, String> data);

        /**
         * Called whenever the F11 is fetched
         * @param data
         */
        public void onFrontDataFetched(int dataType, HashMap<String, String> data);

        /**
         * Called whenever the Events are fetched
         * @param data
         */
        public void onEventsDataFetched(int dataType, HashSet<Events> data);

        /**
         * Called whenever the Info is fetched
         * @param data
         */
        public void onInfoDataFetched(int dataType, List<Integer> data);
    }
}

package com.peldavia.networkingrework.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldavia.common.utils.GsonHelper;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.Map;

/**
 * Simple Main Data Handler. This class will spawn a Runnable that will request information from the controller. This
 * can be used anything as long as it isn't blocking the UI thread.
 */
public class DataHandler extends Handler
{
    private DataHandlerEventListener mListener;

    //Delay between requests
    public static int UPDATE_DELAY = 5000;

    /**
     * The listener may be null. handleMessage checks for null before every call, and all callbacks
     * run on the thread of the given looper.
     */
    public DataHandler(Looper looper, DataHandlerEventListener listener)
    {
        super(looper);
        mListener = listener;
    }

    /**
     * Interface for passing data up out of The handler. DO NOT MAKE RUNNABLE INNER CLASSES OF YOUR ACTIVITIES.
     * we do not communicate with threads outside the threads we created.
     */
    public interface DataHandlerEventListener
    {
        /**
         * What happens when we lose the connection to the controller? Called once the error limit is reached.
         */
        public void onLostConnection();
        /***
         * Handle the data after its been JSON serialized. This is where we'll load our View Models and broadcast to our
         * AndroidViews.
         * @param data The Full JSON payload.
         */
        public void onUpdate(String data);
    }


    @Override
    public void handleMessage(Message msg)
    {
        // An update carries the whole reply as one JSON string, stored under ARG_MAIN in the
        // message bundle.
        if (msg.what == DataHandlerRunnable.MSG_UPDATE)
        {
            String jsonData = msg.getData().getString(DataHandlerRunnable.ARG_MAIN);
            //App is being stopped, but this came in before our event could kill it.
            if (mListener!=null)
                mListener.onUpdate(jsonData);

        }
        // msg.what holds a single value, so at most one of these two branches runs.
        if (msg.what == DataHandlerRunnable.MSG_LOST_CONNECTION)
        {
            if (mListener!=null)
                mListener.onLostConnection();
        }
    }

    /**
     * The runnable is an inner class bound to this handler. Its sendMessage and postDelayed calls
     * go to this handler's looper.
     */
    public DataHandlerRunnable buildDataRunner()
    {
        return new DataHandlerRunnable();
    }

    /**
     * This is the main implementation of the data handler. We arent trying to build a generic handler here, we are
     * trying to get that sweet, sweet data.
     */
    public class DataHandlerRunnable implements Runnable
    {
        //The number of error we have encountered while reading data
        private int errorCount = 0;

        //This is a differernt thing than trying and failing to connect. We are talking about getting an exception
        //10 times in a row when requesting data.
        private final int ERROR_LIMIT = 10;
        private static final int MSG_UPDATE = 1;
        //Sent once the error limit has been reached.
        private static final int MSG_LOST_CONNECTION = -1;

        private static final String ARG_MAIN = "main";

        public DataHandlerRunnable()
        {

        }

        @Override
        public void run()
        {
            try
            {
                //todo: Switch this to front and observe if messups happen.
                Map<String, String> response = ControllerConnection.getInstance().requestOperation("*");
                // The map is turned into one JSON string so it fits in the bundle as a plain
                // String.
                String json = GsonHelper.getInstance().toJson(response);

                Bundle jsonBundle = new Bundle();
                jsonBundle.putString(ARG_MAIN, json);

                //Bundle for the handler's thread.
                Message m = Message.obtain();
                m.what = MSG_UPDATE;
                m.setData(jsonBundle);

                //send msg
                sendMessage(m);
                // The count is reset only after a successful send, so ERROR_LIMIT counts
                // consecutive failures, not total ones.
                errorCount = 0;
            }
            catch (IOException e)
            {
                //don't crash the thread over and over.
                e.printStackTrace();
                errorCount++;
            }
            catch (ParseException pe)
            {
                //same as above but we determined the data from the controller is broken, that doesn't always mean that its
                //disconnected, but it could be.
                pe.printStackTrace();
                errorCount++;
            }

            // Once ten failures in a row are reached, the runnable stops re-posting itself.
            // Polling only resumes if something posts it again. With errorCount still at 10, one
            // more failure ends polling at once.
            if (errorCount < ERROR_LIMIT)
            {
                //keep trying at the sample rate.
                //Re-post ourselves so we keep going.
                postDelayed(this, UPDATE_DELAY);
            }
            else
            {
                //we have reached the error limit, tell the UI we might be disconnected.
                Message m = Message.obtain();
                m.what = MSG_LOST_CONNECTION;
                sendMessage(m);
            }
        }
    }
}

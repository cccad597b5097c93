package com.peldavia.pelletburner.controllers;

import android.os.AsyncTask;

import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;

public class RemoteSensorController implements IRemoteSensorController{
	private static final String TAG = RemoteSensorController.class.getSimpleName();
	
    @Override
    public ArrayList<RemoteSensor> discoverSensors(){return null;}

    @Override
    public void addSensor(RemoteSensor sensor) {
    }

    @Override
    public void removeSensor(RemoteSensor sensor) throws IOException, ParseException {
        // This only flags the sensor object; nothing is sent to the controller.
        sensor.setIsDead(1);
    }

    /**
     * Reads the values using the ControllerConnection object, and converts the values to a ArrayList of sensors.
     * @return A ArrayList containing all the sensors.
     * @throws IOException
     * @throws ParseException
     * @throws NumberFormatException
     * @throws ArrayIndexOutOfBoundsException
     */
    @Override
    public ArrayList<RemoteSensor> readValues() throws IOException, ParseException, NumberFormatException, ArrayIndexOutOfBoundsException {
        // The list is copied so callers can change their own list without touching the one from
        // the connection. A null result throws NullPointerException in the copy.
        ArrayList<RemoteSensor> returnlist = ControllerConnection.getInstance().remoteSensorRequest();
        return new ArrayList<RemoteSensor>(returnlist);
    }

    /**
     * This always returns a new empty list.
     */
    public ArrayList<String> readMacAddresses(){
        ArrayList<String> returnList = new ArrayList<String>();
        return returnList;
    }

    @Override
    public int setName(RemoteSensor remoteSensor) throws IOException, ParseException {
        return -1; // error int
    }
    
    /**
     * AsyncTask to read remote sensor values from the controller.
     *
     */
    public static class ReadSensorValues extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<RemoteSensor>>> {
        private OnRemoteSensorListener listener;

        /**
         * Sets the listener.
         */
        public ReadSensorValues(OnRemoteSensorListener listener) {
            this.listener = listener;
        }


        /**
         * Starts the request in the background.
         */
        @Override
        protected AsyncTaskResult<ArrayList<RemoteSensor>> doInBackground(Void... params) {
            RemoteSensorController controller = new RemoteSensorController();
            ArrayList<RemoteSensor> returnList;
            // Only these four exception types are wrapped into the result; any other exception is
            // thrown on the background thread.
            try {
                returnList = controller.readValues();
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException | IOException | ParseException  e) {
                return new AsyncTaskResult<ArrayList<RemoteSensor>>(e);
            }
            return new AsyncTaskResult<ArrayList<RemoteSensor>>(returnList);
        }

        /**
         * Returns the result of the read to the listener.
         * @param result
         */
        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<RemoteSensor>> result) {
            super.onPostExecute(result);

            // On error the listener receives this empty list, so it cannot tell a failed read from
            // a read that found no sensors.
            ArrayList<RemoteSensor> remoteSensors = new ArrayList<>();

            if(result.getError() == null) {
                remoteSensors = result.getResult();
            } else {
                result.getError().printStackTrace();
            }

            if(listener != null) {
                listener.onRead(remoteSensors);
            }
        }

        /**
         * Interface for communicating reads to another class.
         *
         */
        public interface OnRemoteSensorListener {
            /**
             * Method using the array of remote sensors.
             * @param remoteSensors The array to use.
             */
            public void onRead(ArrayList<RemoteSensor> remoteSensors);
        }
    }

    /**
     * AsyncTask to write a remote sensor value to the controller.
     *
     */
    public static class WriteRemoteSensorValue extends AsyncTask<RemoteSensor, Void, Integer> {
        private OnRemoteSensorWriteListener listener;

        /**
         * Constructor, will not do anything except setting the listener.
         * @param listener Listener (to the class creating this) which implements the interface OnRemoteSensorWriteListener.
         */
        public WriteRemoteSensorValue(OnRemoteSensorWriteListener listener) {
            this.listener = listener;
        }


        /**
         * Performs no write and returns null.
         * @param params
         */
        @Override
        protected Integer doInBackground(RemoteSensor... params) {
            // The result is always null, so onPostExecute reports -1 to onWrite, and this task
            // never calls onError.
            return null;
        }

        /**
         * Returns the result of the write-operation to the listener.
         * @param result
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(listener != null) {
                listener.onWrite(result != null ? result : -1); // error int
            }
        }

        /**
         * Interface for communicating after writes to another class.
         *
         */
        public interface OnRemoteSensorWriteListener {
            /**
             * Receives the result of the write.
             * @param message The result code.
             */
            public void onWrite(int message);

            /**
             * Receives an exception thrown during the write.
             * @param exception
             */
            public void onError(Exception exception);
        }
    }
}

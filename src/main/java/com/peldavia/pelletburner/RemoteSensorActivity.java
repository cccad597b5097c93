/*
 * Lists remote sensors read through RemoteSensorController, lets the user open a detail dialog for
 * one or delete one, and keeps the list fresh in the background. init does a first read on the
 * calling thread, builds the adapter and starts the update loop; onPause stops the loop and
 * onResume starts it again. The loop runs SensorUpdateRunnable on a HandlerThread, which sends the
 * new list as a message to the same handler, and the handler moves it to the UI thread before
 * touching the adapter. Deletions run in DeleteTask, which replaces the adapter data with the list
 * read after the removal.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.adaptors.RemoteSensorListAdapter;
import com.peldavia.pelletburner.controllers.RemoteSensorController;

import java.io.IOException;
import java.util.ArrayList;

public class RemoteSensorActivity extends BaseActivity{
    private RemoteSensorController controller;
    private HandlerThread updateHandlerThread;
    private Handler updateHandler;
    private RemoteSensorListAdapter adapter;
    private ListView sensorList;
    private View rootView;
    /**
     * Milliseconds to wait before the first background read after startUpdating and between the
     * end of one run and the start of the next, so 5000 gives one read about every 5 seconds plus
     * the read time.
     */
    private int UPDATE_DELAY = 5000;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState.</b> <i>Note: Otherwise it is
     *                           null.</i>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected View getInflatedView() {
        // The inflated root is kept in rootView because every Snackbar in this class uses it as
        // its anchor.
        if(showTabletLayout()){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_remote_sensor, null, false);
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_remote_sensor, null, false);
        }
        return rootView;
    }

    private void init(){
        // Back button onclick handler

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Set button language strings:

        ((TextView)findViewById(R.id.txtBack)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));

        // The first read runs on the calling thread. If it throws, the list starts empty and is
        // filled by the first background update five seconds later, provided that read succeeds.
        controller = new RemoteSensorController();
        ArrayList<RemoteSensor> sensors = new ArrayList<>();
        try {
            sensors = controller.readValues();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        sensorList = findViewById(R.id.remote_sensor_list);
        adapter = new RemoteSensorListAdapter(this, R.layout.remote_sensor_list_item, sensors,
                new RemoteSensorListAdapter.RemoteSensorListener() {
                    // Deleting is handed to DeleteTask so the controller calls run off the UI
                    // thread; the item is looked up by position when the delete fires.
                    @Override public void onDelete(int position) {
                        new DeleteTask().execute(adapter.getItem(position));
                    }
                });
        sensorList.setAdapter(adapter);
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });

        // onResume calls startUpdating again, which replaces the thread started here.
        startUpdating();
    }

    /**
     * Shows a dialog with name and timeout fields plus the sensor's runtime, formatted by
     * Utils.secondsToDayString with the localized word for days, and its transmission count; a
     * null item only shows a generic Snackbar.
     */
    private void listItemClicked(int position){
        final RemoteSensor sensor = adapter.getItem(position);
        if(sensor == null){
            Snackbar.make(rootView, "An unknown error occurred.", Snackbar.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_remote_sensor_name_dialog_title"));

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_remote_sensor_edit, null, false);

        final TextView nameInput = (TextView)view.findViewById(R.id.dialog_remote_sensor_name);

        final TextView timeoutInput = (TextView)view.findViewById(R.id.dialog_remote_sensor_timeout);

        nameInput.setSelectAllOnFocus(true);
        nameInput.setHint("Name");
        timeoutInput.setHint("Timeout");

        TextView runTimeLabel = (TextView)view.findViewById(R.id.dialog_remote_sensor_running_time_label);
        TextView runTime = (TextView)view.findViewById(R.id.dialog_remote_sensor_running_time);
        TextView transmissionsLabel = (TextView)view.findViewById(R.id.dialog_remote_sensor_transmissions_label);
        TextView transmissions = (TextView)view.findViewById(R.id.dialog_remote_sensor_transmissions);

        runTimeLabel.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_remote_sensor_runtime_label"));
        transmissionsLabel.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_remote_sensor_transmissions_label"));

        String daysString = LanguageLoaderSingleton.getStringFromLanguage("lng_days");
        String runTimeString = Utils.secondsToDayString(sensor.getRuntime(), daysString);

        runTime.setText(runTimeString);

        String transmissionsString = String.valueOf(sensor.getTransmissionsSent());
        transmissions.setText(transmissionsString);

        builder.setView(view);

        String okString = LanguageLoaderSingleton.getStringFromLanguage("lng_ok");

        // OK button:
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String name = nameInput.getText().toString();
                try {
                    // After the controller call the whole list is read again and pushed to the
                    // adapter. Either exception leaves the list unchanged and shows the exception
                    // message.
                    controller.setName(sensor);
                    adapter.setmData(controller.readValues());
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }

            }
        });

        String cancelString = LanguageLoaderSingleton.getStringFromLanguage("lng_cancel");

        // Cancel button:
        builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Quitting any earlier HandlerThread first discards the update it had queued, so repeated
     * calls from init and onResume don't keep loops alive on old threads. The Handler is bound to
     * the new thread's Looper, so both the runnable and handleMessage run off the UI thread.
     */
    public void startUpdating() {
        if (updateHandlerThread != null) {
            updateHandlerThread.quit();
        }
        updateHandlerThread = new HandlerThread("HandlerThread");
        updateHandlerThread.start();

        updateHandler = new Handler(updateHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1 equals SensorUpdateRunnable.MSG_UPDATE. The Bundle is applied inside
                // runOnUiThread because changing the adapter updates the ListView, which must
                // happen on the UI thread.
                if(msg.what == 1){
                    final Bundle bundle = msg.getData();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<RemoteSensor> sensors = bundle.getParcelableArrayList(SensorUpdateRunnable.ARG_SENSORS);
                            adapter.setmData(sensors);
                        }
                    });
                }
            }
        };

        // The first read waits one full delay; after that the runnable reschedules itself.
        updateHandler.postDelayed(new SensorUpdateRunnable(), UPDATE_DELAY);
    }

    /**
     * Quitting the looper drops pending posts, and clearing updateHandler makes a run already in
     * progress skip both its sendMessage and its reschedule. Expects startUpdating to have run
     * first.
     */
    public void stopUpdating() {
        updateHandlerThread.quit();
        updateHandler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startUpdating();
    }

    /**
     * One instance is reused for every reschedule, so errorCount carries across runs and counts
     * consecutive failures; each startUpdating creates a fresh instance that starts at 0. Example:
     * nine failed reads followed by a success reset the count to 0, while ten failed reads in a
     * row reach ERROR_LIMIT, stop the loop and disable the adapter until the next onResume.
     */
    private class SensorUpdateRunnable implements Runnable {
        private static final int MSG_UPDATE = 1;
        private static final String ARG_SENSORS = "sensors";
        private int errorCount = 0;
        private final int ERROR_LIMIT = 10;

        @Override
        public void run() {
            try {
                // Runs on the HandlerThread. The list is sent as a message rather than set
                // directly, so handleMessage can move the adapter update to the UI thread.
                ArrayList<RemoteSensor> sensors = controller.readValues();

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(ARG_SENSORS, sensors);

                Message msg = Message.obtain();
                msg.what = MSG_UPDATE;
                msg.setData(bundle);

                if(updateHandler != null) {
                    updateHandler.sendMessage(msg);
                }

                errorCount = 0;
            } catch (IOException e) {
                e.printStackTrace();
                errorCount++;
            } catch (ParseException e) {
                e.printStackTrace();
                errorCount++;
            }

            // Below the limit the adapter is re-enabled on every run, even right after a failure,
            // and the next run is queued UPDATE_DELAY ms later.
            if(errorCount < ERROR_LIMIT) {
                if (adapter != null) {
                    adapter.setEnabled();
                }

                if(updateHandler != null) {
                    updateHandler.postDelayed(SensorUpdateRunnable.this, UPDATE_DELAY);
                }
            } else {
                stopUpdating();
                if (adapter != null) {
                    adapter.setDisabled();
                }
            }
        }
    }

    class DeleteTask extends AsyncTask<RemoteSensor, Void, ArrayList<RemoteSensor>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<RemoteSensor> doInBackground(RemoteSensor... params) {
            // Uses its own controller instance rather than the activity's field. On success it
            // returns the list read after the removal; if either call throws it returns null, and
            // onPostExecute passes that to the adapter.
            RemoteSensorController controller = new RemoteSensorController();

            try {
                controller.removeSensor(params[0]);
                return controller.readValues();
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(rootView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            } catch (ParseException e) {
                e.printStackTrace();
                Snackbar.make(rootView, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<RemoteSensor> sensors) {
            super.onPostExecute(sensors);

            adapter.setmData(sensors);
        }
    }
}

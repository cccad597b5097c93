/*
 * Lets the user read and then set the controller's clock through two chained background tasks.
 * GetTimeTask asks the controller for its "time" operation and stores the result in the shared
 * controller clock, showing a progress dialog meanwhile. When that succeeds, it opens a date and
 * time picker prefilled from the clock; pressing OK starts the nested setTimeTask with the picked
 * values, and a failed read shows an error dialog instead. Cancelling the outer task also cancels
 * a running setTimeTask, and a successful write clears the locally cached graph timestamps.
 */
package com.peldavia.pelletburner.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.R;

import java.io.IOException;
import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Class for asynchronous fetching of the controller time.
 */
public class GetTimeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has finished.
     */
    boolean success;
    Context context;

    /**
     * The context must support dialogs and views, since both dialogs and the popup layout are
     * built from it on the main thread.
     */
    public GetTimeTask(Context context) {
        this.context = context;
    }


    @Override
    protected Void doInBackground(Void... params) {

        // Both the request and the clock update sit in one try, so a parse or I/O failure in
        // either leaves success false and leads to the error dialog.
        try {
            String time = ControllerConnection.getInstance().requestOperation("time").get("time");
            ControllerConnection.getInstance().getControllerClock().setTime(time);
            success = true;
        } catch (ParseException e) {
            Logs.getInstance().createLog(e.toString());
            success = false;
        } catch (IOException e2) {
            Logs.getInstance().createLog(e2.toString());
            success = false;
        }
        return null;
    }

    ProgressDialog diag;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before the request starts and dismissed in onPostExecute or onCancelled, whichever
        // ends the task.
        diag = new ProgressDialog(context);
        diag.show();

    }

    /**
     * Set only once the user confirms the picker, so onCancelled checks it for null before
     * cancelling.
     */
    setTimeTask setTime;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        diag.dismiss();
        if (success) {


            // Read from the shared controller clock that doInBackground just updated, not from the
            // device time.
            DateTime date = ControllerConnection.getInstance().getControllerClock().getTime();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.set_controller_time_popup_view, null);


            final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
            final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
            int minute = date.getMinuteOfHour();
            timePicker.setCurrentHour(date.getHourOfDay());
            timePicker.setCurrentMinute(date.getMinuteOfHour());
            // Joda months run 1 to 12 and DatePicker months run 0 to 11, so March (3) becomes 2
            // here; the OK handler adds 1 back.
            datePicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
            timePicker.setIs24HourView(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);


            // The handler reads the pickers only when pressed, so whatever the user changed is
            // sent, not the prefilled values.
            builder.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("clock_year", String.valueOf(datePicker.getYear()));
                    map.put("clock_month", String.valueOf(datePicker.getMonth() + 1));
                    map.put("clock_date", String.valueOf(datePicker.getDayOfMonth()));
                    map.put("clock_hour", String.valueOf(timePicker.getCurrentHour()));

                    map.put("clock_minute", String.valueOf(timePicker.getCurrentMinute()));
                    // Seconds are always sent as zero because the picker has no seconds field.
                    map.put("clock_second", "0");
                    // A new setTimeTask is made on each press because an AsyncTask instance can be
                    // executed only once.
                    setTime = new setTimeTask();
                    setTime.execute(map);
                }
            });

            // A null listener makes Cancel just close the dialog without writing anything to the
            // controller.
            builder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);

            AlertDialog dialogInterface = builder.create();
            builder.show();
        } else {
            // Reached when the read failed, so no picker is shown and the user only gets the error
            // message.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_time_set_error"));
            builder.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
            builder.show();
        }
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Dismisses the progress dialog here because onPostExecute does not run for a cancelled
        // task.
        diag.dismiss();
        if (setTime != null)
            setTime.cancel(true);
    }

    public void clockUpdated() {

    }

    /**
     * Inner class for Async task that sets time in controller.
     */
    public class setTimeTask extends AsyncTask<HashMap<String, String>, Void, Void> {
        /**
         * Separate from the outer task's flag; it records only whether the write reached the
         * controller.
         */
        boolean success;

        @Override
        protected Void doInBackground(HashMap<String, String>... params) {
            try {
                // The map from the OK handler is passed through unchanged; its keys are the
                // clock_* names built there.
                ControllerConnection.getInstance().getControllerClock().setTimeInController(params[0]);
                success = true;
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
                success = false;
            } catch (ParseException e2) {
                Logs.getInstance().createLog(e2.toString());
                success = false;
            }
            return null;
        }

        ProgressDialog diag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(context);
            diag.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();
            // After a successful write, all cached timestamps are deleted so that GraphCache
            // reloads graph data from the controller under the new clock.
            if (!success)
                Toast.makeText(context, LanguageLoaderSingleton.getStringFromLanguage("lng_error_setting_time"), Toast.LENGTH_SHORT).show();
            else
                TimeStampORM.deleteAllEntries(context);

        }

        /**
         * Cancelling only closes the progress dialog; no toast and no cache clearing happen.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
        }
    }
}

/*
 * Shows a weekly on/off timing grid, reads its contents from a controller and writes edits back.
 * On create it takes the key prefix from the intent extras, wires up the buttons and labels, and
 * starts one UpdateTimeDataTask that reads udpPrefix + "*". While the activity is resumed, a
 * Handler repeats that read every 2 seconds after a first delay of 5 seconds. Each change reported
 * by the view starts a PostControllerUpdateTask, which turns all days into one string and sends it
 * under udpPrefix + "allweek". Both tasks share the isWriting flag and the view's touched state,
 * so polled data is not put onto the grid while the user is editing or a write is running.
 */
package com.peldavia.pelletburner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.timingview.OnTimingChangedListener;
import com.peldavia.timingview.TimeData;
import com.peldavia.timingview.TimeSelectionView;

import java.io.IOException;
import java.util.Map;

public class TimeManagementActivityRework extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose string value, when present, replaces the default key prefix.
     */
    public static final String ARG_UDP_PREFIX = "udp_prefix";
    private static final String TAG = TimeManagementActivityRework.class.getSimpleName();

    /**
     * Prefix for controller keys: reads use prefix + "*" and writes use prefix + "allweek", so
     * "cleaning." gives "cleaning.*" and "cleaning.allweek".
     */
    private String udpPrefix = "cleaning.";

    private RelativeLayout back;
    private ImageView iAllOn;
    private TextView tAllOn;
    private ImageView iAllOff;
    private TextView tAllOff;
    private TextView tBack;

    private ProgressBar progressBar;
    private TimeSelectionView timeSelectionView;
    private Handler handler;

    /**
     * Set when a write's background work starts and cleared in its onPostExecute; the poll and the
     * read task's onPostExecute both check it before applying read data.
     */
    private boolean isWriting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both checks are needed: getExtras can be null, and a missing string would otherwise
        // replace the default prefix with null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(ARG_UDP_PREFIX) != null) {
            udpPrefix = getIntent().getExtras().getString(ARG_UDP_PREFIX);
        }

        tBack = (TextView) findViewById(R.id.txtBack);

        tBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));

        //init buttons
        iAllOn = (ImageView) findViewById(R.id.all_on);
        iAllOn.setOnClickListener(this);
        tAllOn = (TextView) findViewById(R.id.txtAllon);

        tAllOn.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_all_on"));


        iAllOff = (ImageView) findViewById(R.id.all_off);
        iAllOff.setOnClickListener(this);
        // The all-off button and its label start hidden, and this class never shows them again,
        // though onClick still handles the button.
        iAllOff.setVisibility(View.GONE);

        tAllOff = (TextView) findViewById(R.id.txtAllOff);
        tAllOff.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_all_off"));
        tAllOff.setVisibility(View.GONE);

        // init progressbar
        progressBar = (ProgressBar) findViewById(R.id.cleaning_progress);

        //init view
        timeSelectionView = (TimeSelectionView) findViewById(R.id.cleaning_time_selection);

        // Seven row labels, one for each index 0..6 of the TimeData array that the read task
        // fills.
        String[] yAxisLabels = {
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_1"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_2"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_3"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_4"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_5"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_6"),
                LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_7")};
        timeSelectionView.setyAxisLabels(yAxisLabels);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        timeSelectionView.setTablet(isTablet);


        timeSelectionView.setOnTimingChangedListener(new OnTimingChangedListener(){

            @Override
            public void onTimingChanged(TimeData[] data) {
                // Every change starts its own write task, so several quick changes send several
                // full-week writes.
                PostControllerUpdateTask task = new PostControllerUpdateTask();
                task.execute(data);
            }

            @Override
            public void onTimeBlockOffDisallowed(){
                // Raised by the view when an all-off change is refused; the user only sees a long
                // toast.
                Toast.makeText(TimeManagementActivityRework.this, LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_CLEANING_TIMER_ALL_OFF_WARNING"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNoDataReceived(){
                Toast.makeText(TimeManagementActivityRework.this, LanguageLoaderSingleton
                                .getStringFromLanguage("LNG_SETUP_CLEANING_TIMER_NO_DATA"),
                        Toast.LENGTH_SHORT).show();
                // With no data to show, the screen closes right after a short toast.
                finish();

            }
        });


        // get data from controller
        UpdateTimeDataTask updTask = new UpdateTimeDataTask();
        // Initial read; its onPostExecute hides the progress bar even if the result is then
        // discarded.
        updTask.execute(udpPrefix + "*");

        // Track screen
        App.getApp().trackScreenView("Compressor Cleaning Timer");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears every pending poll so no reads start while the screen is paused.
        stopUpdating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the first polled read follows the initial read by about
        // 5 seconds.
        startUpdating();
    }

    private void startUpdating() {
        // A fresh Handler on each resume, created on the main thread, so the runnable and the
        // tasks it starts run from the UI thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The read is skipped while the grid is touched or a write is running, but the
                // runnable still reschedules itself, so polling resumes afterwards.
                if (!timeSelectionView.isTouched() && !isWriting) {
                    new UpdateTimeDataTask().execute(udpPrefix + "*");
                }
                // stopUpdating sets handler to null, so a run that sees null does not schedule
                // itself again.
                if (handler != null) {
                    handler.postDelayed(this, 2000);
                }
            }
        }, 5000);
    }

    private void stopUpdating() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    protected View getInflatedView() {
        // Uses the tablet layout when showTabletLayout is true; it is inflated without a parent.
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                showTabletLayout() ? R.layout.tablet_cleaning_timing :
                        R.layout.cleaning_timing, null, false);
    }

    public void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Compares view ids so one listener serves both buttons; the two checks are independent.
        if (v.getId() == iAllOn.getId()) {
            timeSelectionView.setAllOn();
        }
        if (v.getId() == iAllOff.getId()) {
            timeSelectionView.setAllOff();
        }
    }

    /**
     * @param dayName the monday, ..., sunday key.
     * @return the position, 0 is mon, 6 is sun.
     */
    private int getDayIndex(String dayName) {
        // Keys must match exactly in lower case; any other key returns -1, and the read task skips
        // it.
        switch (dayName) {
            case "monday":
                return 0;
            case "tuesday":
                return 1;
            case "wednesday":
                return 2;
            case "thursday":
                return 3;
            case "friday":
                return 4;
            case "saturday":
                return 5;
            case "sunday":
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Reads day strings from the controller and turns each one into a TimeData holding 24 integer
     * slots.
     */
    private class UpdateTimeDataTask extends AsyncTask<String, Void, TimeData[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected TimeData[] doInBackground(String... params) {

            // Indexed 0..6 by getDayIndex; a day missing from the reply, or left out after a
            // failed read, stays null.
            TimeData[] responses = new TimeData[7];

            for (String request : params) {

                try {
                    // The wildcard key is passed as given; the returned map's keys are compared
                    // against the day names.
                    Map<String, String> result = ControllerConnection.getInstance().requestRead(request);

                    for (Map.Entry<String, String> entry : result.entrySet()) {

                        int dayIndex = getDayIndex(entry.getKey());
                        if(dayIndex == -1){
                            continue;
                        }
                        //set timer values for this day
                        int [] times = new int [24];
                        String value = entry.getValue();
                        // Each character is parsed as one digit, so "0110..." gives times[0]=0,
                        // times[1]=1, times[2]=1. The value must contain only digits and be at
                        // most 24 long; a shorter value leaves the remaining slots at 0.
                        for(int i=0;i<entry.getValue().length();i++){
                            int bit =Integer.parseInt(String.valueOf(value.charAt(i)));
                            times[i]=bit;
                        }
                        TimeData timeResponse = new TimeData(entry.getKey(), times);
                        responses[dayIndex] = timeResponse;
                    }

                } catch (ParseException e) {
                    // A failed read is only logged; the days already filled are still returned.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return responses;
        }

        @Override
        protected void onPostExecute(TimeData[] responses) {
            super.onPostExecute(responses);
            progressBar.setVisibility(View.GONE);
            // A read that finishes after the user started touching, or while a write is running,
            // is dropped so it does not replace the newer local grid.
            if (timeSelectionView.isTouched() || isWriting) {
                return;
            }
            // The array may contain null entries for days that were not read.
            timeSelectionView.setData(responses);
            timeSelectionView.invalidate();
        }
    }

    private class PostControllerUpdateTask extends AsyncTask<TimeData[], Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Touch stays disabled until onPostExecute, so the user cannot edit while this week
            // string is being sent.
            timeSelectionView.setCanTouch(false);
        }

        @Override
        protected Boolean doInBackground(TimeData[]... params) {

            StringBuilder sb = new StringBuilder();
            boolean result = false;
            isWriting = true;

            TimeData[] data = params[0];
            // Each day's values are joined as digits, with commas between days, e.g. days [1,0,1]
            // and [0,0,1] give "101,001"; seven days of 24 values give 7*24 digits plus 6 commas,
            // 174 characters.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].getValues().length; j++) {
                    int[] values = data[i].getValues();
                    sb.append(values[j]);
                }
                if (i < data.length - 1) sb.append(",");
            }

            try {
                String valueString = sb.toString();
                // The whole week goes out as one set request; if an exception is thrown, result
                // stays false.
                result = ControllerConnection.getInstance().requestSet(udpPrefix + "allweek", valueString);
                Log.d(TAG, result + " for request " + udpPrefix + "allweek with value string: " + valueString);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whether the write succeeded or not, so polling and touch always resume.
            isWriting = false;
            progressBar.setVisibility(View.GONE);
            timeSelectionView.setCanTouch(true);
        }
    }
}

/*
 * Puts the controller into manual mode and lets the user switch each output on or off by hand.
 * onCreate builds a warning dialog, shown in onStart, and starts fetchOutputData, which loads the
 * outputs into the shared outputs field and inflates one row per output. Confirming the dialog
 * asks fetcher to activate manual mode; on success it starts two self-repeating 5-second loops
 * (keepalive and TimeOutChecker) and a 30-minute on-screen countdown. Tapping a row flips it at
 * once and starts saveOutputStatus, which flips it back if the save is cancelled. onStop sends the
 * deactivation in the background and stops the loops, the countdown and any pending activation,
 * while TimeOutChecker closes the screen once the controller stops reporting manual mode.
 */
package com.peldavia.pelletburner;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Output;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.utils.CancelableProgressdiag;

import java.io.IOException;

public class ManuelActivity extends ParentLockBase{

    TextView txtHelp, txtBack, header, timeoutText;
    LinearLayout main_container, sub_container;
    /**
     * Both are set when the outputs arrive; manualRows[i] is the row built for outputs[i].
     */
    int numberOfOutputs;
    Output[] outputs;
    View[] manualRows;
    /**
     * Holds the activation task so onStop can cancel it; stays null until the user confirms the
     * warning.
     */
    AsyncTask<Void, Void, Void> fetchOutputs;
    /**
     * Each runnable re-posts itself on its handler; they are removed in onStop or by a failing
     * TimeOutChecker, and the handlers stay null until activation succeeds, which is why every
     * removal is null-checked.
     */
    Runnable timeoutRunnable, keepaliveRunable;
    Handler timeoutHandler, keepaliveHandler;
    CustomAlertDialogBuilder alert;
    ManualUDPManager fetcher;
    /**
     * Null unless activation succeeded; onStop stops it through its shouldStop flag.
     */
    TimeoutTimer timeoutCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getApp().trackScreenView("Settings - Manual");

        // One fetcher serves the output fetch, activation, saving and deactivation.
        fetcher = new ManualUDPManager(this);
        sub_container = (LinearLayout)v.findViewById(R.id.container);
        header = (TextView)v.findViewById(R.id.txtHeaderTop);
        txtBack = (TextView)v.findViewById(R.id.txtBack);
        txtHelp = (TextView)v.findViewById(R.id.txtHelp);
        // Looked up on the activity itself, not on v like the other header views.
        timeoutText = (TextView)findViewById(R.id.timeoutcounter);
        header.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_manual"));
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtHelp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));
        alert = new CustomAlertDialogBuilder(this);
        alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_manual_warning", true));
        alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // activateManuel runs in doInBackground; its result is kept in success so
                // onPostExecute can act on it on the main thread.
                fetchOutputs = new AsyncTask<Void, Void, Void>() {
                    boolean success;
                    @Override
                    protected Void doInBackground(Void... params) {
                        success = fetcher.activateManuel();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        // On failure only an error dialog is shown, and its OK closes the screen;
                        // no loops or countdown are started.
                        if(!success) {
                            new CustomAlertDialogBuilder(ManuelActivity.this)
                                    .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_error_setting_manual", true))
                                    .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            keepaliveHandler = new Handler();
                            keepaliveRunable = new Runnable() {
                                @Override
                                public void run() {
                                        new keepalive().execute();
                                        // Posted first with delay 0 and then every 5000 ms, so a
                                        // keepalive goes out at once and then every 5 s until the
                                        // callbacks are removed.
                                        keepaliveHandler.postDelayed(this, 5000);
                                }
                            };
                            keepaliveHandler.postDelayed(keepaliveRunable, 0);


                            timeoutHandler = new Handler();
                            timeoutRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // A new TimeOutChecker is made on each run because an
                                    // AsyncTask instance can be executed only once.
                                    new TimeOutChecker().execute();
                                    timeoutHandler.postDelayed(this, 5000);
                                    Logs.getInstance().createLog("Checking timeout");
                                }
                            };
                            timeoutHandler.postDelayed(timeoutRunnable, 0);

                            // 60*30 = 1800 seconds; TimeoutTimer multiplies by 1000, so this is a
                            // 30-minute countdown ticking once a second.
                            timeoutCounter = new TimeoutTimer(60*30);
                            timeoutCounter.start();
                        }

                        super.onPostExecute(aVoid);
                    }
                };
                // The dialog is dismissed while activation is still running; its result arrives
                // later in onPostExecute.
                fetchOutputs.execute();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the screen; onStop still sends the deactivation.
                dialog.dismiss();
                finish();
            }
        });



        // The output fetch starts right away, in parallel with the warning dialog shown in
        // onStart, so rows can appear before the user has confirmed.
        new fetchOutputData().execute();
    }

    @Override
    protected View getInflatedView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(showTabletLayout() ? R.layout.tablet_activity_mannuel : R.layout.activity_mannuel, null,false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The warning is shown on every start, including when the user comes back after onStop.
        alert.show();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Deactivation is sent on every stop, even when activation was never confirmed or failed.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                Logs.getInstance().createLog("stopping manuel");
                fetcher.deActivateManuel();
                return null;
            }
        }.execute();
        if (timeoutCounter != null){
            // Only a flag is set; the timer cancels itself at its next tick, up to one second
            // later.
            timeoutCounter.shouldStop = true;
        }
        if (keepaliveHandler != null) {
            keepaliveHandler.removeCallbacks(keepaliveRunable);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if (fetchOutputs != null){
            // Interrupts the activation task if it is still running; a finished task is left as it
            // is.
            fetchOutputs.cancel(true);
        }
    }

    public void backPressed(View v){
        animateView(v);
        onBackPressed();
    }

    public void showHelpBox(View v){
        animateView(v);
        Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a progress dialog, loads the outputs in the background and builds the row list on the
     * main thread.
     */
    public class fetchOutputData extends AsyncTask<Void, Void, Void> {

        CancelableProgressdiag diag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new CancelableProgressdiag(ManuelActivity.this);
            diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_fetching_outputs", true));
            diag.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // On either exception outputs keeps its old value, and cancel(true) sends control
                // to onCancelled instead of onPostExecute, which closes the screen.
                outputs = fetcher.getCurrentOutputStatus();
            }
            catch(ParseException e){
                Logs.getInstance().createLog(e.toString());
                cancel(true);
            }
            catch(IOException e){
                Logs.getInstance().createLog(e.toString());
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();

            // Reached when the fetch returned null without throwing.
            if (outputs == null) {
                Logs.getInstance().createLog(ManuelActivity.class.getSimpleName(), "outputs null");
                Toast.makeText(ManuelActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error_setting_manual"), Toast.LENGTH_SHORT).show();
                finish();
            }
            else{
                numberOfOutputs = outputs.length;
                manualRows = new View[numberOfOutputs];

                // Each pass inflates one manual_row for outputs[i], stores it at the same index
                // and appends it to the container.
                for (int i = 0 ; i < numberOfOutputs ; i++){
                    View row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.manual_row, null, false);
                    manualRows[i] = row;
                    assignDataToView(outputs[i], row);
                    sub_container.addView(row);
                }
                // The scroll area is only made visible once the rows exist.
                findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
            finish();
        }

        /**
         * Fills one row with the output's number, parameter and activated flag, colours it, and
         * wires a click that toggles and saves it.
         */
        protected void assignDataToView(final Output output, View row){

            final View row2 = row;
            TextView outputText = (TextView)row.findViewById(R.id.output);
            final TextView button = (TextView)row.findViewById(R.id.button);
            final LinearLayout llrow = (LinearLayout)row.findViewById(R.id.llrow);
            final CheckBox checkbox = (CheckBox)row.findViewById(R.id.checkbox);
            final Chronometer counterText = (Chronometer)row.findViewById(R.id.timer);

            outputText.setText(output.getOutputNumber());
            button.setText(output.getParameter());
            checkbox.setChecked(output.getActivated());

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is flipped before saving; for example, tapping an unchecked row
                    // gives newStatus true, a dark blue border, white text and a chronometer
                    // restarted from zero.
                    Boolean newStatus = !checkbox.isChecked();
                    if (newStatus){
                        llrow.setBackgroundResource(R.drawable.border_darkblue);
                        button.setTextColor(Color.WHITE);

                        //START CHRONO
                        counterText.setBase(SystemClock.elapsedRealtime());
                        // Setting the base to now makes the chronometer show time since the output
                        // was switched on; stopping it freezes the display.
                        counterText.start();

                    }
                    else {
                        llrow.setBackgroundResource(R.drawable.border_white);
                        button.setTextColor(Color.BLACK);

                        //STOP CHRONO
                        counterText.stop();

                    }

                    checkbox.setChecked(newStatus);
                    output.setActivated(newStatus);
                    // A new save task runs per tap, carrying the output with its new state; the
                    // row is passed so a failed save can flip it back.
                    new saveOutputStatus(row2).execute(output);
                }
            };
            row.setOnClickListener(listener);


            // Initial colours follow the activated flag: dark blue border and white text when on,
            // white border and black text when off; the chronometer is not started here.
            if (output.getActivated()){
                llrow.setBackgroundResource(R.drawable.border_darkblue);
                button.setTextColor(Color.WHITE);
            }
            else{
                llrow.setBackgroundResource(R.drawable.border_white);
                button.setTextColor(Color.BLACK);
            }
        }

        /**
         * Returns false only when the given output is currently off and the other of the _1/_2
         * references is on; for example, _1 off while _2 is on gives false, and any other
         * reference gives true.
         */
        public boolean checkAllowedSetting(Output output){
            if (output.getLanguageRef().equals("LNG_SETUP_VEJR_UDGANG_VENTIL_1")){
                if (!output.getActivated()){
                    for(Output o : outputs){
                        if (o.getActivated() && o.getLanguageRef().equals("LNG_SETUP_VEJR_UDGANG_VENTIL_2"))
                            return false;
                    }
                }
            }

            if (output.getLanguageRef().equals("LNG_SETUP_VEJR_UDGANG_VENTIL_2")){
                if (!output.getActivated()){
                    for(Output o : outputs){
                        if (o.getActivated() && o.getLanguageRef().equals("LNG_SETUP_VEJR_UDGANG_VENTIL_1"))
                            return false;
                    }
                }

            }
            return true;
        }
    }

    /**
     * Saves output changes in the background and, if the task is cancelled, restores the row and
     * the output's flag.
     */
    public class saveOutputStatus extends AsyncTask<Output, Void, Void> {
        CancelableProgressdiag diag;
        Output output;
        View row;

        public saveOutputStatus (View row){
            this.row = row;
        }

        @Override
        protected Void doInBackground(Output... params) {

            // Lowers the priority of the background thread running this save.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            output = params[0];
            try{
                // Either exception cancels the task, so onCancelled reverts the row instead of
                // leaving the flipped state.
                fetcher.setNewOutputStatus();
            }
            catch(ParseException e){
                Logs.getInstance().createLog(e.toString());
                cancel(true);
            }
            catch(IOException e){
                Logs.getInstance().createLog(e.toString());
                cancel(true);
            }
            return null;
        }

        // Saving failed: toggle the row back
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            final TextView button = (TextView)row.findViewById(R.id.button);
            final LinearLayout llrow = (LinearLayout)row.findViewById(R.id.llrow);
            final CheckBox checkbox = (CheckBox)row.findViewById(R.id.checkbox);

            // Reverting inverts the checkbox again and applies the matching colours, the same rule
            // used in assignDataToView.
            Boolean newStatus = !checkbox.isChecked();
            if(newStatus){
                llrow.setBackgroundResource(R.drawable.border_darkblue);
                button.setTextColor(Color.WHITE);
            }
            else{
                llrow.setBackgroundResource(R.drawable.border_white);
                button.setTextColor(Color.BLACK);
            }
            checkbox.setChecked(newStatus);
            // output is null if the task was cancelled before doInBackground stored it.
            if (output != null)
                output.setActivated(!output.getActivated());
            if (diag != null){
                diag.dismiss();
            }
        }

    }

    /**
     * Counts down from a duration given in seconds and writes the remaining minutes and seconds
     * into timeoutText once per second.
     */
    public class TimeoutTimer extends CountDownTimer {
        public boolean shouldStop = false;
        public boolean finished = false;
        public String stringPrefix;

        public TimeoutTimer(long startTime) {
            // startTime is in seconds and is converted to milliseconds, with a 1000 ms tick
            // interval.
            super(startTime * 1000, 1000);
            stringPrefix = LanguageLoaderSingleton.getStringFromLanguage("lng_manuel_countdown_text");
        }

        public void onTick(long millisUntilFinished) {
            if (!shouldStop) {
                // Example: 1,754,000 ms left gives minutes 1754000/60000 = 29 and seconds (1754000
                // % 60000)/1000 = 14, shown as " ( 29 : 14 )".
                long secondsLeft = ((millisUntilFinished % 60000) / 1000);
                long minutesLeft = (millisUntilFinished / 60000);

                String seconds = (secondsLeft < 10 ? "0" : "") + secondsLeft;
                String minutes = (minutesLeft < 10 ? "0" : "") + minutesLeft;

                String timetext = " ( " + minutes + " : " + seconds + " )";
                timeoutText.setText(stringPrefix + " " + timetext);
                Logs.getInstance().createLog("timetext in countdown: " + timetext);
            }
            else{
                // Once shouldStop is set, the next tick cancels the timer without updating the
                // text.
                cancel();
            }
        }

        public void onFinish() {
            // The last tick's text stays on screen after the countdown ends.
            finished = true;
        }
    }

    /**
     * Asks the controller whether manual mode is still on and closes the screen if it is not.
     */
    public class TimeOutChecker extends AsyncTask<Void, Void, Void>{
        boolean success;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only the value "1" counts as active; a null value, any other value or an
                // exception all set success to false.
                String response = ControllerConnection.getInstance().requestRead("manual.manual_mode").get("manual_mode");
                if (response == null) {
                    Logs.getInstance().createLog("Responde from manuel_mode was null");
                    success = false;
                } else {
                    success = response.equals("1");
                    Logs.getInstance().createLog("Responde from manuel_mode was " + response);
                }
            }
            catch(ParseException e){
                Logs.getInstance().createLog(e.toString());
                success = false;
            }
             catch(IOException e){
                 Logs.getInstance().createLog(e.toString());
                 success = false;
             }
             return null;
        }

            @Override
            protected void onPostExecute (Void aVoid){
                super.onPostExecute(aVoid);

                // On failure both loops are removed before closing; onStop then also sends the
                // deactivation and stops the countdown.
                if (!success) {
                    if (keepaliveHandler != null) {
                        keepaliveHandler.removeCallbacks(keepaliveRunable);
                    }
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                    }
                    finish();
                    Logs.getInstance().createLog("Timeout closing manuel");
                }
            }
    }

    /**
     * Sets manual.keep_alive to "1" on the controller; errors are only logged, so the loop keeps
     * running.
     */
    public class keepalive extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logs.getInstance().createLog("keeping alive");
                ControllerConnection.getInstance().requestSet("manual.keep_alive","1", "-");
                Logs.getInstance().createLog("keeping alive -- success");
            } catch (ParseException e) {
                Logs.getInstance().createLog("Error setting the keep alive " + e.toString());
            } catch (IOException e) {
                Logs.getInstance().createLog("Error setting the keep alive " + e.toString());
            }
            return null;
        }
    }
}

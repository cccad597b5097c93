/*
 * Shows pellet consumption charts in a four-page ViewPager and refreshes their data once a minute
 * while the activity is started. onStart starts a Timer whose task runs at once and then every 60
 * seconds. Each tick hops to the UI thread and, if App.isAppVisible() is true, launches a
 * getConsuptionData task. That task fetches eight series from ControllerConnection in the
 * background and stores them in the public static arrays. On success it sets the pager adapter the
 * first time and then calls every registered ConsumptionListener, while onStop cancels the timer
 * and any running task, and onResume and onPause acquire and release a full wake lock as a pair.
 */
package com.peldavia.pelletburner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerRequest;
import com.peldavia.networkingrework.core.ControllerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConsumptionActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout main_container;

    ViewPager viewPager;
    RadioGroup rgp;
    /**
     * Maps pager page index 0 to 3 to the radio button at the same child position, so
     * onPageSelected can check the button for the page shown; radioGroup1 must have at least four
     * RadioButton children or onCreate throws.
     */
    SparseArray<RadioButton> buttonID;
    PagerTabStrip strip;

    RelativeLayout llBack;
    TextView txtBack, txtHelp, txtHeaderTop;

    // chart data arrays
    public static String totalHourArray[] = {null};
    /**
     * Each array starts as a single null element and is replaced by the comma-split result of the
     * latest fetch; they are public static so code outside this activity can read them once the
     * listeners are notified.
     */
    public static String dhwHourArray[] = {null};

    public static String totalDaysArray[] = {null};
    public static String dhwDaysArray[] = {null};

    public static String totalMonthsArray[] = {null};
    public static String dhwMonthsArray[] = {null};

    public static String totalYearsArray[] = {null};
    public static String dhwYearsArray[] = {null};

    /**
     * Set true in onPreExecute and back to false when the task finishes, fails, or its progress
     * dialog is cancelled.
     */
    public static boolean updating;

    /**
     * Ensures the pager adapter is created only on the first successful fetch; later fetches reach
     * the pages only through the listeners.
     */
    Boolean firstTimeRunning;

    /**
     * Latest task started by the timer; onStop and the dialog's cancel listener cancel it through
     * this field, and doInBackground polls its isCancelled() between requests.
     */
    private getConsuptionData getConsuptionDataTask = null;

    /**
     * Created in resetTimer and cancelled in onStop; a cancelled Timer cannot be scheduled again,
     * so resetTimer always builds a new one.
     */
    Timer myTimer;

    Toast toast;


    /**
     * Recreated empty in each onCreate; onPostExecute calls loadCunsumptionData on each entry
     * after a successful fetch.
     */
    public static List<ConsumptionListener> consumptionListener;

    /**
     * Created in onCreate but held only between onResume and onPause.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to landscape; tablets keep the default orientation.
        if (!isTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Reset on every creation so this instance builds its own adapter and starts with no fetch
        // marked in progress.
        firstTimeRunning = true;
        updating = false;

        consumptionListener = new ArrayList<ConsumptionListener>();

        Logs.getInstance().createLog("Custum View Set OnCreate AS ", "consumption_activity_swipe");
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        strip = (PagerTabStrip) v.findViewById(R.id.strip);
        rgp = ((RadioGroup) v.findViewById(R.id.radioGroup1));
        // Keys are page positions, in the same order that ConsumptionViewPagerAdapter.getItem
        // hands out the chart pages.
        buttonID = new SparseArray<RadioButton>();
        buttonID.put(0, ((RadioButton) rgp.getChildAt(0)));
        buttonID.put(1, ((RadioButton) rgp.getChildAt(1)));
        buttonID.put(2, ((RadioButton) rgp.getChildAt(2)));
        buttonID.put(3, ((RadioButton) rgp.getChildAt(3)));
        ((RadioButton) rgp.getChildAt(0)).setChecked(true);

        // Restyles each TextView child of the tab strip with the bundled OpenSans Light font and
        // the onezero dimension; other child views are left unchanged.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View nextChild = strip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                Typeface tf = Typeface.createFromAsset(getAssets(), "OPENSANS-LIGHT.TTF");
                textViewToConvert.setTypeface(tf);
                textViewToConvert.setTextSize(getResources().getDimension(R.dimen.onezero));
            }
        }
        viewPager.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        txtHelp = (TextView) v.findViewById(R.id.txtHelp);
        txtBack = (TextView) v.findViewById(R.id.txtBack);
        txtHeaderTop = (TextView) v.findViewById(R.id.txtHeaderTop);

        llBack = (RelativeLayout) v.findViewById(R.id.llBack);
        llBack.setOnClickListener(this);

        // display any text from the language file
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtHelp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));
        txtHeaderTop.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_consumption"));

        // Adds the view to main_container; any exception here, such as a missing container, is
        // only printed and setup continues.
        try {
            main_container = (LinearLayout) findViewById(R.id.main_container);
            main_container.addView(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the radio group in step with swipes; onPostExecute adds the reverse link from a
        // checked button to its page. A position with no entry in buttonID would make get return
        // null and throw.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                rgp.check(buttonID.get(position).getId());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        Logs.getInstance().createLog("Setting Wakelock For Screen Dim Issue", TimeUtils.getNow());
        // Only created here; acquire and release happen in onResume and onPause. A FULL_WAKE_LOCK
        // keeps the screen on at full brightness while held.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "Full Wake Lock");

    }

    @Override
    protected View getInflatedView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Picks the tablet or phone layout from showTabletLayout(); the view is inflated without a
        // parent and is not attached here.
        View view = inflater.inflate(showTabletLayout()?
            R.layout.tablet_consumption_activity_swipe : R.layout.consumption_activity_swipe, null, false);
        return view;
    }

    /**
     * Cancels any previous timer first so two timers never fetch in parallel, then schedules with
     * zero delay and a 60000 ms period: the first fetch starts at once and later ones follow every
     * minute.
     */
    public void resetTimer() {
        if (myTimer != null) {
            myTimer.cancel();
        }

        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // AsyncTask.execute must be called on the main thread, so the timer thread posts
                // the launch there instead of starting the task itself.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Ticks while the app is not visible are skipped, not queued; the next
                        // tick a minute later tries again.
                        if (App.isAppVisible()) {
                            getConsuptionDataTask = new getConsuptionData();
                            getConsuptionDataTask.execute();
                            Logs.getInstance().createLog("made an update of the consumption data", TimeUtils.getNow());
                        }
                    }
                });
            }
        }, 0, 60000L);
    }

    @Override
    public void onClick(View v) {
        // Only the back area is handled; any other view routed here does nothing.
        if (v == llBack) {
            animateView(v);
            onBackPressed();
        }
    }

    // load data in a separate Thread
    public class getConsuptionData extends AsyncTask<Void, Void, Void> {
        /**
         * Shown from onPreExecute; onStop reaches into this field to dismiss it if the activity
         * stops mid-fetch.
         */
        ProgressDialog diag;
        ControllerRequest cr;
        ControllerResponse response;
        Map<String, String> map;
        /**
         * Set when any request or parse throws; onPostExecute then skips every UI update.
         */
        boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(ConsumptionActivity.this);
            diag.setCancelable(true);
            diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_loading_charts"));
            diag.show();

            // Cancelling the dialog clears updating and cancels the task; doInBackground notices
            // at its next isCancelled check, and onCancelled runs instead of onPostExecute.
            diag.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updating = false;
                    getConsuptionDataTask.cancel(true);
                }
            });
            updating = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Requests run one after another in a fixed order; any exception, including a null
                // map, ends the whole fetch and sets error while arrays already replaced keep
                // their new values.
                error = false;

                // Get the data for total_hours
                map = ControllerConnection.getInstance().requestConsumption("total_hours");

                Logs.getInstance().createLog("The consumption returned for total_hours: " + map, TimeUtils.getNow());
                // Each entry's value is split on commas, e.g. "0.02,1.5,3" gives three strings.
                // With several entries the last one iterated wins; an empty map leaves the
                // previous fetch's array in place.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    totalHourArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    // Returning early skips the rounding below, so arrays fetched so far keep
                    // unrounded values; AsyncTask then calls onCancelled rather than
                    // onPostExecute.
                    return null;
                }

                // Get the data for total_days
                map = ControllerConnection.getInstance().requestConsumption("total_days");

                Logs.getInstance().createLog("The consumption returned for total_days: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    totalDaysArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for total_months
                map = ControllerConnection.getInstance().requestConsumption("total_months");

                Logs.getInstance().createLog("The consumption returned for total_months: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    totalMonthsArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for total_years
                map = ControllerConnection.getInstance().requestConsumption("total_years");

                Logs.getInstance().createLog("The consumption returned for total_years: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    totalYearsArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for dhw_hours
                map = ControllerConnection.getInstance().requestConsumption("dhw_hours");
                Logs.getInstance().createLog("The consumption returned for dhw_hours: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    dhwHourArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for dhw_days
                map = ControllerConnection.getInstance().requestConsumption("dhw_days");
                Logs.getInstance().createLog("The consumption returned for dhw_days: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    dhwDaysArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for dhw_months
                map = ControllerConnection.getInstance().requestConsumption("dhw_months");
                Logs.getInstance().createLog("The consumption returned for dhw_months: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    dhwMonthsArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // Get the data for dhw_years
                map = ControllerConnection.getInstance().requestConsumption("dhw_years");
                Logs.getInstance().createLog("The consumption returned for dhw_years: " + map, TimeUtils.getNow());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Logs.getInstance().createLog(entry.getKey() + ": ", String.valueOf(entry.getValue()));
                    dhwYearsArray = entry.getValue().split(",");
                }
                // stop if the task was cancelled
                if (getConsuptionDataTask.isCancelled()) {
                    return null;
                }

                // set near-zero values in the arrays to zero
                roundValuesToZero(totalHourArray);
                roundValuesToZero(totalDaysArray);
                roundValuesToZero(totalMonthsArray);
                roundValuesToZero(totalYearsArray);

                roundValuesToZero(dhwHourArray);
                roundValuesToZero(dhwDaysArray);
                roundValuesToZero(dhwMonthsArray);
                roundValuesToZero(dhwYearsArray);

            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        // Replaces every value below 0.05 with "0"; unparsable values are logged and kept
        public void roundValuesToZero(String arr[]) {

            if (arr == null) {
                return;
            }
            for (int i = 0; i < arr.length; i++) {
                try {
                    // Negatives also fall under the threshold, so "0.049" and "-2" both become "0"
                    // while "0.05" stays.
                    float val = Float.valueOf(arr[i]);
                    if (val < 0.05) {
                        arr[i] = "0";
                    }
                } catch (Exception e) {
                    Logs.getInstance().createLog(e.toString(), TimeUtils.getNow());
                }
            }
        }

        // set the UI
        @Override
        protected void onPostExecute(Void result) {
            // Dismissed first on both paths so the dialog never outlives a completed task.
            diag.dismiss();

            if (error) {
                // the timer retries on its next run
                updating = false;
                super.onPostExecute(result);
                return;
            }

            if (toast != null) {
                toast.cancel();
            }

            // Set on each successful fetch, replacing the previous listener; it turns the checked
            // button's position in the group into a page index, e.g. the third button selects page
            // 2.
            rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int i = group.getCheckedRadioButtonId();
                    View v = group.findViewById(i);
                    int idx = group.indexOfChild(v);

                    viewPager.setCurrentItem(idx);
                }
            });

            if(firstTimeRunning) {
                viewPager.setAdapter(new ConsumptionViewPagerAdapter(getSupportFragmentManager()));
                firstTimeRunning = false;
            }

            updating = false;

            // Notify each fragment that the consumption data
            // has updated.
            for(ConsumptionListener c: consumptionListener){
                c.loadCunsumptionData();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task reaches only this method, not onPostExecute, so here only the
            // dialog is closed.
            diag.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause; each resume holds the lock until the next pause.
        wakeLock.acquire();
        Logs.getInstance().createLog("Wakelock: ", "  wakeLock.acquire");
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        Logs.getInstance().createLog("Wakelock: ", "  wakeLock.release");
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Fetching starts with the activity and runs at once because of the timer's zero delay.
        resetTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops future ticks, then cancels any running task and closes its dialog; cancel(true)
        // keeps onPostExecute from touching a stopped activity's views.
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (getConsuptionDataTask != null) {
            getConsuptionDataTask.cancel(true);
            if (getConsuptionDataTask.diag != null && getConsuptionDataTask.diag.isShowing()) {
                getConsuptionDataTask.diag.dismiss();
            }
        }
    }

    public void showHelpBox(View v) {
        animateView(v);
        Toast.makeText(ConsumptionActivity.this, "Not Implemented", Toast.LENGTH_SHORT).show();

    }
}

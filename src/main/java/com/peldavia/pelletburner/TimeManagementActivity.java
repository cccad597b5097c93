/*
 * Shows a weekly timer grid where each button is one time slot of one day, with status 0, 1 or 2,
 * and lets the user change and save it. Each day arrives from the intent as a digit string. The
 * layout is walked recursively to bind each tagged button to a TimeButton, which is added to both
 * a whole-week list and its day's list. Clicks cycle a single slot or set every slot at once.
 * Saving runs an AsyncTask that sends each day's digits to the controller under "<menu>.<day>"
 * and, on success, publishes them through static fields.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.TimeButton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeManagementActivity extends BaseActivity implements View.OnClickListener {

    TextView Title, txt_AllOn, txt_AllOff,clear_text,save_text, txtBack, txtHelp;
    LinearLayout weekLayout, mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout, saturdayLayout, sundayLayout;
    String menu, reduction;
    TextView time0, time1, time2, time3, time4, time5, time6, time7, time8, time9, time10, time11;
    ImageView button_AllOn, button_AllOff, button_clear,button_save;
    /**
     * Both maps are keyed by the status code 0, 1 or 2, so a TimeButton's status indexes straight
     * into its background drawable and its label.
     */
    Map<Integer, Integer> colorMapper;
    Map<Integer, String> textMapper;
    /**
     * The day lists hold the same TimeButton objects as week. A status set through week, as
     * allStatus does, is therefore seen when makeString reads the day lists. Both are filled in
     * layout traversal order.
     */
    List<TimeButton> monday, tuesday, wednesday, thursday, friday, saturday, sunday, week;
    /**
     * Day name to status string. It starts from the intent extras and is overwritten with the new
     * strings at the start of each save. Clear rebuilds the buttons from it, so clear restores the
     * last loaded or saved values.
     */
    Map<String, String> weekData;
    TextView monHeader, tueHeader, wedHeader, thuHeader, friHeader, satHeader, sunHeader;
    UpdateValues savetask;
    RelativeLayout llBack, llHelp;
    private Rect rect;
    /**
     * These three static fields are only set after a save in which every day was sent without
     * error. Nothing in this class resets them.
     */
    public static boolean changed;

    public static String[] selectedValues;
    public static String[] selectedValueStrings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //draw top header
        Title = (TextView) findViewById(R.id.txtHeaderTop);
        Title.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_btn_time_selection"));


        llBack = (RelativeLayout) findViewById(R.id.llBack);
        llHelp = (RelativeLayout) findViewById(R.id.llHelp);
        txtBack = (TextView) findViewById(R.id.txtBack);
        txtHelp = (TextView) findViewById(R.id.txtHelp);

        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtHelp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));



        //get which menu is being edited; only the boiler menu has a reduction label
        menu = getIntent().getStringExtra("menu");
        // For any other menu, reduction stays null, so key 2 of textMapper has a null label.
        // Clicks there only cycle between 0 and 1.
        if(menu.equals("boiler")) reduction = getIntent().getStringExtra("reduction");


        //make a color mapper for on, off, reduced settings
        colorMapper = new HashMap<>();
        colorMapper.put(0, R.drawable.std_button_green_selector);
        colorMapper.put(1, R.drawable.std_button_red_selector);
        colorMapper.put(2, R.drawable.std_button_blue_selector);

        textMapper = new HashMap<>();
        textMapper.put(0, "on");
        textMapper.put(1, "off");
        textMapper.put(2, reduction);


        //initialize lists
        monday = new ArrayList<>();
        tuesday = new ArrayList<>();
        wednesday = new ArrayList<>();
        thursday = new ArrayList<>();
        friday = new ArrayList<>();
        saturday = new ArrayList<>();
        sunday = new ArrayList<>();
        week = new ArrayList<>();

        //initialize header TextViews
        monHeader = (TextView)findViewById(R.id.mondayheader);
        tueHeader = (TextView) findViewById(R.id.tuesdayheader);
        wedHeader = (TextView) findViewById(R.id.wednesdayheader);
        thuHeader = (TextView) findViewById(R.id.thursdayheader);
        friHeader = (TextView) findViewById(R.id.fridayheader);
        satHeader = (TextView) findViewById(R.id.saturdayheader);
        sunHeader = (TextView) findViewById(R.id.sundayheader);
        monHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_monday"));
        tueHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_tuesday"));
        wedHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_wednesday"));
        thuHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_thursday"));
        friHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_friday"));
        satHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_saturday"));
        sunHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_sunday"));




        //wholeweeklayout
        weekLayout = (LinearLayout) findViewById(R.id.weekLayout);

        //layouts for days
        mondayLayout = (LinearLayout) findViewById(R.id.monday);
        tuesdayLayout = (LinearLayout) findViewById(R.id.tuesday);
        wednesdayLayout = (LinearLayout) findViewById(R.id.wednesday);
        thursdayLayout = (LinearLayout) findViewById(R.id.thursday);
        fridayLayout = (LinearLayout) findViewById(R.id.friday);
        saturdayLayout = (LinearLayout) findViewById(R.id.saturday);
        sundayLayout = (LinearLayout) findViewById(R.id.sunday);

        //texts for times
        time0 = (TextView) findViewById(R.id.time0);
        time1 = (TextView) findViewById(R.id.time1);
        time2 = (TextView) findViewById(R.id.time2);
        time3 = (TextView) findViewById(R.id.time3);
        time4 = (TextView) findViewById(R.id.time4);
        time5 = (TextView) findViewById(R.id.time5);
        time6 = (TextView) findViewById(R.id.time6);
        time7 = (TextView) findViewById(R.id.time7);
        time8 = (TextView) findViewById(R.id.time8);
        time9 = (TextView) findViewById(R.id.time9);
        time10 = (TextView) findViewById(R.id.time10);
        time11 = (TextView) findViewById(R.id.time11);

        time0.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_0"));
        time1.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_1"));
        time2.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_2"));
        time3.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_3"));
        time4.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_4"));
        time5.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_5"));
        time6.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_6"));
        time7.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_7"));
        time8.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_8"));
        time9.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_9"));
        time10.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_10"));
        time11.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_11"));




        //btns
        button_save = (ImageView) findViewById(R.id.time_save);
        save_text = (TextView) findViewById(R.id.txtSave);
        button_clear = (ImageView) findViewById(R.id.time_clear);
        clear_text = (TextView) findViewById(R.id.txtClear);
        clear_text.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_clear"));
        button_clear.setOnClickListener(this);



        button_AllOn = (ImageView) findViewById(R.id.all_on);
        txt_AllOn = (TextView) findViewById(R.id.txtAllon);
        txt_AllOn.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_all_on"));
        button_AllOn.setOnClickListener(this);

        button_AllOff = (ImageView) findViewById(R.id.all_off);
        txt_AllOff = (TextView) findViewById(R.id.txtAllOff);
        txt_AllOff.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_all_off"));
        button_AllOff.setOnClickListener(this);


        //if in readonly mode, hide save button
        if(ControllerConnection.getInstance().getReadOnly())button_save.setVisibility(View.GONE);
        save_text.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_save"));
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ControllerConnection.getInstance().getReadOnly()){
                    Toast.makeText(TimeManagementActivity.this,LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"),Toast.LENGTH_SHORT).show();

                }else {

                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once. The field keeps it so onBackPressed can cancel it.
                    savetask = new UpdateValues();
                    savetask.execute();

                }
            }
        });

        //get all week data
        weekData = getWeekData();

        //add all functionality to buttons
        iterateThroughChildren(weekLayout);

        // The screen name depends only on whether a reduction label was read from the intent.
        if(reduction==null){
            App.getApp().trackScreenView("Boiler Timer");
        }else{
            App.getApp().trackScreenView("dhw_timer");
        }


    }

    //sets all buttons in set status
    public void allStatus(int status) {
        for (TimeButton tb : week) {
            tb.setStatus(status);
            tb.getButton().setText(textMapper.get(status));
            tb.getButton().setBackground(ContextCompat.getDrawable(this, colorMapper.get(status)));

        }
    }


    @Override
    protected View getInflatedView() {
        // The layout is chosen by showTabletLayout(). Inflating with a null root and attachToRoot
        // false returns the bare view tree.
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(showTabletLayout() ? R.layout.tablet_time_heat_reduction : R.layout.time_heat_reduction, null, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // cancel(true) makes isCancelled() true, so doInBackground skips the days it has not sent
        // yet, and onCancelled runs instead of onPostExecute.
        if (savetask != null) {
            savetask.cancel(true);
        }
    }

    //iterate through all childviews of a LinearLayout (some are linearlayouts, others buttons)
    private void iterateThroughChildren(LinearLayout l) {
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            if (v instanceof Button) {
                //get day and timestamp to process (tag layout is e.q. "saturday_06" will give a split leading to array: ["saturday","06"]
                String[] dayData = v.getTag().toString().split("\\_");
                String day = dayData[0];
                int timestamp = Integer.parseInt(dayData[1]);
                //get current status of that timestamp and turn it into a button status integer by using getNumericvalue()
                int status = Character.getNumericValue(weekData.get(day).charAt(timestamp));
                TimeButton button = new TimeButton((Button) v, status);
                // Every slot button shares this activity's onClick, which finds its TimeButton by
                // identity in week.
                v.setOnClickListener(this);
                v.setBackground(ContextCompat.getDrawable(this, colorMapper.get(status)));
                ((Button) v).setText(textMapper.get(status));
                button.setDay(day);
                week.add(button);
                if (day.equals("monday")) monday.add(button);
                if (day.equals("tuesday")) tuesday.add(button);
                if (day.equals("wednesday")) wednesday.add(button);
                if (day.equals("thursday")) thursday.add(button);
                if (day.equals("friday")) friday.add(button);
                if (day.equals("saturday")) saturday.add(button);
                if (day.equals("sunday")) sunday.add(button);
            } else if (v instanceof LinearLayout) {
                iterateThroughChildren((LinearLayout) v);
            }
        }
    }

    //get week data from intent
    public Map<String, String> getWeekData() {
        // Each extra is expected to be a string with a status digit at every slot index used by
        // the layout tags.
        Map<String, String> map = new HashMap<>();
        Intent intent = getIntent();
        map.put("monday", intent.getStringExtra("monday"));
        map.put("tuesday", intent.getStringExtra("tuesday"));
        map.put("wednesday", intent.getStringExtra("wednesday"));
        map.put("thursday", intent.getStringExtra("thursday"));
        map.put("friday", intent.getStringExtra("friday"));
        map.put("saturday", intent.getStringExtra("saturday"));
        map.put("sunday", intent.getStringExtra("sunday"));
        return map;
    }

    //onclick for timebutton
    @Override
    public void onClick(View v) {
        // Buttons are matched by reference, so only the TimeButton built for this exact view
        // changes. In read-only mode the method returns before any status is touched.
        for (TimeButton b : week) {
            if (b.getButton() == v) {
                if(ControllerConnection.getInstance().getReadOnly()){
                    Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Integer newstatus;
                //there are 3 statuses for boiler (on, off, reduced)
                if (menu.equals("boiler")) {
                    // Example: on the boiler menu, status 2 becomes (2+1)%3 = 0, so on, off and
                    // reduced cycle in that order. On other menus, status 1 becomes (1+1)%2 = 0.
                    newstatus = (b.getStatus() + 1) % 3;
                }
                //2 otherwise (on and off)
                else {
                    newstatus = (b.getStatus() + 1) % 2;

                }
                b.setStatus(newstatus);
                b.getButton().setText(textMapper.get(newstatus));
                b.getButton().setBackground(ContextCompat.getDrawable(this, colorMapper.get(newstatus)));
            }
        }


        // These checks run after the loop. The All on, All off and clear views are not in week, so
        // the loop never matches them.
        if (v == button_AllOn) {
            allStatus(0);
        }
        if (v == button_AllOff) {
            allStatus(1);
        }
        // The lists are emptied before rebuilding because iterateThroughChildren only appends. Any
        // unsaved clicks are discarded in favor of weekData.
        if (v == button_clear) {
            monday.clear();
            tuesday.clear();
            wednesday.clear();
            thursday.clear();
            friday.clear();
            saturday.clear();
            sunday.clear();
            week.clear();
            iterateThroughChildren(weekLayout);
        }

        if(v == llBack){
            onBackPressed();
        }
        if(v == llHelp){
            Toast.makeText(this,"Not implemented",Toast.LENGTH_SHORT);
        }




    }

    //send data to server
    public class UpdateValues extends AsyncTask<Void, Void, Void> {
        /**
         * selections and udpStrings are parallel arrays indexed Monday to Sunday. error is reset
         * in onPreExecute and read in onPostExecute.
         */
        String[] selections;
        String[] udpStrings;
        ProgressDialog diag;
        boolean error;
        @Override
        protected Void doInBackground(Void... params) {
            // The loop does not break when cancelled. It keeps iterating but sends nothing more.
            for (int i = 0; i < selections.length; i++) {
                if (!isCancelled()) {
                    try {
                        //only the part before the first comma is sent
                        boolean succes = ControllerConnection.getInstance().requestSet(udpStrings[i], selections[i].split("\\,")[0]);
                        // A false result ends the task at once, so later days are not sent.
                        // Exceptions are logged and set error instead.
                        if(!succes){
                            Logs.getInstance().createLog("An error happened while sending timer values for " + udpStrings[i] + " with values " + selections[i]);
                            error = true;
                            return null;
                        }else{
                            Logs.getInstance().createLog("Succes sending timer values for " + selections[i] + "at weekday " + udpStrings[i]);
                        }
                    } catch (ParseException e) {
                        Logs.getInstance().createLog(e.toString());
                        error = true;
                    } catch (IOException e) {
                        Logs.getInstance().createLog(e.toString());
                        error = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = false;
            diag = new ProgressDialog(TimeManagementActivity.this);
            // The dialog cannot be dismissed by the user. Only onPostExecute or onCancelled closes
            // it.
            diag.setCancelable(false);
            diag.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_saving_time_settings", true));
            diag.show();
            //make UDP strings for monday-sunday
            udpStrings = new String[]{menu + ".monday", menu + ".tuesday", menu + ".wednesday", menu + ".thursday", menu + ".friday", menu + ".saturday", menu + ".sunday"};
            selections = new String[7];
            //concatenate over all buttons of that day and make a string of their status digits
            selections[0] = makeString(monday);
            selections[1] = makeString(tuesday);
            selections[2] = makeString(wednesday);
            selections[3] = makeString(thursday);
            selections[4] = makeString(friday);
            selections[5] = makeString(saturday);
            selections[6] = makeString(sunday);

            //overwrite weekData with the new values
            weekData.put("monday", selections[0]);
            weekData.put("tuesday", selections[1]);
            weekData.put("wednesday", selections[2]);
            weekData.put("thursday", selections[3]);
            weekData.put("friday", selections[4]);
            weekData.put("saturday", selections[5]);
            weekData.put("sunday", selections[6]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();
            // On failure the static fields keep their previous values and only an alert is shown.
            // On success the same arrays are published, not copies.
            if(error){
                new AlertDialog.Builder(TimeManagementActivity.this).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_error_time_settings", true)).setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null).show();
            }else {
                changed = true;
                selectedValues = selections;
                selectedValueStrings = udpStrings;
            }

        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            // The dialog still has to be closed here, because onPostExecute is not called for a
            // cancelled task.
            diag.dismiss();
        }

        //makes a string from button list by adding status integer to a string (so list with 0,1,0 & status on, off, on will result in '010')
        //then appends two comma-separated groups of 12 zeroes
        protected String makeString(List<TimeButton> buttons) {
            String result = "";
            for (TimeButton b : buttons) {
                result += b.getStatus();
            }
            return result + "," + "000000000000" + "," + "000000000000";

        }
    }

    //end back button
    public void goBack(View v){
        // Goes through onBackPressed, so a running save task is cancelled as well.
        onBackPressed();
    }

    //help
    public void showHelpBox(View view){
        // Only shows a toast; no help content is loaded.
        Toast.makeText(this,"Not implemented",Toast.LENGTH_SHORT).show();
    }
}

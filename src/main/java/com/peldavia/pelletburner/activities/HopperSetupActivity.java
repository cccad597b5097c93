/*
 * Builds the hopper settings screen on top of SetupBaseActivity. It picks the settings XML from
 * the connected controller's version, appends custom rows for the "timer" and "timer_minutes"
 * field types, and locks or unlocks three auger fields according to the auger auto-calculation
 * value. All countdown UI shares one SnailTimer: updateTimer replaces it, its ticks write into
 * countdownSecondsEdt and countdownMinutesEdt, and onStop flags it to cancel. When a numpad save
 * reports a new value for one of the two linked auger fields, the user is asked whether to copy it
 * to the other; a yes sends it to the controller and then reads that item back in the background.
 */
package com.peldavia.pelletburner.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.events.NumPadSavedEvent;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.controllers.ConnectionController;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class HopperSetupActivity extends SetupBaseActivity implements View.OnClickListener {
    private RelativeLayout externalFeedView;
    private TextView       externalFeedTextView;
    /**
     * Shows the seconds value of the "timer" field; it is assigned in MakeCountDownTimerField and
     * written on every tick.
     */
    TextView               countdownSecondsEdt;
    /**
     * Starts as an unattached TextView created in MakeCountDownTimerMniutesField, so ticks always
     * have a target, and is then repointed to the countdown dialog's text in
     * createAlertDialogCountdown.
     */
    TextView               countdownMinutesEdt;
    /**
     * Kept so that onFinish and onPause can dismiss the running countdown dialog.
     */
    AlertDialog            countdownDiag;
    /**
     * At most one live timer is referenced here; updateTimer retires the previous one before
     * replacing it.
     */
    SnailTimer             countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Hopper");

        /*
         * Check if external feed should be shown
         */
        externalFeedView = (RelativeLayout) findViewById(R.id.ext_feed);
        externalFeedTextView = (TextView) findViewById(R.id.ext_feed_text);
        externalFeedTextView.setText(LanguageLoaderSingleton
                .getStringFromLanguage("lng_button_ext_feed"));
        // The external feed entry is made visible only for controller versions above 986;
        // otherwise it keeps the visibility set by the layout, though the click listener is
        // attached either way.
        if (ControllerVersionManager.getVer() > 986) {
            externalFeedView.setVisibility(View.VISIBLE);
        }
        externalFeedView.setOnClickListener(this);
    }

    @Override
    protected void initialize() {
        // With no controller connected, settingsXmlFile is left as it was.
        if (ControllerConnection.getInstance().getController() != null) {
            int type = ControllerConnection.getInstance().getController().getMajorVersion();
            int ver = ControllerConnection.getInstance().getController().getMinorVersion();
            try {
                // Versions whose last two digits are below 85 and that are below 999 are split
                // further; for example, 970 gives 70, so types 7 and 10 get hopper.min.86.xml
                // because 70 > 63, while 950 gives 50 and falls back to hopper.xml. Other
                // versions, such as 986 (remainder 86) or 1050 (not below 999), always use
                // hopper.min.86.xml. Types 7 and 10 follow identical rules, and any other type
                // gets hopper.xml in this range.
                if ((ver % 100) < 85 && ver < 999) {
                    if (type == 7) {
                        if ((ver % 100) > 63) {
                            settingsXmlFile = "hopper.min.86.xml";
                        } else {
                            settingsXmlFile = "hopper.xml";
                        }
                    } else if (type == 10) {
                        if ((ver % 100) > 63) {
                            settingsXmlFile = "hopper.min.86.xml";
                        } else {
                            settingsXmlFile = "hopper.xml";
                        }

                    } else {
                        settingsXmlFile = "hopper.xml";
                    }
                } else {
                    settingsXmlFile = "hopper.min.86.xml";
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                settingsXmlFile = "hopper.xml";
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (countdown != null) {
            // The timer is not cancelled here; it cancels itself on its next onTick once it sees
            // this flag.
            countdown.shouldStop = true;
        }
    }

    @Override
    public void finishedLoadingInflation() {
        super.finishedLoadingInflation();
        // Runs only after the fields are inflated, so that the auger views can be found by their
        // tags.
        checkAutoCalc();
    }

    @Override
    public void valuesSavedWithSuccess(SettingSubMenuField f) {
        super.valuesSavedWithSuccess(f);
        // The lock state of the three auger fields is re-evaluated only when the auto-calculation
        // setting itself is saved.
        if (f.getUdp().equals("auger.auto_calculation")) {
            checkAutoCalc();
        }
    }

    @Override
    public void LoadCustomView(SettingSubMenuField field, int position) {
        super.LoadCustomView(field, position);
        if (field.getFieldstype().equals("timer")) {
            // Custom timer rows are appended to the end of the list rather than inserted at the
            // field's position.
            lvSubmenuFields.addView(MakeCountDownTimerField(field));
        }
        if (field.getFieldstype().equals("timer_minutes")) {
            lvSubmenuFields.addView(MakeCountDownTimerMniutesField(field));
        }
    }

    /**
     * A value of "0" makes the three auger fields green and editable. Any other non-null value
     * shows them read-only and disables them. A null value leaves their backgrounds and enabled
     * state unchanged.
     */
    public void checkAutoCalc() {
        MenuField field = ControllerDataModel.getInstance().getMenuData()
                .get("auger.auto_calculation");
        if (field != null) {
            String on = field.getValue();
            if (on == null) {
                on = ControllerDataModel.getInstance().getMenuData()
                        .get("auger.auto_calculation").getValue();
            }
            // get edittexts
            View edt1 = getEdtByTag("auger.auger_10");
            View edt2 = getEdtByTag("auger.auger_50");
            View edt3 = getEdtByTag("auger.auger_100");
            // Padding is captured from the first field and reapplied to all three afterwards,
            // because replacing a background drawable can also replace a view's padding.
            int pL = edt1.getPaddingLeft();
            int pT = edt1.getPaddingTop();
            int pR = edt1.getPaddingRight();
            int pB = edt1.getPaddingBottom();
            if (on != null) {
                if (on.equals("0")) {
                    edt1.setBackgroundResource(R.drawable.spinner_selector_green);
                    edt2.setBackgroundResource(R.drawable.spinner_selector_green);
                    edt3.setBackgroundResource(R.drawable.spinner_selector_green);

                    edt1.setEnabled(true);
                    edt2.setEnabled(true);
                    edt3.setEnabled(true);
                } else {
                    setNewDrawable(edt1, R.drawable.spinner_readonly2);
                    setNewDrawable(edt2, R.drawable.spinner_readonly2);
                    setNewDrawable(edt3, R.drawable.spinner_readonly2);

                    edt1.setEnabled(false);
                    edt2.setEnabled(false);
                    edt3.setEnabled(false);
                }
            }

            edt1.setPadding(pL, pT, pR, pB);
            edt2.setPadding(pL, pT, pR, pB);
            edt3.setPadding(pL, pT, pR, pB);
        }
    }

    /**
     * Counts down the given number of seconds, ticking once per second. Stopping is cooperative:
     * setting shouldStop makes the next tick cancel the timer instead of updating the views.
     */
    public class SnailTimer extends CountDownTimer {
        public boolean shouldStop = false;
        public boolean finished   = false;

        public SnailTimer(long startTime) {
            // The start time is in seconds and is converted to milliseconds; for example, 360
            // becomes 360000 ms with a tick every 1000 ms.
            super(startTime * 1000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!shouldStop) {
                // Integer division shows whole seconds left; for example, 359400 ms is displayed
                // as 359.
                countdownSecondsEdt.setText(millisUntilFinished / 1000 + "");
                countdownMinutesEdt.setText(": " + millisUntilFinished / 1000 + "");
            } else {
                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            if (countdownDiag != null && countdownDiag.isShowing()) {
                countdownDiag.dismiss();
            }
            countdownSecondsEdt.setText("0");
            countdownMinutesEdt.setText("0");
            finished = true;

        }

    }

    /**
     * Builds the "timer" row: the current value comes from ControllerDataModel under the field's
     * UDP key, is shown in countdownSecondsEdt, and immediately starts a countdown of that many
     * seconds. Tapping the value opens the numpad-based editor in OnCountDownTouched.
     */
    public View MakeCountDownTimerField(final SettingSubMenuField field) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(showTabletLayout() ? R.layout.tablet_countdown_timer_field
                : R.layout.countdown_timer_field, null);

        countdownSecondsEdt = (TextView) v.findViewById(R.id.value);

        ImageView help = (ImageView) v.findViewById(R.id.imgHelp);
        TextView text = (TextView) v.findViewById(R.id.textViewFieldname);
        String title = LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId());
        final String helpText = LanguageLoaderSingleton.getStringFromLanguage(field
                .getFieldshelptxtid());
        text.setText(title);

        // add data from ControllerDataModel to this manual field
        field.setFieldValue(ControllerDataModel.getInstance().getMenuData().get(field.getUdp())
                .getValue());
        countdownSecondsEdt.setText(field.getFieldValue());

        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTip(title, helpText);
            }
        });
        countdownSecondsEdt.setOnClickListener(new OnCountDownTouched(field, countdownSecondsEdt));
        // The stored value must be a whole number; otherwise Long.parseLong throws
        // NumberFormatException.
        updateTimer(Long.parseLong(field.getFieldValue().toString()));

        if (ControllerConnection.getInstance().getReadOnly())
            setNewDrawable(countdownSecondsEdt, R.drawable.spinner_readonly);
        return v;
    }

    /**
     * Builds the "timer_minutes" row as a button that starts the countdown after a confirmation
     * dialog. In read-only mode the button shows a toast and does nothing else.
     */
    public View MakeCountDownTimerMniutesField(final SettingSubMenuField field) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(showTabletLayout() ? R.layout.tablet_buttonfield
                : R.layout.buttonfield, null);

        CustomButtonRegularSans start = (CustomButtonRegularSans) v.findViewById(R.id.the_button);
        ImageView help = (ImageView) v.findViewById(R.id.imgHelp);
        TextView text = (TextView) v.findViewById(R.id.textViewFieldname);
        // A detached placeholder keeps ticks from a timer started by the seconds field writing
        // into a real view until the countdown dialog supplies one.
        countdownMinutesEdt = new TextView(this);
        final String title = LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId());
        final String helpText = LanguageLoaderSingleton.getStringFromLanguage(field
                .getFieldshelptxtid());
        text.setText(title);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(title, helpText);
            }
        });
        start.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_start_timer"));

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(HopperSetupActivity.this, LanguageLoaderSingleton
                            .getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    new AlertDialog.Builder(HopperSetupActivity.this)
                            .setMessage(
                                    LanguageLoaderSingleton.getStringFromLanguage(
                                            "lng_countdown_warning", true))
                            .setPositiveButton(
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                int which) {
                                            // Only the OK button of the warning proceeds to start
                                            // the timed run.
                                            createAlertDialogCountdown(field);
                                        }
                                    }).setNegativeButton(
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }

            }
        });
        return v;
    }

    /**
     * Starts a fixed timed run. The tick target is switched to the dialog's text, the timer
     * restarts at 360 seconds, "360" is saved to the field through SaveSettingTask, and the dialog
     * is shown and stored in countdownDiag. Cancelling saves "0" and restarts the timer at 0, so
     * it finishes at once and onFinish resets both displays to "0".
     */
    public void createAlertDialogCountdown(final SettingSubMenuField field) {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.countdown_alarm_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_counting_down"));
        countdownMinutesEdt = (TextView) v.findViewById(R.id.timer_text);
        TextView timeleft = (TextView) v.findViewById(R.id.time_left);
        timeleft.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_time_left"));
        alert.setView(v);
        alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        field.setFieldValue("0");
                        saveTask = new SaveSettingTask();
                        saveTask.execute(field);
                        updateTimer(0);
                    }
                });
        // 360 seconds, which is six minutes.
        updateTimer(360);
        field.setFieldValue("360");
        saveTask = new SaveSettingTask();
        saveTask.execute(field);
        AlertDialog alertDialog = alert.create();
        countdownDiag = alertDialog;
        alertDialog.show();
    }

    /**
     * A still-running previous timer is flagged to stop and marked finished, so it cancels itself
     * on its next tick without writing to the views. The new timer then becomes the only one
     * referenced. A previous timer that has already finished has no ticks left and is simply
     * dropped.
     */
    private void updateTimer(long value) {
        if (countdown != null && !countdown.finished) {
            countdown.shouldStop = true;
            countdown.finished = true;
        }
        countdown = new SnailTimer(value);
        countdown.start();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is dismissed here; the countdown keeps running until onStop flags it.
        if (countdownDiag != null && countdownDiag.isShowing())
            countdownDiag.dismiss();

    }

    /**
     * Click handler for the countdown value that reuses the base edit dialog and restarts the
     * countdown from the field's value whenever that dialog closes.
     */
    public class OnCountDownTouched extends OnEditTextTouched {

        public OnCountDownTouched(SettingSubMenuField field, TextView edt) {
            super(field, edt);
        }

        @Override
        public void onClick(View v) {
            if (ControllerConnection.getInstance().getReadOnly()) {
                Toast.makeText(HopperSetupActivity.this, LanguageLoaderSingleton
                        .getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT)
                        .show();
            } else {
                super.onClick(v);
                // Relies on the inherited alertDialog field referring to the dialog just opened by
                // super.onClick.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        updateTimer(Long.parseLong(field.getFieldValue()));
                    }
                });
            }
        }

        @Override
        public void performNumpadClick() {
            // The numpad button's listener is replaced before the base method runs. Saving from
            // the numpad stores the value and restarts the countdown from it.
            showNumpad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final numpadAlert numalert = new numpadAlert(HopperSetupActivity.this, field,
                            edt, null);
                    numalert.setPositiveButton(
                            LanguageLoaderSingleton.getStringFromLanguage("lng_save"),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    saveNumPadValues(numalert.nump.getEdt(), field, edt);
                                    updateTimer(Long.parseLong(field.getFieldValue()));
                                }
                            });
                    numalert.show();
                    // Dismissing the edit dialog fires the dismiss listener set in onClick, so the
                    // timer restarts once from the old value and again from the new value when the
                    // numpad is saved.
                    alertDialog.dismiss();

                }
            });

            super.performNumpadClick();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.ext_feed){
            Intent intent=new Intent(this, ExternalFeedSetupActivity.class);
            this.startActivity(intent);
        }
    }

    @Subscribe
    public void onNumPadSaveEvent(NumPadSavedEvent event) {
        DialogInterface.OnClickListener dialogClickListener = null;
        SettingSubMenuField field = event.getFieldUdp();
        String fieldTitle = "";
        String otherFieldTitle = "";
        if (field.getUdp().equals("hopper.auger_consumption")) {
            final SettingSubMenuField otherField = findField("auger", "auger_capacity");
            fieldTitle = LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId());
            if(otherField!=null){
                otherFieldTitle = LanguageLoaderSingleton.getStringFromLanguage(otherField
                        .getFieldsTxtId());
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The partner field receives exactly the value that was just saved
                                // on the numpad.
                                ControllerSetRequest request = new ControllerSetRequest(otherField.Fieldudp, event.getValue());
                                SetValueTask task = new SetValueTask(new SetValueTask.SetControllerValueListener() {
                                    @Override
                                    public void onFinished(ArrayList<ControllerSetResult> setControllerResults) {
                                        // populateSingleMenuItem can throw IOException, so the
                                        // partner item is read back on a background thread after
                                        // the set finishes; failures are only printed.
                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                ConnectionController controller = new ConnectionController();
                                                try {
                                                    controller.populateSingleMenuItem("auger.auger_capacity");
                                                } catch (IOException | ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {

                                            }
                                        }.execute();
                                    }
                                });
                                task.execute(request);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;

                        }
                    }
                };
            }
        }
        if (field.getUdp().equals("auger.auger_capacity")) {
            final SettingSubMenuField otherField = findField("hopper", "auger_consumption");
            fieldTitle = LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId());
            if(otherField!=null){
                otherFieldTitle = LanguageLoaderSingleton.getStringFromLanguage(otherField
                        .getFieldsTxtId());
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same flow as the consumption case, in the opposite direction:
                                // the value goes to hopper.auger_consumption, which is then
                                // reloaded.
                                ControllerSetRequest request = new ControllerSetRequest(otherField.Fieldudp, event.getValue());
                                SetValueTask task = new SetValueTask(new SetValueTask.SetControllerValueListener() {
                                    @Override
                                    public void onFinished(ArrayList<ControllerSetResult> setControllerResults) {
                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                ConnectionController controller = new ConnectionController();
                                                try {
                                                    controller.populateSingleMenuItem("hopper.auger_consumption");
                                                } catch (IOException | ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {

                                            }
                                        }.execute();
                                    }
                                });
                                task.execute(request);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;

                        }
                    }
                };
            }
        }
        if (dialogClickListener != null) {
            String yes = LanguageLoaderSingleton.getStringFromLanguage("lng_ja");
            String no = LanguageLoaderSingleton.getStringFromLanguage("lng_nej");
            String prefix = LanguageLoaderSingleton
                    .getStringFromLanguage("lng_dialog_auger_changed_prefix");
            String suffix = LanguageLoaderSingleton
                    .getStringFromLanguage("lng_dialog_auger_changed_suffix");
            // Builds the question as prefix, saved field title, suffix, partner title and "?", for
            // example "prefix Consumption suffix Capacity?" when both titles resolve to those
            // words. Yes and No share one listener, which acts only on the positive button.
            String question = prefix + " " + fieldTitle + " " + suffix + " " + otherFieldTitle
                    + "?";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(question).setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener).show();
        }
    }
}

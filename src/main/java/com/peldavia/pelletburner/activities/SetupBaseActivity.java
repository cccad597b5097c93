/*
 * Builds an Android settings screen from a settings XML description and keeps it in step with a
 * networked controller. onCreate lets the subclass name the XML in initialize(), parses it into
 * the shared static settingMenu, and lays the submenus out two per row as cards whose rows are
 * text, dropdown or numpad fields. Each text or dropdown value view is tagged with its field's udp
 * key and collected in valueFields. A background HandlerThread refreshes those views from
 * ControllerDataModel after every PopulateMenusTask poll, and onStop halts the loop and cancels
 * running tasks. Tapping a field opens a slider, numpad or option-list dialog, and SaveSettingTask
 * sends the chosen value, reads it back and refreshes the fields. When the language preference is
 * the US one, degrees, kilograms, kilowatts, grams and centimetres are shown and range-checked in
 * converted whole-number units.
 */
package com.peldavia.pelletburner.activities;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.ApplicationGlobles;
import com.peldavia.common.Constants;
import com.peldavia.common.events.NumPadSavedEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.SettingMenu;
import com.peldavia.model.entities.DropDownfieldsets;
import com.peldavia.model.entities.DropDownfieldsetsFields;
import com.peldavia.model.entities.MinMax;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.model.entities.SettingSubMenu;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.PopulateMenusTask;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.DropDownArrayAdaptor;
import com.peldavia.pelletburner.controllers.RemoteSensorController;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.datamodel.MinMaxModel;
import com.peldavia.pelletburner.utils.AuthBase;
import com.peldavia.pelletburner.utils.RangeSeekBar;
import com.peldavia.pelletburner.utils.numpad;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class SetupBaseActivity extends AuthBase {

    /**
     * Tag for the Logcat messages that this class writes with Log.d, next to the ones sent through
     * Logs.
     */
    private static final String TAG = SetupBaseActivity.class.getSimpleName();

    /**
     * Shared by every instance and replaced in each onCreate with the menus parsed from that
     * screen's settingsXmlFile. findField, the dropdown lookups and the layout builders all read
     * it, so the most recently created screen decides what they see.
     */
    public static SettingMenu settingMenu = new SettingMenu();


    /**
     * Runs updateRunnable on handlerThread rather than on the main thread. onCreate and onStart
     * post to it, and onStop removes whatever is still queued.
     */
    Handler mHandler;
    HandlerThread handlerThread;
    /**
     * Delay in milliseconds before the next poll, counted from the moment the previous poll
     * finished or failed. With 5000, polls never overlap and start about five seconds apart plus
     * however long each request took.
     */
    int UPDATE_INTERVAL = 5000;
    Runnable updateRunnable;
    /**
     * Latest poll task, kept only so that onStop can cancel it. Each run of updateRunnable
     * replaces it with a new task.
     */
    PopulateMenusTask populateMenusTask;
    /**
     * Set in onStop and cleared in onStart. Every reschedule checks it, so a poll callback that
     * arrives after onStop does not restart polling.
     */
    boolean isStopped = false;
    protected ProgressBar progressBar;

    View mainView;
    /**
     * Must be set by initialize(). Its part before the first dot names the root menu of this
     * screen, and the whole name selects the XML that the menus are parsed from.
     */
    public String settingsXmlFile;
    TextView title;
    TextView backText;
    TextView helptext;
    /**
     * Filled by the OnEditTextTouched and OnEditTextTouchedForSpinner constructors. Because the
     * keys are fields, a listener built later for the same field replaces the earlier entry.
     */
    HashMap<SettingSubMenuField, View.OnClickListener> onClickListeners;
    /**
     * Input and output mapping loaders started from a dropdown dialog. They are held here only so
     * that onStop can cancel a running one.
     */
    getInputMappings getInputMappings;
    getOuputMappings getOuputMappingsTask;
    /**
     * Each text, numpad or dropdown value view, tagged with its field's udp such as "boiler.temp".
     * updateAllValueFieldsFromNewSettingsValues and getEdtByTag walk this list in insertion order.
     */
    ArrayList<View> valueFields;
    /**
     * Min and max labels of the slider dialog that is currently open. OnEditTextTouched reassigns
     * them each time it opens a dialog.
     */
    public TextView TextViewMin;
    public TextView TextViewMax;
    /**
     * Called in onCreate after the wake lock is taken and before anything reads settingsXmlFile.
     * Implementations must set settingsXmlFile there, because onCreate splits it right afterwards
     * to name the updater thread and the root menu.
     */
    protected abstract void initialize();
    /**
     * Acquired in onCreate with a timeout, so the system releases it by itself once that time has
     * run out.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Root menu names handed to PopulateMenusTask on every poll. They are taken from SettingMenu
     * after the XML has been parsed.
     */
    String[] rootMenus;
    /**
     * Fields container of the submenu card that was most recently passed to makeFieldLayout. Each
     * call overwrites it.
     */
    LinearLayout lvSubmenuFields;
    /**
     * Outer container for the rows, and the row that is currently being filled. layoutSetTwoCome
     * is replaced at each even submenu index and still points at the last row afterwards, which is
     * where the odd-count placeholder is added.
     */
    LinearLayout LinearLayoutMainContainer, layoutSetTwoCome;
    /**
     * Holds only the most recent save, because saveValues overwrites it. onStop therefore cancels
     * that save alone.
     */
    SaveSettingTask saveTask;
    String rootMenuName;




    /**
     * Order matters here. initialize() must run before settingsXmlFile is read, the header views
     * and handler thread must exist before the view tree is built, and the polling runnable is
     * posted only after tryToCreateView has filled valueFields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mainView must be assigned before the lookups below, which search it for the back, help
        // and container views.
        mainView = v;
        // Keeps the screen on while this window is visible. The wake lock below also turns the
        // screen on at the moment it is acquired.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(powerManager != null) {
            // The lock is created only when the power service is available. ACQUIRE_CAUSES_WAKEUP
            // makes the acquisition itself switch the screen on.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "udpApp::WakeLockTag");
            // The timed acquire lets the system release the lock once the timeout runs out, even
            // if no release call is made.
            wakeLock.acquire(1800000); // 30 min.
        }
        initialize();

        // Text before the first dot of the XML name, so "boiler.xml" gives "boiler". If
        // initialize() left settingsXmlFile null, this split throws NullPointerException.
        rootMenuName = settingsXmlFile.split("\\.")[0];
        onClickListeners = new HashMap<>(); // click listener of each field, keyed by the field
        valueFields = new ArrayList<>();

        backText = mainView.findViewById(R.id.txtBack);
        helptext = mainView.findViewById(R.id.txtHelp);
        LinearLayoutMainContainer = mainView.findViewById(R.id.LinearLayoutMainContainer);

        backText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        helptext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));
        ApplicationGlobles.hideKeyboard(this);

        progressBar = findViewById(R.id.progress);

        // A dedicated looper thread named after the root menu, for example "boiler-updater". The
        // polling runnable and its delayed reposts run on it, not on the main thread.
        handlerThread = new HandlerThread(rootMenuName +"-updater");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // Must come before tryToCreateView and before rootMenus is read, because both depend on
        // the menus parsed here.
        settingMenu = SettingMenu.getSettingsFromXml(getApplicationContext(), settingsXmlFile);
        rootMenus = SettingMenu.getRootMenus().toArray(new String[0]);  // root menus that are polled from the controller

        // A NullPointerException while building the views makes tryToCreateView finish the
        // activity. onCreate still goes on to the hook and the polling setup below.
        tryToCreateView();
        finishedLoadingInflation(); // hook for subclasses

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // When the controller is not connected, no request is made. The runnable only
                // checks again after UPDATE_INTERVAL, unless the screen has been stopped.
                if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                    // Each poll builds a new task, because an AsyncTask instance can be executed
                    // only once.
                    populateMenusTask = new PopulateMenusTask(new PopulateMenusTask.PopulateMenuListener() {
                        @Override
                        public void onFinished() {
                            progressBar.setVisibility(View.GONE);
                            if (!isStopped) {
                                // The next poll is scheduled from inside the completion callback,
                                // so the interval counts from the end of this poll and two polls
                                // never run at the same time.
                                mHandler.postDelayed(updateRunnable, UPDATE_INTERVAL);
                            }
                            updateAllValueFieldsFromNewSettingsValues();
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                            if (!isStopped) {
                                mHandler.postDelayed(updateRunnable, UPDATE_INTERVAL);
                            }
                        }
                    });
                    // All root menus go into one request as a single String[] argument.
                    populateMenusTask.execute(new String[][]{rootMenus});
                } else if (!isStopped) {
                    mHandler.postDelayed(updateRunnable, UPDATE_INTERVAL);
                }
            }
        };
        // The progress bar stays visible until the first poll finishes or fails. The first run is
        // posted with no delay.
        progressBar.setVisibility(View.VISIBLE);
        mHandler.post(updateRunnable);
        // now update all value fields every UPDATE_INTERVAL in milliseconds.
    }

    /**
     * Picks the tablet or phone base layout according to showTabletLayout(). The root is inflated
     * with no parent and is not attached here.
     */
    @Override
    protected View getInflatedView() {
        if(showTabletLayout()){
            return (((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_setup_base_layout, null, false));
        }else {
            return (((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setup_base_layout, null, false));
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Posts a run right away when the handler exists, so a screen that comes back refreshes at
        // once instead of waiting a full interval.
        if (mHandler != null) {
            mHandler.post(updateRunnable);
        }
        isStopped = false;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed key and value into outState before the superclass saves its own state, so
        // the bundle always holds at least that entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // isStopped is set first so that any poll callback still arriving will not reschedule.
        // Then each running task is cancelled and queued runs are removed from the handler.
        isStopped = true;
        if (saveTask != null) {
            saveTask.cancel(true);
            Logs.getInstance().createLog("Canceling save task");
        }
        if (populateMenusTask != null) {
            populateMenusTask.cancel(true);
        }
        if (mHandler != null) {
            // removeCallbacks drops every pending post of updateRunnable, including the delayed
            // ones.
            mHandler.removeCallbacks(updateRunnable);
        }

        if (getOuputMappingsTask != null) {
            getOuputMappingsTask.cancel(true);
        }
        if (getInputMappings != null) {
            getInputMappings.cancel(true);
        }

        super.onStop();
    }



    /**
     * Copies the latest controller values into the views of valueFields. Each view's field is
     * found again through its tag, the display rule is picked from the field's unit and the US
     * setting, and the text is set without rebuilding anything.
     */
    protected void updateAllValueFieldsFromNewSettingsValues() {
        if (progressBar != null && progressBar.isShown()) {
            progressBar.setVisibility(View.GONE);
        }
        for (View v : valueFields) {
            try {
                // The tag is the field's udp. Its first two dot segments rebuild the key for
                // findField, so "boiler.temp" gives root "boiler" and item "temp". A missing field
                // or segment throws, and the catch below skips only that view.
                String tag = v.getTag().toString();
                SettingSubMenuField f = findField(tag.split("\\.")[0], tag.split("\\.")[1]);

                // Views whose udp has no entry in the controller's menu data keep their current
                // text.
                if (ControllerDataModel.getInstance().getMenuData().containsKey(f.getUdp())) {

                    // Non-degree units, and degrees when no conversion is wanted, go to the unit
                    // checks. Degrees under the US setting go to the Fahrenheit branch at the end.
                    if (!f.getRawUnitLangRef().equalsIgnoreCase("LNG_DEGREE") || !IsConvertToFahrenheit()) {
                        // Kilograms, kilowatts, grams and centimetres are converted only under the
                        // US setting. Any other unit shows the controller value unchanged.
                        if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KG") && IsConvertToFahrenheit()){
                            convertValueFunctionUpdateValue((TextView) v, f, "LNG_KG");
                        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KW") && IsConvertToFahrenheit()){
                            convertValueFunctionUpdateValue((TextView) v, f, "LNG_KW");
                        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_GRAM") && IsConvertToFahrenheit()){
                            convertValueFunctionUpdateValue((TextView) v, f, "LNG_GRAM");
                        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_CM") && IsConvertToFahrenheit()){
                            convertValueFunctionUpdateValue((TextView) v, f, "LNG_CM");
                        }else {
                            MenuField menuField =  ControllerDataModel.getInstance().getMenuData().get(f.getUdp());

                            Logs.getInstance().createLog("Updating for field " + tag);

                            // Text values are cut to the field's decimals, not rounded: with 1
                            // decimal, "21.67" shows as "21.6". Only the "text" and "dropdown"
                            // types are refreshed here, so numpad views keep their text.
                            if (f.getFieldstype().equals("text")) {
                                MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                                ((TextView) v).setText(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals()));

                            } else if (f.getFieldstype().equals("dropdown")) {

                                // Dropdown views show the translated label of the option whose
                                // value equals the controller value, searched in the fieldset that
                                // the field names.
                                for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                                    if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                                        ((TextView) v).setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                                    }

                                }
                            }
                        }

                    } else {
                        MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(f.getUdp());

                        Logs.getInstance().createLog("Updating for field " + tag);

                        if (f.getFieldstype().equals("text")) {
                            MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                            ((TextView) v).setText(celsiusToFahrenheit(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals()),f.getUdp()));

                        } else if (f.getFieldstype().equals("dropdown")) {

                            for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                                if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                                    ((TextView) v).setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failing view is logged and skipped, and the loop goes on with the remaining
                // views.
                Logs.getInstance().createLog("Error updating field values -- " + e.toString());
            }
        }

    }




    /**
     * Returns the value with its fraction cut to numberOfDecimals digits, working on the text
     * only, so nothing is rounded and no number is parsed.
     */
    protected String getStringWithSameNumberOfDecimals(String value, int numberOfDecimals) {
        String[] split = value.split("\\.");
        if (split.length > 1) {
            if(numberOfDecimals == 0){
                // Zero decimals drops the fraction without rounding, so "21.9" gives "21".
                return split[0];
            } else {
                // split[1] must hold at least numberOfDecimals digits, otherwise substring throws
                // StringIndexOutOfBoundsException; "21.5" with 2 is such a case. A value without a
                // dot is returned whole even when decimals are expected.
                String decimalPart = split[1].substring(0, numberOfDecimals);
                Logs.getInstance().createLog("value " + value + " decimalPart " + decimalPart);
                String newNumber = split[0] + "." + decimalPart;

                return newNumber;
            }
        } else {
            return value;
        }
    }

    /**
     * Reads one udp back from the controller and stores the reply in the MenuField kept under that
     * udp in the menu data. SaveSettingTask calls it after a set so that the next refresh shows
     * the stored value.
     */
    private void getValuesForField(String value) {
        try {
            // getData returns null after an I/O error, in which case nothing changes. Each getData
            // call here performs its own controller read.
            if(getData(value) != null) {
                for (Map.Entry<String, String> e : getData(value).entrySet()) {
                    @SuppressWarnings("unchecked")
                    MenuField f = (MenuField) ControllerDataModel.getInstance().getMenuData().get(value);
                    // Every entry of the reply is written to the same MenuField, the one stored
                    // under the full udp, so with several entries the last one iterated wins. That
                    // MenuField must already exist in the menu data.
                    f.setValue(e.getValue());
                }
            }
        }catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds all submenu cards and field rows. A NullPointerException anywhere in the build is
     * logged, shown as a short toast and ends the activity; other exceptions are not caught here.
     */
    public void tryToCreateView() {
        try {
            CreateCustomViewsFromBoilerSettings();

        } catch (NullPointerException ex) {
            Logs.getInstance().createLog("SettingsActivity -- tryToCreateView --  " + ex);
            Toast.makeText(this, "Error occured", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Runs once in onCreate, right after the views are built and before the first poll is posted.
     * It is empty here so that subclasses can override it.
     */
    public void finishedLoadingInflation()
    {

    }

    /**
     * Builds one field row inside a submenu card. It sets the label and help icon, builds the
     * value view by type, applies auth and dependency visibility, and inserts the row into the
     * card's field list.
     */
    public void makeFieldLayout(View layout,final int fieldIndex, final int submenuIndex)
    {
        // Both indexes must be valid for the shared settingMenu. The field object is taken
        // straight from there, so any setter called on it changes the menu model.
        final SettingSubMenuField f = settingMenu.getArraySettingSubMenu().get(submenuIndex).getSettingSubMenuFields().get(fieldIndex);

        lvSubmenuFields = layout.findViewById(R.id.lvSubmenuFields);

        LayoutInflater inflater = getLayoutInflater();
        View fieldLayout = inflater.inflate(showTabletLayout()?R.layout.tablet_boilerfieldslayout:R.layout.setup_row, null);
        TextView textViewFieldname = fieldLayout.findViewById(R.id.textViewFieldname);
        // Existing parentheses in the unit are stripped and one new pair is added: "(°C)" becomes
        // "°C " and is then wrapped as "(°C )". An empty unit leaves the label ending in a space.
        textViewFieldname.setText(f.getFieldsTxtId() + " " + (f.getFieldUnitTxt().equals("") ? "" : "(" + f.getFieldUnitTxt().replace("(", "").replace(")", " ") + ")"));
        final ImageView imgHelp = fieldLayout.findViewById(R.id.imgHelp);
        // A help text id equal to the literal string "null" means there is no help, so the icon is
        // hidden.
        if (!f.getFieldshelptxtid().equals("null")) {
            imgHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTip(f.getFieldsTxtId(),f.getFieldshelptxtid());
                }
            });
        } else {
            imgHelp.setVisibility(View.GONE);
        }

        // here we act based on the type
        if (f.Fieldstype.equals("text")) {
            makeTextField(f,fieldLayout);
        } else if (f.getFieldstype().equals("dropdown")) {
            makeDropdownField(f, fieldLayout);
        } else if (f.getFieldstype().equals("numpad")) {
            makeNumpad(f, fieldLayout);
        }
        else {
            LoadCustomView(f, fieldIndex);
        }
        // Fields marked "nbe" whose own dependency holds are collected in nbeItems and start
        // hidden. Fields marked "smith" are collected in smithItems but stay visible.
        if(f.getAuth().equals("nbe") && f.isDependencySatisfied()){
            nbeItems.add(fieldLayout);
            fieldLayout.setVisibility(View.GONE);
        }else if(f.getAuth().equals("smith") && f.isDependencySatisfied()){
            smithItems.add(fieldLayout);
        }
        // A field that names a udp dependency is hidden unless isDependencySatisfied finds the
        // expected value in the data that is loaded when the view is built.
        if(!f.getUdpDependency().equals("") && !isDependencySatisfied(f.getUdpDependency(),f.getUdpDependencyValue())){
                fieldLayout.setVisibility(View.GONE);
        }
       // Only the built-in types are added here, at position fieldIndex, which keeps the submenu's
       // field order when all earlier rows were added as well. A LoadCustomView implementation has
       // to place its own view.
       if(f.getFieldstype().equals("text") || f.getFieldstype().equals("dropdown") || f.getFieldstype().equals("numpad")){
            lvSubmenuFields.addView(fieldLayout, fieldIndex);
        }

    }

    /**
     * Inflates one submenu card sized to the screen, adds it to the given row, titles it and
     * returns it so that field rows can be added to it.
     */
    public View makeSubmenuLayout( LinearLayout setToCome, int submenuIndex)
    {


        LayoutInflater layoutInflaterData = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View submenuView = layoutInflaterData.inflate(showTabletLayout()?R.layout.tablet_bookingmainview:R.layout.bookingmainview, null);

        RelativeLayout rl = submenuView.findViewById(R.id.rlcont);
        if(showTabletLayout()){
            // Integer.valueOf(String.valueOf(...)) yields the same int. On a 1280 px wide tablet
            // the card is 1280/2 − 20 = 620 px wide; on a 720 px wide phone it is 720 − 20 = 700
            // px.
            rl.getLayoutParams().width = Integer.valueOf(String.valueOf(getScreenSize()[0] / 2)) - 20;
        }else{
            rl.getLayoutParams().width = Integer.valueOf(String.valueOf(getScreenSize()[0])) - 20;
        }
        rl.invalidate();


        // The card is attached before its title and transitions are set.
        setToCome.addView(submenuView);
        TextView txtTItle = submenuView.findViewById(R.id.txtTItle);
        txtTItle.setText(settingMenu.getArraySettingSubMenu().get(submenuIndex).getTxtId());
        LinearLayout feildsLayout = submenuView.findViewById(R.id.lvSubmenuFields);
        // getLayoutTransition returns null unless the inflated layout enables layout animations.
        // The duration calls need a transition, and a null here ends in tryToCreateView's
        // NullPointerException handler.
        LayoutTransition tr = feildsLayout.getLayoutTransition();
        tr.setDuration(LayoutTransition.APPEARING, 100);
        tr.setDuration(LayoutTransition.CHANGE_APPEARING, 150);

        return submenuView;
    }

    /**
     * Lays the submenus out two per row in list order. With five submenus the rows are [0,1],
     * [2,3] and [4, placeholder]; each card is filled with its field rows right after it is
     * created.
     */
    private void CreateCustomViewsFromBoilerSettings() {

        for(int i =0; i < settingMenu.getArraySettingSubMenu().size();i++)
        {
            // Each even index starts a new row and points layoutSetTwoCome at it. The odd index
            // that follows joins the same row.
            if(i % 2 == 0){
                View view = (((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.boilersettingsorietation, null));
                LinearLayoutMainContainer.addView(view);
                layoutSetTwoCome = view.findViewById(R.id.layoutSetTwoCome);
                // Tablets show the two cards side by side, while phones stack them.
                if(showTabletLayout())
                {
                    layoutSetTwoCome.setOrientation(LinearLayout.HORIZONTAL);
                }
                else
                {
                    layoutSetTwoCome.setOrientation(LinearLayout.VERTICAL);
                }
                View submenuView =makeSubmenuLayout(layoutSetTwoCome,i);
                ArrayList<SettingSubMenuField> fields = settingMenu.getArraySettingSubMenu().get(i).getSettingSubMenuFields();
                for(int j=0; j < fields.size();j++)
                {
                    makeFieldLayout(submenuView,j,i);
                }
            }
            else
            {
                View submenuView = makeSubmenuLayout(layoutSetTwoCome,i);
                ArrayList<SettingSubMenuField> fields = settingMenu.getArraySettingSubMenu().get(i).getSettingSubMenuFields();
                for(int j=0; j < fields.size();j++)
                {
                    makeFieldLayout(submenuView,j,i);
                }
            }
            LayoutInflater inflater = getLayoutInflater();
            View fieldLayout = inflater.inflate(showTabletLayout()?R.layout.tablet_bookingmainview:R.layout.bookingmainview, null);
            TextView txtTItle = fieldLayout.findViewById(R.id.txtTItle);
            txtTItle.setText(settingMenu.getArraySettingSubMenu().get(i).getTxtId());
        }
        // pad an odd last row with an invisible placeholder
        if(settingMenu.getArraySettingSubMenu().size() % 2 !=0){
            LayoutInflater layoutInflaterData2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View submenuView = layoutInflaterData2.inflate(R.layout.bookingmainview, null);

            RelativeLayout rl = submenuView.findViewById(R.id.rlcont);
            rl.getLayoutParams().width = Integer.valueOf(String.valueOf(getScreenSize()[0] / 2)) - 20;
            // The placeholder uses the phone card layout and half the screen width on either
            // layout. INVISIBLE, unlike GONE, still takes up its space in the row.
            submenuView.setVisibility(View.INVISIBLE);
            layoutSetTwoCome.addView(submenuView);

        }
    }

    /* Hook for fields that have no built-in view type */

    public void LoadCustomView(final SettingSubMenuField f, int fieldId)
    {

    }

    /**
     * Closes the screen with finish(). The View argument lets it serve as a click handler.
     */
    public void back(View v)
    {
        finish();
    }
    /**
     * Reads the named parameters from the controller and returns the reply map. An I/O error is
     * logged and gives null, while a ParseException reaches the caller, so callers must handle
     * both outcomes.
     */
    public Map<String, String> getData(String ControllerRequiredParams) throws ParseException {

        try {
            Map<String, String> map = ControllerConnection.getInstance().requestRead(ControllerRequiredParams);
            return map;
        } catch (IOException e) {
            Logs.getInstance().createLog(e.toString());
        }
        return null;
    }
    /*
    Here we check a defined field for a value we expected. The field is the field set in the settings xml file that hold the dependencies for the controlling or dependent fields.
    */

    public boolean isDependencySatisfied(String field, String value){
            // Full keys such as "boiler.mode" are looked up in menu data first. Otherwise the part
            // after the last dot ("mode") is looked up in operation data, then in local misc data.
            // Comparison is exact string equality, so "1" and "1.0" differ, and a key found
            // nowhere gives false.
            if (ControllerDataModel.getInstance().getMenuData().containsKey(field)) {
                MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(field);
                return menuField.getValue().equals(value);
            } else {
                String[] split = field.split("\\.");
                String s = split[split.length - 1];
                if (ControllerDataModel.getInstance().getOperationData().containsKey(s)) {
                    return ControllerDataModel.getInstance().getOperationData().get(s).equals(value);
                } else if (LocalDataModel.getInstance().getMiscData().containsKey(s)) {
                    return LocalDataModel.getInstance().getMiscData().get(s).equals(value);
                }
                return false;
            }

}
    /**
     * Formats a numeric string with exactly the given number of decimals. Non-numeric text throws
     * NumberFormatException, which the callers in this class catch and log.
     */
    public String getStringWithDecimals(String value, Integer decimals) {
        double valueToDouble = Double.parseDouble(value);
        BigDecimal bd = new BigDecimal(valueToDouble);
        bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        String decimalString = "0.";
        for (int i = 0; i < decimals; i++) {
            decimalString = decimalString + "0";
        }
        // The pattern has one 0 per decimal, for example "0.00" for 2, and the symbols force '.'
        // whatever the device locale. So "21.456" with 2 gives "21.46", and "5" with 1 gives
        // "5.0". Callers in this class always pass at least 1.
        DecimalFormat df = new DecimalFormat(decimalString, otherSymbols);
        return df.format(bd.doubleValue());
    }

    /**
     * Called by SaveSettingTask on the main thread after a successful set, just before all value
     * fields are refreshed. It is empty here so that subclasses can override it.
     */
    public void valuesSavedWithSuccess(SettingSubMenuField f){}

    /**
     * Shows a title-less dialog with the tip's title and text. It closes on OK, on a touch outside
     * it, or on back.
     */
    protected void showTip(String tipTitle,String tipDetails) {
        Logs.getInstance().createLog("Show Tip With Text :  " , String.valueOf(tipTitle));
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dailog_tip);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView txtTip = (TextView)dialog.findViewById(R.id.txtTIP);
        txtTip.setText(tipDetails);
        TextView txtHelpTitle = (TextView)dialog.findViewById(R.id.txtHelpTitle);
        txtHelpTitle.setText(tipTitle);

        Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the default display size in pixels as {width, height}. The card width calculations
     * use index 0.
     */
    public int[] getScreenSize(){
        int sizes[] = new int[2];
        Point size = new Point();
        WindowManager w = getWindowManager();
        w.getDefaultDisplay().getSize(size);
        sizes[0] = size.x;
        sizes[1] = size.y;
        return sizes;
    }

    /**
     * Starts a new SaveSettingTask for the field. The field's value must already be set, because
     * the task reads getFieldValue in the background.
     */
    public void saveValues(SettingSubMenuField f)
    {
        saveTask = new SaveSettingTask();
        saveTask.execute(f);
    }
    /**
     * Animates the tapped view and then only shows a short "Not Implemented" toast.
     */
    public void showHelpBox(View v)
    {
        animateView(v);
        Toast.makeText(this, "Not Implemented", Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns the current value of the udp that this field depends on. An empty dependency gives
     * "", a dependency whose name contains "expansion_module" gives the local expansion setting,
     * and any other dependency is read live from the controller.
     */
    @SuppressWarnings("unchecked")
    public String getUdpDependencyValueFromController(SettingSubMenuField f)
    {
        String dependencyValue = null;
        if(!f.getUdpDependency().equals("")) {
            if (f.getUdpDependency().contains("expansion_module")) {
                return LocalDataModel.getInstance().getExpansionEnabled();
            } else {
                Logs.getInstance().createLog("Fetching udp dependency value from controller -- " + f.getUdpDependency());
                Log.d(TAG, "Fetching udp dependency value from controller -- " + f.getUdpDependency());
                try {
                    Map<String, String> mapresponse = getData(f.getUdpDependency());
                    // The reply is keyed by the second segment of the dependency, so "boiler.mode"
                    // is read under "mode". A null reply after an I/O error throws
                    // NullPointerException, which the catch below turns into null.
                    dependencyValue = mapresponse.get(f.getUdpDependency().split("\\.")[1]);
                    return dependencyValue;

                } catch (ParseException e) {
                    Logs.getInstance().createLog("SettingsActivity -- Could not parse dependencyValue for -- " + f.getUdp());
                    Log.d(TAG, "SettingsActivity -- Could not parse dependencyValue for -- " + f.getUdp());
                    return null;
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("SettingsActivity -- Null exception dependencyValue -- " + f.getUdp());
                    Log.d(TAG, "SettingsActivity -- Null exception dependencyValue -- " + f.getUdp());
                    return null;
                }
            }
        }else
        {
            return "";
        }
    }
    /**
     * A read-only connection makes every field read-only. Otherwise only a field whose read-only
     * flag is exactly "1" is read-only; an empty flag or any other value is editable.
     */
    public boolean checkReadOnlyValue(SettingSubMenuField f)
    {
        if(ControllerConnection.getInstance().getReadOnly())
        {
            return true;
        }
        else {
            if (f.getReadOnly().equals("")) {
                return false;
            } else {
                if (f.getReadOnly().equals("1")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
    public void backPressed(View v)
    {
        animateView(v);
        finish();
    }

    /**
     * Linear search over all submenus for the first field whose udp equals root + "." + udp. It
     * returns null when no field matches, and callers must allow for that.
     */
    public SettingSubMenuField findField(String root,String udp){
        for(SettingSubMenu s: settingMenu.getArraySettingSubMenu()){
            for(SettingSubMenuField f: s.getSettingSubMenuFields()){
                if(f.Fieldudp.equals(root + "." + udp)){
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * Swaps the background while keeping the view's padding. setBackgroundResource can replace the
     * padding with the drawable's own padding, so the four values are read before and set again
     * after.
     */
    public  View setBackgroundDrawable(View view, int resource) {
        int pL = view.getPaddingLeft();
        int pT = view.getPaddingTop();
        int pR = view.getPaddingRight();
        int pB = view.getPaddingBottom();

        view.setBackgroundResource(resource);
        view.setPadding(pL, pT, pR, pB);
        return view;
    }
    /**
     * Colours the value view by the field's auth level: "smith" gets blue, "nbe" gets red, and an
     * empty level gets green. Any other level keeps the layout's background.
     */
    public void makeFieldPrivilliges(TextView edt,SettingSubMenuField f){
        String privilliges = f.getAuth();
        if(!privilliges.equals("")){
            if(privilliges.equals("smith")){
                setBackgroundDrawable(edt,R.drawable.spinner_blue_selector);
            }else if(privilliges.equals("nbe")){
                setBackgroundDrawable(edt,R.drawable.sppinner_red_selector);
            }
        }else{
            setBackgroundDrawable(edt, R.drawable.spinner_selector_green);
        }
    }

    /**
     * Fills the row's value view from the controller data, formatted to the field's decimals,
     * links it to the field, registers it for refreshes and wires the slider dialog. The unit and
     * the US setting decide whether the text is converted, and convertible non-degree units are
     * delegated to convertValueFunction.
     */
    protected TextView makeTextField(SettingSubMenuField f,View view1)
    {
        TextView edt = view1.findViewById(R.id.txtSpinnerBoiler1);
        makeFieldPrivilliges(edt, f);
        edt.setTag(f.getUdp());
        // use this list so we can update the values periodically.
        valueFields.add(edt);
        // The udp needs at least two dot segments, so "boiler.temp" gives root "boiler" and item
        // "temp". With fewer segments, indexing throws ArrayIndexOutOfBoundsException, which is
        // not caught here.
        String fieldudproot = f.getUdp().split("\\.")[0];
        String[] FieldRestSegments = f.getUdp().split("\\.");
        String menuItem = "" + FieldRestSegments[1];
        MinMax minMax = MinMaxModel.getInstance().getSingle(fieldudproot, menuItem);

        // Degrees under the US setting: the raw Celsius value is formatted, then converted and
        // rounded. For example, "21.7" with 0 decimals gives "21", then 9×21/5+32 = 69.8, shown as
        // "70".
        if (f.getRawUnitLangRef().equalsIgnoreCase("LNG_DEGREE") && IsConvertToFahrenheit()) {
        // Fields from a root menu other than this screen's are read straight from menu data.
        // Fields of this screen's own root take the branch below.
        if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
            try {

                String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                // The field stores the raw controller value, rounded to whole grams where that
                // applies, not the converted text shown on screen.
                f.setFieldValue(value);
                value = checkForGramsUnit(f, value);
                Integer decimals = minMax.getDecimals();
                if (decimals > 0) {
                    edt.setText(celsiusToFahrenheit(getStringWithDecimals(value, decimals),f.getUdp()));
                } else {
                    edt.setText(celsiusToFahrenheit(String.valueOf(Integer.parseInt(value.split("\\.")[0])),f.getUdp()));
                }
                f.setFieldValue(String.valueOf(value));

            } catch (NullPointerException e) {
                Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
            } catch (NumberFormatException e) {
                Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
            }
        } else {
            try {
                String value;
                // On a screen whose root is "advanced", the value comes from operation data under
                // the bare item name. It is always shown with one decimal and skips the gram
                // rounding.
                if (fieldudproot.equals("advanced")) {

                    value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                    edt.setText(celsiusToFahrenheit(getStringWithDecimals(value, 1), f.getUdp()));

                } else {
                    value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        edt.setText(celsiusToFahrenheit(getStringWithDecimals(value, decimals), f.getUdp()));
                    } else {
                        edt.setText(celsiusToFahrenheit(String.valueOf(Integer.parseInt(value.split("\\.")[0])), f.getUdp()));
                    }
                }
                edt.invalidate();
                f.setFieldValue(String.valueOf(value));
            } catch (NullPointerException e) {
                Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
            } catch (NumberFormatException e) {
                Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
            }

        }
        // Read-only fields are disabled and get the read-only background, while the others open
        // the slider dialog on click. This also runs when reading the value failed, so such a
        // field stays clickable with whatever text it had.
        if (checkReadOnlyValue(f)) {
            edt.setEnabled(false);
            setNewDrawable(edt, R.drawable.spinner_readonly2);
        } else {
            edt.setOnClickListener(new OnEditTextTouched(f, edt));
        }
        f.setEdt(edt);
        edt.invalidate();
        return edt;
        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KG") && IsConvertToFahrenheit()){
            convertValueFunction(edt,f,"LNG_KG");
            Log.e("chaneg Kg","lbs");
            return edt;
        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KW") && IsConvertToFahrenheit()){
            convertValueFunction(edt,f,"LNG_KW");
            Log.e("chaneg KW","Btu");
            return edt;
        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_GRAM") && IsConvertToFahrenheit()){
            convertValueFunction(edt,f,"LNG_GRAM");
            Log.e("chaneg g","OZ");
            return edt;
        }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_CM") && IsConvertToFahrenheit()){
            convertValueFunction(edt,f,"LNG_CM");
            Log.e("chaneg g","OZ");
            return edt;
        }
        else {
            // Without conversion the same reading rules apply and the value is shown in the
            // controller's own units.
            if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
                try {

                    String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    f.setFieldValue(value);
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        edt.setText(getStringWithDecimals(value, decimals));
                    } else {
                        // Zero decimals shows only the integer part, without rounding, so "21.7"
                        // gives "21".
                        edt.setText(String.valueOf(Integer.parseInt(value.split("\\.")[0])));
                    }
                    f.setFieldValue(String.valueOf(value));

                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }
            } else {
                try {
                    String value;
                    if (fieldudproot.equals("advanced")) {

                        value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                        edt.setText(getStringWithDecimals(value, 1));

                    } else {
                        value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                        value = checkForGramsUnit(f, value);
                        Integer decimals = minMax.getDecimals();
                        if (decimals > 0) {
                            edt.setText(getStringWithDecimals(value, decimals));
                        } else {
                            edt.setText(String.valueOf(Integer.parseInt(value.split("\\.")[0])));
                        }
                    }
                    edt.invalidate();
                    f.setFieldValue(String.valueOf(value));
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }

            }
            if (checkReadOnlyValue(f)) {
                edt.setEnabled(false);
                setNewDrawable(edt, R.drawable.spinner_readonly2);
            } else {
                edt.setOnClickListener(new OnEditTextTouched(f, edt));
            }
            f.setEdt(edt);
            edt.invalidate();
            return edt;
        }
    }


    /**
     * Refresh counterpart of convertValueFunction, used by the polling update. The controller
     * value is cut to the field's decimals and passed through the converter picked by the unit
     * key, so 10.5 kg with 1 decimal gives kgToLbs("10.5") = 23.15, shown as "23". Dropdown fields
     * show their option label unconverted, and an unknown key changes nothing.
     */
    private void convertValueFunctionUpdateValue(TextView v,SettingSubMenuField f, String converter) {
        if(converter.equalsIgnoreCase("LNG_KG")) {
            MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(f.getUdp());

            if (f.getFieldstype().equals("text")) {
                MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                v.setText(kgToLbs(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals())));

            } else if (f.getFieldstype().equals("dropdown")) {

                for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                    if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                        v.setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                    }

                }
            }
        } else if(converter.equalsIgnoreCase("LNG_KW")){
            MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(f.getUdp());
            if (f.getFieldstype().equals("text")) {
                MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                // For example, 25 kW gives 25 × 3412.142 / 1000 = 85.30, shown as "85".
                v.setText(kwToBtu(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals())));

            } else if (f.getFieldstype().equals("dropdown")) {

                for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                    if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                        v.setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                    }

                }
            }
        } else if(converter.equalsIgnoreCase("LNG_GRAM")){
            MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(f.getUdp());
            if (f.getFieldstype().equals("text")) {
                MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                // For example, 500 g gives 500 × 0.0353 = 17.65, shown as "18".
                v.setText(gToOz(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals())));

            } else if (f.getFieldstype().equals("dropdown")) {

                for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                    if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                        v.setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                    }

                }
            }
        } else if(converter.equalsIgnoreCase("LNG_CM")){
            MenuField menuField = ControllerDataModel.getInstance().getMenuData().get(f.getUdp());
            if (f.getFieldstype().equals("text")) {
                MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
                // For example, 30 cm gives 30 × 0.3937 = 11.81, shown as "12".
                v.setText(cmToIn(getStringWithSameNumberOfDecimals(menuField.getValue(), minMax.getDecimals())));

            } else if (f.getFieldstype().equals("dropdown")) {

                for (DropDownfieldsets item : settingMenu.getArrayDropDownfieldsets()) {
                    if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                        v.setText(LanguageLoaderSingleton.getStringFromLanguage(item.getFieldFromValue(menuField.getValue()).getDropDownfieldsetsFieldstxtid()));
                    }

                }
            }
        }
    }

    /**
     * Initial fill for kilogram, kilowatt, gram and centimetre fields under the US setting. It
     * follows makeTextField's reading rules, wraps the formatted value in the matching converter,
     * then wires read-only state and the slider listener. It returns the view it was given, and an
     * unknown key leaves that view untouched.
     */
    private TextView convertValueFunction(TextView edt,SettingSubMenuField f, String converter) {

        if(converter.equalsIgnoreCase("LNG_KG")) {
            String fieldudproot = f.getUdp().split("\\.")[0];
            String[] FieldRestSegments = f.getUdp().split("\\.");
            String menuItem = "" + FieldRestSegments[1];
            MinMax minMax = MinMaxModel.getInstance().getSingle(fieldudproot, menuItem);
            // The reading rules are the same as in makeTextField: other roots come from menu data,
            // this screen's "advanced" root comes from operation data with one decimal, and
            // everything else comes from menu data.
            if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
                try {

                    String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    f.setFieldValue(value);
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        // With decimals the value is formatted first, but kgToLbs still rounds to
                        // a whole pound: "10.25" with 2 decimals gives 22.597, shown as "23".
                        edt.setText(kgToLbs(getStringWithDecimals(value, decimals)));
                    } else {
                        edt.setText(kgToLbs(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                    }
                    f.setFieldValue(String.valueOf(value));

                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }
            } else {
                try {
                    String value;
                    if (fieldudproot.equals("advanced")) {

                        value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                        edt.setText(kgToLbs(getStringWithDecimals(value, 1)));

                    } else {
                        value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                        value = checkForGramsUnit(f, value);
                        Integer decimals = minMax.getDecimals();
                        if (decimals > 0) {
                            edt.setText(kgToLbs(getStringWithDecimals(value, decimals)));
                        } else {
                            edt.setText(kgToLbs(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                        }
                    }
                    edt.invalidate();
                    f.setFieldValue(String.valueOf(value));
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }

            }
            // Read-only handling and the slider listener match makeTextField, and they are applied
            // even when reading the value failed.
            if (checkReadOnlyValue(f)) {
                edt.setEnabled(false);
                setNewDrawable(edt, R.drawable.spinner_readonly2);
            } else {
                edt.setOnClickListener(new OnEditTextTouched(f, edt));
            }
            f.setEdt(edt);
            edt.invalidate();
        } else if(converter.equalsIgnoreCase("LNG_KW")){
            // Same steps as the kilogram branch, using kwToBtu.
            String fieldudproot = f.getUdp().split("\\.")[0];
            String[] FieldRestSegments = f.getUdp().split("\\.");
            String menuItem = "" + FieldRestSegments[1];
            MinMax minMax = MinMaxModel.getInstance().getSingle(fieldudproot, menuItem);
            if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
                try {

                    String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    f.setFieldValue(value);
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        edt.setText(kwToBtu(getStringWithDecimals(value, decimals)));
                    } else {
                        edt.setText(kwToBtu(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                    }
                    f.setFieldValue(String.valueOf(value));

                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }
            } else {
                try {
                    String value;
                    if (fieldudproot.equals("advanced")) {

                        value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                        edt.setText(kwToBtu(getStringWithDecimals(value, 1)));

                    } else {
                        value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                        value = checkForGramsUnit(f, value);
                        Integer decimals = minMax.getDecimals();
                        if (decimals > 0) {
                            edt.setText(kwToBtu(getStringWithDecimals(value, decimals)));
                        } else {
                            edt.setText(kwToBtu(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                        }
                    }
                    edt.invalidate();
                    f.setFieldValue(String.valueOf(value));
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }

            }
            if (checkReadOnlyValue(f)) {
                edt.setEnabled(false);
                setNewDrawable(edt, R.drawable.spinner_readonly2);
            } else {
                edt.setOnClickListener(new OnEditTextTouched(f, edt));
            }
            f.setEdt(edt);
            edt.invalidate();
        } else if(converter.equalsIgnoreCase("LNG_GRAM")){
            String fieldudproot = f.getUdp().split("\\.")[0];
            String[] FieldRestSegments = f.getUdp().split("\\.");
            String menuItem = "" + FieldRestSegments[1];
            MinMax minMax = MinMaxModel.getInstance().getSingle(fieldudproot, menuItem);
            if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
                try {

                    String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    f.setFieldValue(value);
                    // checkForGramsUnit has already rounded the value to whole grams before gToOz
                    // runs. So "12.6" becomes "13", then 13 × 0.0353 = 0.46, shown as "0".
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        edt.setText(gToOz(getStringWithDecimals(value, decimals)));
                    } else {
                        edt.setText(gToOz(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                    }
                    f.setFieldValue(String.valueOf(value));

                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }
            } else {
                try {
                    String value;
                    if (fieldudproot.equals("advanced")) {

                        value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                        edt.setText(gToOz(getStringWithDecimals(value, 1)));

                    } else {
                        value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                        value = checkForGramsUnit(f, value);
                        Integer decimals = minMax.getDecimals();
                        if (decimals > 0) {
                            edt.setText(gToOz(getStringWithDecimals(value, decimals)));
                        } else {
                            edt.setText(gToOz(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                        }
                    }
                    edt.invalidate();
                    f.setFieldValue(String.valueOf(value));
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }

            }
            if (checkReadOnlyValue(f)) {
                edt.setEnabled(false);
                setNewDrawable(edt, R.drawable.spinner_readonly2);
            } else {
                edt.setOnClickListener(new OnEditTextTouched(f, edt));
            }
            f.setEdt(edt);
            edt.invalidate();
        }else if(converter.equalsIgnoreCase("LNG_CM")){
            // Same steps as the kilogram branch, using cmToIn.
            String fieldudproot = f.getUdp().split("\\.")[0];
            String[] FieldRestSegments = f.getUdp().split("\\.");
            String menuItem = "" + FieldRestSegments[1];
            MinMax minMax = MinMaxModel.getInstance().getSingle(fieldudproot, menuItem);
            if (!fieldudproot.equals(settingsXmlFile.split("\\.")[0])) {
                try {

                    String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                    f.setFieldValue(value);
                    value = checkForGramsUnit(f, value);
                    Integer decimals = minMax.getDecimals();
                    if (decimals > 0) {
                        edt.setText(cmToIn(getStringWithDecimals(value, decimals)));
                    } else {
                        edt.setText(cmToIn(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                    }
                    f.setFieldValue(String.valueOf(value));

                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }
            } else {
                try {
                    String value;
                    if (fieldudproot.equals("advanced")) {

                        value = (String) ControllerDataModel.getInstance().getOperationData().get(menuItem);

                        edt.setText(cmToIn(getStringWithDecimals(value, 1)));

                    } else {
                        value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
                        value = checkForGramsUnit(f, value);
                        Integer decimals = minMax.getDecimals();
                        if (decimals > 0) {
                            edt.setText(cmToIn(getStringWithDecimals(value, decimals)));
                        } else {
                            edt.setText(cmToIn(String.valueOf(Integer.parseInt(value.split("\\.")[0]))));
                        }
                    }
                    edt.invalidate();
                    f.setFieldValue(String.valueOf(value));
                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("null pointer exception reading" + f.getUdp());
                } catch (NumberFormatException e) {
                    Logs.getInstance().createLog("NumberFormat exception reading" + f.getUdp());
                }

            }
            if (checkReadOnlyValue(f)) {
                edt.setEnabled(false);
                setNewDrawable(edt, R.drawable.spinner_readonly2);
            } else {
                edt.setOnClickListener(new OnEditTextTouched(f, edt));
            }
            f.setEdt(edt);
            edt.invalidate();
        }
        return edt;
    }




    /**
     * Builds the value view like a text field, then gives it a plain number-entry dialog in place
     * of the slider.
     */
    protected TextView makeNumpad(final SettingSubMenuField f, View view1) {
            final  TextView valueField = makeTextField(f, view1);
        // This replaces the slider listener that makeTextField attached, though that listener
        // stays registered in onClickListeners. A read-only field is disabled, so this listener
        // does not fire for it.
        valueField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText edt = new EditText(SetupBaseActivity.this);
                // Requests a numeric keyboard without the decimal or sign flags. The box starts
                // with the field's stored value, with the cursor placed at the end.
                edt.setInputType(InputType.TYPE_CLASS_NUMBER);
                edt.setText(f.getFieldValue());
                AlertDialog.Builder alert = new AlertDialog.Builder(SetupBaseActivity.this);
                alert.setView(edt);
                alert.setMessage(f.getFieldsTxtId());

                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Validation, saving and hiding the keyboard all happen in
                        // saveNumPadValues.
                        saveNumPadValues(edt, f,valueField);
                    }
                });

                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                    }
                });

                alert.show();
                edt.requestFocus();
                edt.setSelection(edt.getText().length());
            }
        });
        return valueField;
    }

    /**
     * Parses the entered number, checks it against the field's min and max in the units currently
     * shown, and on success formats it, updates the view and the field, and sends it. A value
     * outside the range, or text that does not parse, shows an error dialog with the allowed
     * interval instead.
     */
    public void saveNumPadValues(EditText edt,SettingSubMenuField f, TextView valueField){
          Double value = (double) 0.0;
        MinMax minMax = MinMaxModel.getInstance().getSingle(f.getMenu(), f.getMenuItem());
        boolean parseSuccess;
        try {
            // On a parse failure value stays 0.0 and parseSuccess is false, which sends every
            // branch below to the error dialog.
            value = Double.parseDouble(edt.getText().toString()); // we can parse it.
            parseSuccess = true;
        } catch (NumberFormatException e) {
            Logs.getInstance().createLog("invalid number entered in numpad - " + e.toString());
            parseSuccess = false;
        }
        if (!f.getRawUnitLangRef().equalsIgnoreCase("LNG_DEGREE") || !IsConvertToFahrenheit()) {
            if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KG") && IsConvertToFahrenheit()) {
                // The bounds are converted with the same whole-number rounding as the display, so
                // the entered number is checked in pounds. A range of 0–100 kg becomes 0–220,
                // because 100 × 2.20462 = 220.46 rounds to 220.
                double minvalue = Double.parseDouble(kgToLbs(String.valueOf(minMax.getMin())));
                double maxvalue = Double.parseDouble(kgToLbs(String.valueOf(minMax.getMax())));
                // The bounds are inclusive, so a value equal to the min or the max is accepted.
                if (parseSuccess && !(value < minvalue) && !(value > maxvalue)) {
                    // The value is formatted with the field's decimals in the default locale, then
                    // ',' is replaced by '.', so 22.46 with 1 decimal gives "22.5". The view
                    // instead gets the raw double's text, here "22.46".
                    String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                    valueField.setText("" + value);
                    f.setFieldValue(valueString);

                    saveValues(f);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                } else {
                    AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                    inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minvalue + " - " + maxvalue);
                    inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                    inner.show();
                }

            }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_KW") && IsConvertToFahrenheit()){

                // A range of 5–25 kW becomes 17–85, because 5 × 3.412 = 17.06 and 25 × 3.412 =
                // 85.30.
                double minvalue = Double.parseDouble(kwToBtu(String.valueOf(minMax.getMin())));
                double maxvalue = Double.parseDouble(kwToBtu(String.valueOf(minMax.getMax())));
                if (parseSuccess && !(value < minvalue) && !(value > maxvalue)) {
                    String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                    valueField.setText("" + value);
                    f.setFieldValue(valueString);

                    saveValues(f);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                } else {
                    AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                    inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minvalue + " - " + maxvalue);
                    inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                    inner.show();
                }
            }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_GRAM") && IsConvertToFahrenheit()){

                // A range of 0–1000 g becomes 0–35, because 1000 × 0.0353 = 35.3.
                double minvalue = Double.parseDouble(gToOz(String.valueOf(minMax.getMin())));
                double maxvalue = Double.parseDouble(gToOz(String.valueOf(minMax.getMax())));
                if (parseSuccess && !(value < minvalue) && !(value > maxvalue)) {
                    String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                    valueField.setText("" + value);
                    f.setFieldValue(valueString);

                    saveValues(f);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                } else {
                    AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                    inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minvalue + " - " + maxvalue);
                    inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                    inner.show();
                }
            }else if(f.getRawUnitLangRef().equalsIgnoreCase("LNG_CM") && IsConvertToFahrenheit()){

                // A range of 10–50 cm becomes 4–20, because 3.937 rounds to 4 and 19.685 rounds to
                // 20.
                double minvalue = Double.parseDouble(cmToIn(String.valueOf(minMax.getMin())));
                double maxvalue = Double.parseDouble(cmToIn(String.valueOf(minMax.getMax())));
                if (parseSuccess && !(value < minvalue) && !(value > maxvalue)) {
                    String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                    valueField.setText("" + value);
                    f.setFieldValue(valueString);

                    saveValues(f);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                } else {
                    AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                    inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minvalue + " - " + maxvalue);
                    inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                    inner.show();
                }
            }

            else {
                // Without conversion the number is checked against the controller's own min and
                // max, and the view shows the formatted string.
                if (parseSuccess && !(value < minMax.getMin()) && !(value > minMax.getMax())) {
                    String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                    valueField.setText(valueString);
                    f.setFieldValue(valueString);

                    saveValues(f);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                } else {
                    AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                    inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minMax.getMin() + " - " + minMax.getMax());
                    inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                    inner.show();
                }
            }
        } else {
            // A range of 0–85 °C becomes 32–185 °F. For udps listed by
            // Constants.differenceCovertCelsiusToFahrenheit only the 1.8 factor applies, so 0–10
            // becomes 0–18.
            double minvalue = Double.parseDouble(celsiusToFahrenheit(String.valueOf(minMax.getMin()),f.getUdp()));
            double maxvalue = Double.parseDouble(celsiusToFahrenheit(String.valueOf(minMax.getMax()),f.getUdp()));

            if (parseSuccess && !(value < minvalue) && !(value > maxvalue)) {
                String valueString = String.format("%." + minMax.getDecimals() + "f", value).replace(",", ".");
                valueField.setText("" + value);
                f.setFieldValue(valueString);

                saveValues(f);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

            } else {
                AlertDialog.Builder inner = new AlertDialog.Builder(SetupBaseActivity.this);
                inner.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_valid_interval") + " " + minvalue + " - " + maxvalue);
                inner.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                inner.show();
            }
        }

        // The keyboard is hidden again at the end whatever the outcome, including after an error
        // dialog has been shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }
    /**
     * Shows the translated label of the field's current option and wires an option-list dialog.
     * The value view is also registered in valueFields so that polling refreshes its label.
     */
    protected TextView makeDropdownField(SettingSubMenuField f,View view1) {

        final String udpRoot = f.getUdp().split("\\.")[0];
        final String udpMenuItem = "" + f.getUdp().split("\\.")[1];

        final TextView edt = view1.findViewById(R.id.txtSpinnerBoiler1);
        edt.setTag(f.getUdp());
        makeFieldPrivilliges(edt, f);
        edt.setTag(f.getUdp());
        f.setEdt(edt);
        // use this list so we can update the values periodically.
        valueFields.add(edt);



        try {

            // A field with no menu data keeps its previous fieldValue, and the failure is only
            // logged.
            String value = ControllerDataModel.getInstance().getMenuData().get(f.getUdp()).getValue();
            f.setFieldValue(String.valueOf(value));
        } catch (NullPointerException e) {
            Log.d(TAG, e.getMessage() + " for: " + f.getUdp());
        }


        // check if we can get a name from a dictionary
        ArrayList<DropDownfieldsets> downfieldsetsFields = settingMenu.getArrayDropDownfieldsets();

        // Each fieldset whose name equals the field's fieldset sets the text and the listener.
        // With no match, the view keeps its layout text and gets no click listener.
        for (final DropDownfieldsets item : downfieldsetsFields) {
            if (item.getDropDownfieldsetsName().equals(f.getFieldset())) {
                try {
                    String currentValue = f.getFieldValue();
                    DropDownfieldsetsFields current = item.getFieldFromValue(currentValue);
                    String currentValueText;
                    if (current == null) {
                        // A value with no matching option is shown as the raw value.
                        currentValueText = currentValue;
                    } else {
                        currentValueText = LanguageLoaderSingleton.getStringFromLanguage(current.getDropDownfieldsetsFieldstxtid());
                    }

                    // This ListView only carries the adapter to the click listener, which reuses
                    // that same adapter in its own dialog list.
                    final ListView list = new ListView(getApplicationContext());
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    final DropDownArrayAdaptor dataAdapter = new DropDownArrayAdaptor(
                            SetupBaseActivity.this, showTabletLayout()?R.layout.tablet_row_gallery_list:R.layout.row_gallery_list,
                            filterDropDownforVersion(item.getDropDownfieldsetsFields()));
                    list.setAdapter(dataAdapter);

                    edt.setText(currentValueText);
                    if (checkReadOnlyValue(f)) {
                        edt.setEnabled(false);
                        setNewDrawable(edt, R.drawable.spinner_readonly2);
                    } else {
                        edt.setOnClickListener(new OnEditTextTouchedForSpinner(f,list,edt,item));
                    }


                } catch (NullPointerException e) {
                    Logs.getInstance().createLog("SettingsActivity -- Null exception reading from " + f.getUdp());
                }
            }
        }


        return edt;
    }

    /**
     * Lets subclasses in this package drop options before they reach the adapter. This default
     * returns the list as given.
     */
    ArrayList<DropDownfieldsetsFields> filterDropDownforVersion(ArrayList<DropDownfieldsetsFields> list){
        return list;
    }

    /**
     * Same padding-preserving background swap as setBackgroundDrawable, without returning the
     * view.
     */
    public void setNewDrawable(View edt, int drawResource)
    {
        int pL = edt.getPaddingLeft();
        int pT = edt.getPaddingTop();
        int pR = edt.getPaddingRight();
        int pB = edt.getPaddingBottom();
        edt.setBackgroundResource(drawResource);
        edt.setPadding(pL, pT, pR, pB);
    }


    /**
     * Returns the first registered value view whose tag equals the udp, or null when there is
     * none.
     */
    protected View getEdtByTag(String tag) {
        for (View v : valueFields) {
            if (v.getTag().toString().equals(tag)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Converts a Celsius string to Fahrenheit and rounds it to a whole number. The udp decides
     * which formula applies.
     */
    public static String celsiusToFahrenheit(String celsius,String udp){
        boolean exsistInString = false;
        for (int i = 0; i < Constants.differenceCovertCelsiusToFahrenheit().length; i++) {
            if(Constants.differenceCovertCelsiusToFahrenheit()[i].equalsIgnoreCase(udp)){
                exsistInString = true;
                break;
            }
        }
        if(exsistInString){
            // Listed udps, matched ignoring case, get only the 1.8 factor, so 10 gives 18. All
            // others get the full formula, so 20 gives 68 and −40 gives −40.
            Double fahren =1.8 * Double.parseDouble(String.valueOf(celsius));
            long l = Math.round(fahren);
            return String.valueOf(l);
        }else {
            Double fahren = ((9 * Double.parseDouble(String.valueOf(celsius))) / 5) + 32;
            long l = Math.round(fahren);
            return String.valueOf(l);
        }

    }

    /**
     * Each converter parses the text, scales it and rounds with Math.round to a whole number, so
     * 10 kg gives 22.05, shown as "22". Text that does not parse throws NumberFormatException.
     */
    public static String kgToLbs(String kg){
        Double lbs = Double.parseDouble(kg) * 2.20462;
        long l = Math.round(lbs);
        return String.valueOf(l);
    }
    public static String kwToBtu(String kw){
        // The product is divided by 1000 before rounding, so 1 kW gives 3.41, shown as "3".
        Double kwToBtu = (Double.parseDouble(kw) * 3412.142)/1000;
        long l = Math.round(kwToBtu);
        return String.valueOf(l);
    }
    public static String gToOz(String g){
        Double gr = Double.parseDouble(g) * 0.0353;
        long l = Math.round(gr);
        return String.valueOf(l);
    }
    public static String cmToIn(String cm){
        Double gr = Double.parseDouble(cm) * 0.3937;
        long l = Math.round(gr);
        return String.valueOf(l);
    }

    /**
     * Grams are shown as whole numbers: the value of a field in grams is rounded to whole grams.
     * Values of other units are returned unchanged.
     */
    protected String checkForGramsUnit(SettingSubMenuField f, String value) {
        if (value != null && "LNG_GRAM".equalsIgnoreCase(f.getRawUnitLangRef())) {
            try {
                // Math.round rounds halves up, so "12.5" gives "13" and "-12.5" gives "-12".
                return String.valueOf(Math.round(Double.parseDouble(value)));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }


    /**
     * Inverse of the full Fahrenheit formula, without rounding: "212" gives 100.0 and "70" gives
     * 21.11….
     */
    public static Double FahrenheitTocelsius(String fa){
        Double c = (Double.parseDouble(String.valueOf(fa)) - 32);
        c = (c * 5) / 9;
        return  c;
    }



    /**
     * Click listener of a text field. It opens a dialog with a range slider for the field's min
     * and max, immediately hands over to the numpad dialog, and keeps the chosen value in
     * currentValue until Save sends it.
     */
    public class OnEditTextTouched implements View.OnClickListener {
        String currentValue;
        SettingSubMenuField field;
        TextView edt;
        AlertDialog alertDialog;
        ImageView showNumpad;

        public OnEditTextTouched(SettingSubMenuField field, TextView edt) {
            this.field = field;
            this.edt = edt;
            // Registering in the constructor means a listener is recorded even if a later
            // setOnClickListener replaces it on the view.
            onClickListeners.put(field,this);
        }

        @Override
        public void onClick(View v) {
            // When shouldShowPasswordDiag says so for the field's auth level, showPasswordDialog
            // is shown and the value dialog is not opened.
            if (shouldShowPasswordDiag(field.getAuth())) {
                showPasswordDialog(field.getAuth(), v);
            } else {
                    // Clearing appClicked lets numpadAlert post a NumPadSavedEvent when this field
                    // is saved from the numpad.
                    field.setAppClicked(false);
                final AlertDialog.Builder alert = new AlertDialog.Builder(SetupBaseActivity.this);

                alert.setTitle(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()));
                LayoutInflater inflater = SetupBaseActivity.this.getLayoutInflater();
                FrameLayout frame = new FrameLayout(SetupBaseActivity.this.getApplicationContext());
                View sliderView;
                if(showTabletLayout() ){
                    sliderView = inflater.inflate(R.layout.tablet_boilersliderpopup, frame, false);
                }else{
                    sliderView = inflater.inflate(R.layout.boilersliderpopup, frame, false);
                }
                frame.addView(sliderView);
                showNumpad = (ImageView) sliderView.findViewById(R.id.showNumpad);
                alert.setView(frame);

                // The displayed text, possibly converted, becomes both the value that Cancel
                // restores and the field's stored value for now.
                final String oldValue = edt.getText().toString();
                field.setFieldValue(oldValue);
                currentValue = oldValue;

                final MinMax minMax = MinMaxModel.getInstance().getSingle(field.getMenu(), field.getMenuItem());
                LinearLayout seekbarLayout = (LinearLayout) frame.findViewById(R.id.layoutSeekbar);

                TextViewMin = (TextView) frame.findViewById(R.id.TextViewMin);
                TextViewMax = (TextView) frame.findViewById(R.id.TextViewMax);

                if (minMax != null) {
                    // Fields with decimals use a Double bar set to the field's decimals; the
                    // others use an Integer bar.
                    if (minMax.getDecimals() > 0) {
                        RangeSeekBar<Double> rangeBar;
                        rangeBar = (RangeSeekBar) seekbarLayout.findViewById(R.id.seekBar2);

                        rangeBar.setNumberOfDecimals(minMax.getDecimals());
                        String interval = field.getInterval();
                        Double intervalValue ;
                        // With no interval on the field, 0.5 is used only to round the min and max
                        // labels; the bar keeps its own step.
                        if (!"".equals(interval)) {
                             intervalValue = Double.parseDouble(interval);
                            rangeBar.setInterval(intervalValue);
                        } else {
                             intervalValue = 0.5;
                        }
                        TextViewMin.setText(String.valueOf(rangeBar.roundToInterval(minMax.getMin(), intervalValue)));
                        TextViewMax.setText(String.valueOf(rangeBar.roundToInterval(minMax.getMax(), intervalValue)));
                        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                                // The bar is used with a single thumb: only maxValue is shown and
                                // kept as currentValue.
                                String value = bar.getDecimalFormatter().format(maxValue);
                                edt.setText(value);
                                currentValue = value;
                                edt.invalidate();
                            }
                        });
                        Double currentValue;
                        try {
                            // Text that does not parse, such as "N/A", starts the thumb at the
                            // minimum.
                            currentValue = Double.parseDouble(edt.getText().toString());
                        } catch (NumberFormatException e) {
                            currentValue = Double.valueOf(minMax.getMin());
                        }

                        rangeBar.setRangeValues(minMax.getMin(), minMax.getMax());
                        rangeBar.setNotifyWhileDragging(true);
                        rangeBar.setSelectedMaxValue(currentValue);
                    } else {
                        RangeSeekBar<Integer> rangeBar;
                        rangeBar = (RangeSeekBar) seekbarLayout.findViewById(R.id.seekBar2);
                        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                                String value = String.valueOf(maxValue);
                                edt.setText(value);
                                currentValue = value;
                                edt.invalidate();
                            }
                        });
                        // On the integer path the bar is set up only when the text is not "N/A";
                        // otherwise the slider is left unconfigured.
                        String valueString = edt.getText().toString();
                        if (!valueString.equals("N/A")) {
                            Integer currentValue = Integer.parseInt(valueString);

                            String interval = field.getInterval();
                            Double intervalValue ;
                            if (!"".equals(interval)) {
                                intervalValue = Double.parseDouble(interval);
                                rangeBar.setInterval(intervalValue);
                            } else {
                                 intervalValue = 0.5;
                            }
                            TextViewMin.setText(String.format("%.0f",rangeBar.roundToInterval(minMax.getMin(), intervalValue)));
                            TextViewMax.setText(String.format("%.0f",rangeBar.roundToInterval(minMax.getMax(), intervalValue)));

                            // The min and max are truncated to ints for the bar, so 10.9 becomes
                            // 10.
                            rangeBar.setRangeValues(Double.valueOf(minMax.getMin()).intValue(), Double.valueOf(minMax.getMax()).intValue());
                            rangeBar.setNotifyWhileDragging(true);
                            rangeBar.setSelectedMaxValue(currentValue);
                        }
                    }
                }


                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel restores the text shown before the dialog, undoing any live
                        // slider updates.
                        dialog.cancel();
                        edt.setText(oldValue);
                    }
                });


                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save writes the slider's last value into the field and the view and
                        // sends it. If the slider was not moved, that value is the text from
                        // before.
                        field.setFieldValue(currentValue);
                        edt.setText(currentValue);
                        saveValues(field);


                    }
                });
                alertDialog = alert.create();
                alertDialog.show();
                // The numpad replaces the slider dialog: it opens prefilled with the current text,
                // and the slider dialog is dismissed.
                showNumpad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String infoText = null;
                        if (field.getInfo() != null) {
                            // Line breaks written as "<br />" or "{newline}" in the info text
                            // become blank lines.
                            infoText = LanguageLoaderSingleton.getStringFromLanguage(field.getInfo()).replace("<br />", "\n\n").replace("{newline}", "\n\n");
                        }
                        new numpadAlert(SetupBaseActivity.this, field, edt, infoText).show();
                        alertDialog.dismiss();
                    }
                });

                // automatically open numpad for numbers
                this.performNumpadClick();
             }
        }

    /**
     * onClick must run first, because showNumpad is assigned there; if this is called before, it
     * throws NullPointerException.
     */
    public void performNumpadClick() {
        showNumpad.performClick();
    }
}



    /**
     * Click listener of a dropdown field. It shows the shared option adapter in a dialog with the
     * current choice checked, adds live wireless sensors for certain udps, loads input or output
     * mappings where needed, and sends the chosen option's value on Save.
     */
    public class OnEditTextTouchedForSpinner implements View.OnClickListener {
        SettingSubMenuField field;
        DropDownfieldsets set;
        ListView list;
        TextView edt;
        DropDownfieldsetsFields currentValue;

        public OnEditTextTouchedForSpinner(SettingSubMenuField field, ListView list, TextView edt, DropDownfieldsets set) {
            this.edt = edt;
            this.list = list;
            this.field = field;
            this.set = set;
            onClickListeners.put(field,this);
        }

        @Override
        public void onClick(View v) {
            if (shouldShowPasswordDiag(field.getAuth())) {
                showPasswordDialog(field.getAuth(), v);
            } else {

                final DropDownArrayAdaptor dataAdapter = (DropDownArrayAdaptor) list.getAdapter();

                boolean isWifiSensorAllowed = false;
                // Only these four udps accept wireless sensors as options.
                final String wifiSensorUdpListPatterns[] = {"hot_water.input", "weather.input_reference","weather2.input_reference","boiler.ext_input"};

                for (int i = 0; i < wifiSensorUdpListPatterns.length; i++) {
                    if (field.getUdp().equals(wifiSensorUdpListPatterns[i])) {
                        isWifiSensorAllowed = true;
                        break;
                    }
                }
                if (isWifiSensorAllowed) {
                    // we need at this point get a list of sensors that are available so we can show it
                    RemoteSensorController.ReadSensorValues readTask = new RemoteSensorController.ReadSensorValues(new RemoteSensorController.ReadSensorValues.OnRemoteSensorListener() {
                        @Override
                        public void onRead(ArrayList<RemoteSensor> sensors) {
                            String fieldName;
                            for (RemoteSensor sensor : sensors) {
                                // The label carries the MAC, temperature, seconds since the last
                                // reading, timeout and transmission count, while the option's
                                // value is the MAC alone.
                                fieldName = "wifi-" + sensor.getMac() + " (" + sensor.getTemp() + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE") + " - " + LanguageLoaderSingleton.getStringFromLanguage("LNG_LAST") + " " + sensor.getSecondsSinceLastReading() + "s - " + LanguageLoaderSingleton.getStringFromLanguage("LNG_MAX_TIMEOUT") + " " + sensor.getTimeout() + " " + LanguageLoaderSingleton.getStringFromLanguage("LNG_TOTAL") + " " + sensor.getTransmissionsSent() + ")";

                                DropDownfieldsetsFields field = new DropDownfieldsetsFields();
                                field.setDropDownfieldsetsFieldstxtid(fieldName);
                                field.setDropDownfieldsetsFieldsvalue(sensor.getMac());
                                field.setIsEnabled(true);
                                // Sensors reporting 900 or more are skipped, as are MACs for which
                                // dataAdapter.getPosition returns true. New sensors are inserted
                                // at index 1, after the first option.
                                if (sensor.getTemp() < 900 && !dataAdapter.getPosition(sensor.getMac())) {
                                    dataAdapter.insert(field, 1);
                                }
                            }
                        }
                    });
                    readTask.execute();
                }
                // pos is where the stored value's option sits in the adapter. It is checked in the
                // dialog list and copied to DropDownArrayAdaptor.currentSelection for mapped
                // fieldsets.
                currentValue = set.getFieldFromValue(field.getFieldValue());
                int pos = dataAdapter.getPosition(currentValue);

                LayoutInflater inlater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View v2 = inlater.inflate(showTabletLayout()?R.layout.tablet_country_dialog_fragment:R.layout.country_dialog_fragment, null);
                TextView orgValue = (TextView) v2.findViewById(R.id.txtCurrent);
                if (currentValue != null) {
                    orgValue.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_current_selected") + ": " + LanguageLoaderSingleton.getStringFromLanguage(currentValue.DropDownfieldsetsFieldstxtid));
                }

                final ListView newList = (ListView) v2.findViewById(R.id.dialoglist);
                newList.setAdapter(dataAdapter);

                newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        view.setSelected(true);
                        // A tap only records the choice; nothing is sent until Save.
                        currentValue = (DropDownfieldsetsFields) newList.getItemAtPosition(position);
                    }
                });

                final AlertDialog.Builder alert = new AlertDialog.Builder(SetupBaseActivity.this);
                alert.setTitle(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()));
                alert.setView(v2);

                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (field != null) {
                            if (currentValue != null) {
                                field.setFieldValue(currentValue.getDropDownfieldsetsFieldsvalue());
                                // The view shows only the first space-separated word of the chosen
                                // label, so a sensor label gives "wifi-" followed by its MAC.
                                String stringValue = LanguageLoaderSingleton.getStringFromLanguage(currentValue.getDropDownfieldsetsFieldstxtid()).split(" ")[0];
                                edt.setText(stringValue);
                                list.setSelection(newList.getSelectedItemPosition());
                                // send the selected value to the controller

                                saveValues(field);
                            }
                        }
                    }
                });

                newList.setItemChecked(pos, true);

                // Output and input fieldsets show the dialog only after their mapping task
                // finishes. The static DropDownArrayAdaptor fields are shared by every adapter, so
                // each path resets the ones it does not use.
                if (field.getFieldset().startsWith("outputs")) {
                    DropDownArrayAdaptor.currentSelection = pos;
                    getOuputMappingsTask = new getOuputMappings();
                    getOuputMappingsTask.execute(alert);
                } else if(field.getFieldset().startsWith("inputs")){
                    DropDownArrayAdaptor.currentSelection = pos;
                    DropDownArrayAdaptor.outputMappings = null; // we need this to know what array adaptor to use down the line
                    DropDownArrayAdaptor.inputMappings = new ArrayMap<String, List<String>>();
                    getInputMappings = new getInputMappings();
                    getInputMappings.execute(alert);
                }else {
                    DropDownArrayAdaptor.outputMappings = null; // we need this to know what array adaptor to use down the line
                    alert.show();
                }
            }
        }
    }

    /**
     * Sends one field's value to the controller off the main thread, reads it back, and on the
     * main thread either refreshes every value view or shows an error toast.
     */
    protected class SaveSettingTask extends AsyncTask<SettingSubMenuField, Void, Boolean> {

        SettingSubMenuField f;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(SettingSubMenuField... Params) {
            boolean success = false;
             SettingSubMenuField settingSubMenuField = Params[0];
            f = settingSubMenuField;
            try {
                // requestSet sends the field's current value string. The value is then read back
                // into the menu data so that the refresh shows what the controller holds.
                success = ControllerConnection.getInstance().requestSet(settingSubMenuField.getUdp(), settingSubMenuField.getFieldValue());
                getValuesForField(settingSubMenuField.Fieldudp);
            } catch (IOException e) {
                // An I/O or parse failure from the set leaves success false, which leads to the
                // error toast.
                Logs.getInstance().createLog(e.toString());
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Runs on the main thread, and is skipped when onStop has cancelled the task.
            if (success) {

                valuesSavedWithSuccess(f);
                updateAllValueFieldsFromNewSettingsValues();
            } else {
                Toast.makeText(getApplicationContext(), LanguageLoaderSingleton.getStringFromLanguage("lng_error_saving_setting"), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reads the stored language on every call and returns true only when it equals "lang_us",
     * ignoring case. This single switch gates every conversion in this class, covering weights,
     * power, grams and lengths as well as degrees.
     */
    public boolean IsConvertToFahrenheit(){
        String currentlang = SecurePreferences.getStringPreference(SetupBaseActivity.this,Constants.prefLanguage);
        try {
            String version = "",newstringappend="";
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            String[] array = version.split("\\."); // split by dot
            if(array.length >=0){
                for (int i = 0; i < array.length; i++) {
                    newstringappend =  newstringappend + array[i];
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String langcompare ="lang_us";
        if(currentlang.equalsIgnoreCase(langcompare)){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Fetches the controller's output mappings behind a progress dialog, stores them in
     * DropDownArrayAdaptor.outputMappings and clears inputMappings, then shows the option dialog
     * it was given.
     */
    public class getOuputMappings extends AsyncTask<AlertDialog.Builder, Void, Void> {
        ProgressDialog diag;
        Map<String, String> map;
        AlertDialog.Builder alert;

        @Override
        protected Void doInBackground(AlertDialog.Builder... params) {
            alert = params[0];
            try {

                // On an I/O or parse error the static mappings keep whatever they held before, and
                // the dialog is still shown.
                map = ControllerConnection.getInstance().getOutputMappings();
                DropDownArrayAdaptor.outputMappings = map;
                DropDownArrayAdaptor.inputMappings = null;
                Logs.getInstance().createLog("Fetched output mappings -- " + map.toString());
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(SetupBaseActivity.this);
            diag.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();
            alert.show();
        }
    }
    /**
     * Shows a progress dialog and then, once the background step returns, the option dialog it was
     * given. The caller sets up the input mapping map before execute.
     */
    public class getInputMappings extends AsyncTask<AlertDialog.Builder, Void, Void> {
        ProgressDialog diag;
        Map<String, List<String>> map;
        AlertDialog.Builder alert;

        @Override
        protected Void doInBackground(AlertDialog.Builder... params) {
            alert = params[0];

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(SetupBaseActivity.this);
            diag.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();
            alert.show();
        }
    }

    /**
     * Dialog builder that wraps the numpad view for a field. It is set up for the field's decimals
     * and sign, and on Save it validates and sends through saveNumPadValues.
     */
    public class numpadAlert extends AlertDialog.Builder {

        numpad nump;
        SettingSubMenuField field;
        TextView edt;
        private String infoText;


        public numpadAlert(Context context,final SettingSubMenuField field,final TextView edt,String infoText) {
            super(context);
            this.field = field;
            this.edt = edt;
            MinMax minMax = MinMaxModel.getInstance().getSingle(field.getMenu(), field.getMenuItem());
            boolean allowNegative;
            // Negative entry is allowed only when the field's minimum is below zero.
            if (minMax.getMin() < 0) {
                allowNegative = true;
            } else {
                allowNegative = false;
            }
            nump = new numpad(context, allowNegative,infoText);
            nump.getEdt().setText(edt.getText());
            nump.setNumberOfDecicimals(minMax.getDecimals());
            setView(nump.getView());


            setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_save"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The value is validated and sent using the numpad's own text box. The event
                    // is posted only while appClicked is false, which OnEditTextTouched sets
                    // before opening.
                    saveNumPadValues(nump.getEdt(),field,edt);
                    if(!field.isAppClicked()) {
                        EventBus.getDefault().post(new NumPadSavedEvent(field, nump.getEdt().getText().toString()));
                    }
                }
            });

            setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel puts back the field's stored value, which OnEditTextTouched set to
                    // the text shown before the dialog opened.
                    edt.setText(field.getFieldValue());
                }
            });
        }

    }


}

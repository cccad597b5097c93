/*
 * Runs the main screen of a boiler controller app. It logs in to the controller, takes live front
 * data from event-bus and fetcher callbacks into the shared Parameter tables and fields, and
 * redraws through updateView, handleState and displayData. Each numbered slot of the boiler,
 * hopper, hot-water and weather panels shows the parameter saved under a preference key such as
 * kedel3, which the user picks in a chooser dialog. While disconnected, a ten-second status loop
 * and a Wi-Fi scan receiver move the connection between the controller's access point, its local
 * address and the relay. Alarm, warning, on/off, vacuum, firmware and app-update actions run
 * through dialogs and AsyncTasks.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.peldavia.common.Constants;
import com.peldavia.common.events.FrontDataUpdatedEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.CountUpTimer;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.model.entities.drawerItem;
import com.peldavia.networkingrework.core.ControllerClient;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.common.IControllerConstants;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.networkingrework.task.Function15Task;
import com.peldavia.networkingrework.task.KeyExchangeTask;
import com.peldavia.networkingrework.util.NetworkUtils;
import com.peldavia.pelletburner.DataFetching.ApkRunnable;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.adaptors.DrawerListAdapter;
import com.peldavia.pelletburner.helper.GetTimeTask;
import com.peldavia.pelletburner.model.Leftmenugriditem;
import com.peldavia.pelletburner.model.NetworkState;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import com.peldavia.pelletburner.utils.LeftSideGridView;
import com.peldavia.pelletburner.utils.RightSideGridView;
import com.peldavia.pelletburner.views.HopperImageView;
import com.peldavia.pelletburner.views.NetworkStateView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.peldavia.common.events.SetLoggedInEvent;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.task.FunctionZeroTask;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.format.DateTimeFormat;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;
import androidx.drawerlayout.widget.DrawerLayout;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.pelletburner.activities.BoilerSetupActivity;
import com.peldavia.pelletburner.activities.CleaningSetupActivity;
import com.peldavia.pelletburner.activities.FanSetupActivity;
import com.peldavia.pelletburner.activities.HopperSetupActivity;
import com.peldavia.pelletburner.activities.HotWaterSetupActivity;
import com.peldavia.pelletburner.activities.IgnitionSetupActivity;
import com.peldavia.pelletburner.activities.OxygenSetupActivity;
import com.peldavia.pelletburner.activities.PumpSetupActivity;
import com.peldavia.pelletburner.activities.RegulationSetupActivity;
import com.peldavia.pelletburner.activities.SunSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity2;
import android.graphics.drawable.GradientDrawable;
import androidx.fragment.app.FragmentManager;
import com.peldavia.networkingrework.core.PushAppTask;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.os.Build;
import java.util.Objects;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.util.DisplayMetrics;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import org.joda.time.DateTime;
import com.peldavia.common.events.ConnectedOnStokerCloudEvent;
import com.peldavia.common.events.InfoDataUpdatedEvent;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import java.util.Calendar;
import java.util.Date;
import android.os.Message;
import com.peldavia.common.events.ApkDownloadStateUpdatedEvent;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.networkingrework.exception.ParseException;
import java.io.IOException;
import java.util.Set;

/**
 * Implements the click, alarm, data-update, language and fetch listener interfaces itself, so
 * every registered button and every callback lands in this one instance. Most of its state lives
 * in package-private fields: the data callbacks write them and updateView reads them back.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so the whole process shares them; assignZoneTablesArrays refills them on each init,
     * and displayData and setWeatherTableVisibility read them. The two value maps are keyed by the
     * Parameter key their cell shows, and zoneTextMap by the language key of its caption.
     */
    public static Map<String, TextView> zone1ValuesMap;
    public static Map<String, TextView> zone2ValuesMap;
    public static Map<String, TextView> zoneTextMap;
    public static Thread graphCleaner;
    public static boolean activemain;
    /**
     * Set in onCreate and used by the static saveactive, so setMainActivityVisible always writes
     * preferences through the most recently created instance.
     */
    public static Context context;
    public LinearLayout main_container;
    HashMap<String, String> RightGridValues;
    HashMap<String, String> LeftGridValues;
    CountDownTimer countdown;
    /**
     * Together with currentSubstate, this keeps handleState from restarting the substate timer on
     * every data update. A new timer starts only when no counter is marked running or when the
     * substate code differs from currentSubstate.
     */
    boolean isCounter = false;
    String currentSubstate = "";
    TextView txtSubstate, txtSubstateCounter;
    /**
     * Set in onCreate when no layout choice is stored yet; onResume reads it once to ask about the
     * phone layout and then clears it.
     */
    boolean showLayoutPopUp;
    //Main view declarations
    ImageView img_boiler, img_weather, sunPanel, globeIcon, onoff, boilerImage;
    RelativeLayout screen;
    ImageView img_weather2, img_suncontrol, img_compustion, img_regulation, img_dhw, img_hooper;
    ImageView img_system, img_pump, img_ignition, img_fan, img_o2, img_cleaning;
    ImageView img_mail, img_log, img_manual, img_download, img_screen, img_charts, img_login, img_update;
    HopperImageView hopperImage;
    TextView onOffText, cityTempTxtView;
    TextView controllerName, boilertempTxt, boilertempWantedTxt, boilertemp, boilertempWantedTemp, hoppercontent, DHWTempWantedTxt, DHWTempWanted, DHWTempTxt, DHWTemp, hoppercontentTxt;
    TextView mWeatherHeaderTextView, mWeatherTextView, mWeatherTextView2, mSunControlTextView, mConsumptionTextView, mStoppedTempTextView, mManualTextView, mLogTextView, mChartsTextView, mDownloadTextView, mScreenTextView, mLoginTextView, mSystemTextView, mHooperTextView, mDhwTextView, mBoilerTextView, mMailTextView, txtDisconnected;
    TextSwitcher txtInfoMessages;
    ImageView mStopImageView;
    /**
     * Slot rows per panel, filled by assignTextViewArrays: ten boiler, ten hopper, ten hot-water
     * and five weather rows. Index i belongs to the panel's preference key prefix plus i+1, so
     * boilerViews[0] shows kedel1.
     */
    View[] weatherViews, boilerViews, vvbViews, hopperViews;
    /**
     * Latest raw front-data strings for the fixed top readouts. displayData appends the unit text,
     * and a value of 999.9 marks an invalid reading there.
     */
    String boiler = "", boilerWanted = "", hopperContent = "", dhwTemp = "", dhwTempWanted = "";
    String output_ash = "", state = "", subState = "", sub_state_sec = "", appendToState = "", output_burner = "", output_boiler1 = "", output_boiler2 = "", pump_output = "",
            weather_active = "", exhaust_fan = "", output_up = "", output_up2 = "", output_down = "", output_down2 = "", weather_out_pump = "", weather_out_pump2 = "", DHWTimerActive = "", pumpStart = "", pumpStop = "", exhaust10 = "", exhaust50 = "", exhaust100 = "",
            subStateValue = "", city = "", cityTemp = "", ash_clean = "", compressor_clean = "", boiler_pump_state = "", house_valve_state = "", house_valve_state2 = "", house_pump_state = "", house_pump_state2 = "",
            exhaust_speed = "", dhw_valve_state = "";
    /**
     * Hopper sensor values from front data. selectSiloDrawable parses them as whole numbers and
     * falls back to the plain silo image when any of them is empty or does not parse.
     */
    String vac_min = "", vac_max = "", distance = "", empty_distance = "";
    /**
     * Today's consumption from the last total_days fetch. The dhw_days case of
     * onConsumptionDataFetched divides by it to get the hot-water share, so until a total_days
     * result arrives it is 0.0.
     */
    Double consumption = 0.0;
    boolean isWarning = false;
    LeftSideGridView gridViewLeftIcons;
    RightSideGridView gridViewRightIcons;
    Drawable screenDrawable;
    String weather_active2;
    RelativeLayout loginView;
    View alarmLayout;
    String edtString;
    Typeface myTypeface;
    ImageButton burger;
    ArrayList<Leftmenugriditem> leftmenuArray;
    NetworkState networkState;
    NetworkStateView networkStateView;
    /**
     * Per panel there are three parallel arrays indexed by slot: name labels (lslabels, wLabels,
     * mslabels, rslabels), value labels (llabels, sLabels, mlabels, rlabels) and wanted-value
     * labels (lrlabels, wrLabels, mrlabels, rrlabels). displayData passes each triple together
     * with its panel's row array.
     */
    TextView[] llabels, rlabels, rrlabels, lrlabels, mlabels, mslabels, mrlabels, wLabels, wrLabels, lslabels, rslabels, sLabels;
    Drawable alarmdarwable;
    WifiManager wifimaneger;
    boolean isInternet = true;
    AlertDialog stokercloudConnectDialog;
    ProgressDialog diag;
    BroadcastReceiver wifiReciever;
    /**
     * Set by onStop after it unregisters the scan receiver, so onStart registers the receiver
     * again exactly once and never twice in a row.
     */
    private boolean wifiRecieverUnregistered = false;
    LinearLayout unstableConnectionWarning;
    ArrayList<String> newSSIDs;
    /**
     * tempMap, tempArray, tempKey and temp carry the open slot chooser's state from
     * showDataListDialog to onDataSelected. tempMap is null whenever the dialog did not come from
     * a slot, and onDataSelected then leaves the selection to the base class.
     */
    Map<String, Parameter> tempMap;
    GetTimeTask timeTask;
    private ApkRunnable apkRunnable;
    private Handler apkDownloaderHandler;
    /**
     * In this screen's display code, the text 999.9 marks a missing temperature reading. The
     * second constant is the same value with the degree-Celsius suffix.
     */
    public static final String INVALID_TEMP = "999.9";
    public static final String INVALID_TEMP_STRING = "999.9" + "\u00B0" + "C";
    File updateFile;
    String updateFileVersion;
    /**
     * Info message numbers from the controller. The status loop shows one of them per run, and
     * updateView switches on the warning animation when the list holds 40 or 41.
     */
    public List<Integer> infoMessages;
    TextView clock;
    ArrayList<drawerItem> mDrawerItems;
    Thread BackgroundThread;
    /**
     * Slot parameters that DisplayDataFromParametersMap hides while controllerHasInternet is
     * false. The static block below fills the list once per process.
     */
    public static List<String> internetWeatherParams = new ArrayList<String>();
    LinearLayout zoneTableValues;
    private DrawerListAdapter drawerAdapter;
    String tempArray[];
    String tempKey;
    private CountDownTimer vacuumPausedTimer;
    private TextView pauseVacuumReadout;
    private RelativeLayout rootView;
    ImageView DHWImage;
    ProgressDialog LastUsedControllerDialog;
    ImageView addboiler, adddhw, addhopper, addweather;
    public CustomButtonRegularSans alarmResetButton;
    public CustomButtonRegularSans pauseVacuumButton;
    public CustomButtonRegularSans warningIgnoreButton;
    public CustomButtonRegularSans warningResetButton;
    /**
     * Signal strength taken from the rssi entry of front data. setNetworkIcon uses it when the
     * phone is not on the controller's own access point.
     */
    int controllerRssi;
    private CountUpTimer countUpTimer;
    TextView distanceTxt;
    private ProgressDialog firmwareInstallDialog;
    private Function15Task function15Task;
    private HandlerThread handlerThread;
    private KeyExchangeTask keyExchangeTask;
    ListView mDrawerListView;
    RelativeLayout mDrawerPane;
    RelativeLayout mProfileBox;
    RelativeLayout mailHolder;
    Handler networkHandler;
    Runnable networkRunnable;
    private AlertDialog promptFirmwareUpdateDialog;
    Handler statusHandler;
    Runnable statusRunnable;
    TextView temp;
    TextView updateAvailableTxt;
    RelativeLayout updateAvailableView;
    private TransitionDrawable warningTransition;
    private NetworkUtils.SwapWifiTask wifiSwapTask;
    ArrayList<View> viewList = new ArrayList<>();
    /**
     * Index of the next info message the status loop shows; it wraps to 0 once it reaches the list
     * size.
     */
    private int infoMessagesNumber = 0;
    /**
     * True between alarmRed and alarmOff. While it holds, the warning loop leaves the background
     * alone and hides both warning buttons.
     */
    private boolean isAlarmState = false;
    private Handler warningHandler = new Handler();
    /**
     * warningDirection makes the warning fade alternate forward and back. isShowingWarning keeps
     * only one warning loop posted. isWarningIgnored stops the fade after the user ignores the
     * warning, until clearWarning resets it.
     */
    private boolean warningDirection = true;
    private boolean isShowingWarning = false;
    private boolean isWarningIgnored = false;
    /**
     * Makes each disconnected status run fade the root background in the opposite direction from
     * the run before.
     */
    private boolean bgTransitionFlip = true;
    /**
     * Keeps the update dialog from showing again while an install runs; onResume clears it.
     */
    private boolean isInstallingUpdate = false;
    /**
     * Recomputed by hidingViews. Each flag is true when at least one slot of that panel has no
     * parameter, and that shows the panel's add icon.
     */
    boolean showaddiconboiler = false;
    boolean showddicondhw = false;
    boolean showaddiconhopper = false;
    boolean showaddiconweather = false;

    static {
        // These keys are the ones shouldHideOnNoControllerInternet hides when the controller
        // reports no internet.
        internetWeatherParams.add("wind_speed");
        internetWeatherParams.add("wind_direction");
        internetWeatherParams.add("humidity");
        internetWeatherParams.add("air_pressure");
        internetWeatherParams.add("chill_out");
        internetWeatherParams.add("clouds");
        internetWeatherParams.add("chill2_out");
    }

    /**
     * Starts true; onResume and onPause update it through setMainActivityVisible, which also
     * persists it.
     */
    static boolean mainActivityVisible = true;

    /**
     * Synchronized on the class lock together with the setter, so threads other than the UI thread
     * read a consistent flag.
     */
    public synchronized static boolean getMainActivityVisible() {
        return MainActivity.mainActivityVisible;
    }

    public synchronized static void setMainActivityVisible(boolean mainActivityVisible) {
        MainActivity.mainActivityVisible = mainActivityVisible;
        saveactive(mainActivityVisible);
    }

    /**
     * Persists the flag under main_activity_visible, using the static context from the latest
     * onCreate.
     */
    public static void saveactive(boolean active_main) {
        SecurePreferences.savePreferences(context, "main_activity_visible", active_main);
    }

    /**
     * Asks about switching to the phone layout. Yes stores tablet_layout 0, finishes this screen
     * and schedules a relaunch 100 ms later, so the next start uses the new setting. Both answers
     * set layout_set to 1, so onCreate never raises the question again.
     */
    public void showLayoutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).
                setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_switch_to_mobile"))
                .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ja"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SecurePreferences.savePreferences(MainActivity.this, "tablet_layout", 0);
                        SecurePreferences.savePreferences(MainActivity.this, "layout_set", 1);
                        finish();
                        scheduleReLaunchApp();
                    }
                })
                .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_nej"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SecurePreferences.savePreferences(MainActivity.this, "layout_set", 1);
                    }
                });
        dialog.show();

    }



    /**
     * Built once by showUpdateAppDialog and then reused, so later calls only show the same dialog
     * again.
     */
    private AlertDialog newVersionReadyAlert;

    /**
     * Called from onCreate. It registers the scan receiver and starts a loop whose first run comes
     * after 10000 ms and which then repeats every 10000 ms. Each run checks the connection,
     * switches the route while disconnected, and moves the info message rotation one step.
     */
    public void startStatusHandler() {
        IntentFilter disconnectedWifiScanFilter = new IntentFilter();
        disconnectedWifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver object is built only once and kept, so that onStop and onStart unregister
        // and register this same instance.
        if (wifiReciever == null) {
            // When disconnected, a scan that finds the controller's access point triggers a swap to it
            wifiReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (ControllerConnection.getInstance().getState() != State.CONNECTED) {

                        // The controller's access point name is a fixed prefix followed by the
                        // controller serial. Any scanned SSID that contains this name counts as a
                        // match.
                        String controllerAccessPoint = "RTB-" + ControllerConnection.getInstance().getControllerSerial();

                        final List<ScanResult> results = wifimaneger.getScanResults();
                        int N = results.size();
                        boolean found = false;

                        // Scans until the first result whose SSID contains the access point name.
                        // found ends true only when the loop breaks on a match.
                        for (int i = 0; i < N; i++) {
                            if (results.get(i).SSID.contains(controllerAccessPoint)) {
                                found = true;
                                break;
                            }
                            found = false;
                        }
                        // Swaps only when the phone's current SSID is not exactly the access point
                        // name, and only one SwapWifiTask runs at a time. Each outcome clears the
                        // field so a later scan can start a new swap.
                        if (found && !wifimaneger.getConnectionInfo().getSSID().equals(controllerAccessPoint)) {
                            if(wifiSwapTask == null || wifiSwapTask.getStatus() == AsyncTask.Status.FINISHED) {
                                wifiSwapTask = new NetworkUtils.SwapWifiTask(wifimaneger, new NetworkUtils.SwapWifiTask.OnTaskCompletedListener() {
                                    @Override
                                    public void onSuccess() {
                                        wifiSwapTask = null;
                                        // Waits two seconds after a successful swap before logging
                                        // in again, then restores the connected view only if the
                                        // connection is back. The same step closes a firmware
                                        // install dialog that was waiting for the controller to be
                                        // reachable again.
                                        Handler k = new Handler();
                                        k.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                exchangeKeys();
                                                if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                                                    setConnectedView();
                                                    if (firmwareInstallDialog != null) {
                                                        firmwareInstallDialog.dismiss();
                                                        firmwareInstallDialog = null;
                                                    }
                                                }
                                            }
                                        }, 2000);
                                    }

                                    @Override
                                    public void onNotFound() {
                                        wifiSwapTask = null;
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        wifiSwapTask = null;
                                    }
                                });
                                // A task that was just created is PENDING, so this runs it with
                                // the controller serial as its only argument.
                                if (wifiSwapTask != null && wifiSwapTask.getStatus() != AsyncTask.Status.RUNNING)
                                {
                                    wifiSwapTask.execute(new String[]{ControllerConnection.getInstance().getControllerSerial()});
                                }
                            }
                        }

                    }
                }
            };
        }


        // Registered here, from onCreate; onStop unregisters it and onStart registers it again.
        registerReceiver(wifiReciever, disconnectedWifiScanFilter);

        statusRunnable = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("StatusHandler - Disconnected status is " + ControllerConnection.getInstance().getState(), TimeUtils.getNow());

                // While not connected, the screen is dimmed and then a route is chosen. On the
                // controller's access point, the controller switches to its local address unless
                // its IP already contains 192.168.4. Otherwise it switches to the relay unless its
                // IP already contains apprelay, and a Wi-Fi scan starts so the receiver can look
                // for the access point.
                if (ControllerConnection.getInstance().getState() != State.CONNECTED) {
                    setDisconnectedView();
                    boolean isConnectedToController = wifimaneger.getConnectionInfo().getSSID().contains("RTB-" + ControllerConnection.getInstance().getControllerSerial());
                    if (isConnectedToController) {
                        if (!ControllerConnection.getInstance().getController().getIp().contains("192.168.4"))
                            ControllerConnection.getInstance().getController().swapToLocal();
                    } else {
                        if(!ControllerConnection.getInstance().getController().getIp().contains("apprelay"))
                            ControllerConnection.getInstance().getController().swapToAppRelay();
                        wifimaneger.startScan();
                    }


                } else {
                    // Connected: the normal view comes back, and any firmware install dialog
                    // closes because the controller is reachable again.
                    setConnectedView();
                    if (firmwareInstallDialog != null) {
                        firmwareInstallDialog.dismiss();
                        firmwareInstallDialog = null;
                    }

                }

                // Rotate through the info messages, one per run
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (infoMessages != null) {
                            // The list can shrink between runs, so the index wraps to 0 before it
                            // is used, and an empty list clears the text. For example, three
                            // messages show indices 0, 1, 2, 0 on successive runs.
                            if (infoMessagesNumber >= infoMessages.size()) {
                                infoMessagesNumber = 0;
                            }
                            if (infoMessages.size() != 0) {
                                String info = LanguageLoaderSingleton.getStringFromLanguage("lng_info_" + String.valueOf(infoMessages.get(infoMessagesNumber)));
                                txtInfoMessages.setText(info);
                            } else {
                                txtInfoMessages.setText("");
                            }
                            infoMessagesNumber++;
                        }
                    }
                });


                // Re-posts itself, so the loop lasts until stopStatusHandler removes it.
                statusHandler.postDelayed(this, 10000);
            }
        };

        // A Handler made here in onCreate is bound to the main thread's looper, so the runnable
        // and its view work run on the UI thread.
        statusHandler = new Handler();
        statusHandler.postDelayed(statusRunnable, 10000);
    }

    /**
     * Removes only the pending loop runs; the scan receiver stays registered.
     */
    public void stopStatusHandler() {
        if (statusHandler != null)
            statusHandler.removeCallbacks(statusRunnable);
    }


    /**
     * Startup order matters here. exchangeKeys runs before any view has been looked up, which is
     * why setNotLoggedIn null-checks its views. init must run before hidingViews,
     * startStatusHandler and the screen background read below, because all of them use views that
     * init finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        //loading keys

        exchangeKeys();
        Logs.appendLogFile("Waiting for download to start");

        // Only the phone layout is set here, and the drawer layout becomes the root that init
        // searches. On the tablet path this method does not set a layout itself.
        if (!showTabletLayout()) {
            setContentView(R.layout.mainview);
            v = findViewById(R.id.drawer_layout);
            zoomedIn = true;
        }
        // With no controller selected, discovery opens and this activity finishes, but the rest of
        // onCreate still runs on the way out.
        if (ControllerConnection.getInstance().getController() == null) {
            launchDiscovery();
        }

        init();

        hidingViews();
        startStatusHandler();

        globeIcon = (ImageView) findViewById(R.id.network_internet);
        LanguageGuideActivity.setListener(this);
        LanguageLoaderSingleton.getInstance(getApplicationContext());


        wifimaneger = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


        // Removes an update file left in Downloads by an earlier run, before a new download can be
        // offered.
        File file = new File(path, "RTBUpdate");

        if (file.exists()) {
            Logs.getInstance().createLog("Deleted update file");
            file.delete();
        }


        // Registers this screen for the alarmRed, alarmwhite and alarmOff callbacks.
        ControllerAlarm.addToAlarmListener(this);


        leftmenuArray = new ArrayList<Leftmenugriditem>(9);

        //check previous version checked. if older than 0.99 use the old port
        String lastCheckedVersion = SecurePreferences.getStringPreference(this, "versionCheck");
        if (!lastCheckedVersion.equals("")) {
            try {
                // The stored version is a decimal string. Below 0.99, the port 8483 is saved and
                // applied; for example, 0.842 parses to 0.842 and switches the port. A value that
                // does not parse is logged and ignored.
                Double oldversionDouble = Double.parseDouble(lastCheckedVersion);
                Logs.getInstance().createLog("Old version was " + oldversionDouble);
                if (oldversionDouble < 0.99) {
                    SecurePreferences.savePreferences(this, "oldport", 1);
                    Logs.getInstance().createLog("The app was updated from < 99. Setting port to the old port");
                    ControllerClient.setControllerPortWifi(8483);
                }
            } catch (Exception e) {
                Logs.getInstance().createLog(e.toString());
            }
        }


        Boolean fromBefore065 = false;
        // An empty stored version counts like a first run, so the default slot settings further
        // down are written.
        if (lastCheckedVersion.equals("")) {
            fromBefore065 = true;
            Logs.getInstance().createLog("from before version 0.65 flag was set");
        } else if (lastCheckedVersion.equals("0.842")) {
            Logs.getInstance().createLog("deleting minmax db cache as the earlier version was 0.842");
        }
        // Overwrites the stored version with this build's version, so the checks above compare
        // against the previous install only once.
        SecurePreferences.savePreferences(this, "versionCheck", String.valueOf(VersionChecker.getThisVersion(this)));
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException ex) {
            Logs.getInstance().createLog("Could not get currentPopup app version -- " + ex);
        }

        // Tablets always count as having chosen a layout, so they never get the layout question.
        if (isTablet == true) {
            SecurePreferences.savePreferences(this, "layout_set", 1);
        }

        if (SecurePreferences.getIntPreference(this, "layout_set") == 0) showLayoutPopUp = true;


        // First run: writes the default slot assignments and marks both the run and this version
        // name as seen. On later runs, update info is shown whenever the flag for the current
        // version name is still 0.
        if (SecurePreferences.getIntPreference(this, "hasRunBefore") == 0 || fromBefore065 == true) {
            setDefaultScreenSettings();// run your one time code
            SecurePreferences.savePreferences(this, "hasRunBefore", 1);
            SecurePreferences.savePreferences(this, "hasRunVersion" + version, 1);
        } else {
            if (version != null) {
                if (SecurePreferences.getIntPreference(this, "hasRunVersion" + version) == 0)
                    Constants.showUpdateInfo(this, version);
            }
        }

        Logs.getInstance().createLog("Custom View Set OnCreate AS ", "mainview");

        //Setting the main font
        myTypeface = Typeface.createFromAsset(getAssets(), "OPENSANS-REGULAR.TTF");

        // The buttons panel background must be a TransitionDrawable from the layout. The warning
        // loop and ignoreWarning animate or reset this reference.
        warningTransition = (TransitionDrawable) screen.getBackground();
        warningTransition.setCrossFadeEnabled(true);

        Logs.getInstance().createLog("LanguageLoaderSingleton ", "Initialized");

        // BackgroundChecker runs on its own thread, and stopThreads interrupts it.
        BackgroundThread = new Thread(new BackgroundChecker(this));

        BackgroundThread.start();

        RightGridValues = new HashMap<String, String>();
        LeftGridValues = new HashMap<String, String>();

        Parameter.checkAllPreferences(this);

        checkForPAckageChange();

        logDeviceInfo();

        // Draws the front data already cached, without waiting for the next event. The handler
        // returns early if the cache is empty.
        onFrontDataUpdated(new FrontDataUpdatedEvent());
    }


    /**
     * Starts with read-only on, which only setLoggedIn turns off after a successful key exchange.
     * Without a controller, a password or a connection, it shows the login prompt and stops.
     * Otherwise it reuses a task that is still pending or running, and executes it if it is not
     * running yet.
     */
    private void exchangeKeys() {
        ControllerConnection.getInstance().setReadOnly(true);
        if (ControllerConnection.getInstance().getController() == null
                || ControllerConnection.getInstance().getController().getPassword().equals("")
                || ControllerConnection.getInstance().getState() != State.CONNECTED) {
            setNotLoggedIn();
            return;
        }

        // A finished AsyncTask cannot run again, so a new task is made in that case.
        if (keyExchangeTask == null || keyExchangeTask.getStatus() == AsyncTask.Status.FINISHED) {
            keyExchangeTask = new KeyExchangeTask(new KeyExchangeTask.KeyExchangeListener() {

                @Override
                public void onSuccess() {
                    Log.e(TAG, "KEY EXCHANGE SUCCESSFUL");
                    // Success starts both data runners, then unlocks writes and checks the
                    // firmware through setLoggedIn.
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setLoggedIn();
                }

                @Override
                public void onFail(int reason) {
                    // Reason 2 discards the task and retries at once with a new one; reason 1 is
                    // reported to the user as a wrong password. After any failure the data runners
                    // still start, so readings keep coming in while settings stay read-only.
                    switch (reason) {
                        case 2:
                            Log.e(TAG, "KEY EXCHANGE FAILED - Failed Connection");
                            keyExchangeTask = null;
                            // TODO: Add a counter to this cycle so that there is a limit as to how many times we attempt to connect
                            exchangeKeys();
                            break;
                        case 1:
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_Invalid_Password"), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "KEY EXCHANGE FAILED - Bad Password");
                            break;
                    }
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setNotLoggedIn();
                }

                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "KEY EXCHANGE FAILED - Connection Failure");
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setNotLoggedIn();
                }
            });
        }
        // At this point the task is PENDING or RUNNING, because a finished one was replaced above.
        // AsyncTask.execute throws on a running task, so only a pending task is started.
        if (keyExchangeTask.getStatus() != AsyncTask.Status.RUNNING)
            keyExchangeTask.execute();
    }

    /**
     * The null checks let this run from onCreate before init has found the views.
     */
    private void setNotLoggedIn() {
        if (loginView != null)
            loginView.setVisibility(View.VISIBLE);

        // Disable altering controller settings
        ControllerConnection.getInstance().setReadOnly(true);

        // Puts a light-green multiply tint on the login icon; setLoggedIn clears it.
        if (img_login != null) {
            img_login.setColorFilter(ContextCompat.getColor(this, R.color.lightGreen), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Unlike setNotLoggedIn, this assumes init has run. After unlocking writes, it checks the
     * controller firmware against the version bundled with the app.
     */
    private void setLoggedIn() {
        loginView.setVisibility(View.GONE);

        ControllerConnection.getInstance().setReadOnly(false);

        img_login.clearColorFilter();

        checkFirmware();
    }

    /**
     * Lets any poster of SetLoggedInEvent switch this screen to the logged-in state.
     */
    @Subscribe
    public void onSetLoggedIn(SetLoggedInEvent evt) {
        setLoggedIn();
    }

    /**
     * Reads the controller's version with a FunctionZeroTask and copies the minor version and
     * build into the connected controller object. It prompts the user when
     * ControllerVersionManager decides the version bundled in resources should be installed. A
     * read error drops back to not logged in.
     */
    private void checkFirmware() {
        new FunctionZeroTask(new FunctionZeroTask.FunctionZeroTaskListener() {
            @Override
            public void onFinished(Controller controller) {
                ControllerConnection.getInstance().getController().setMinorVersion(controller.getMinorVersion());
                ControllerConnection.getInstance().getController().setBuild(controller.getBuild());
                ControllerVersionManager man = new ControllerVersionManager(MainActivity.this);
                boolean shouldInstall = man.checkIfShouldInstallControllerVersion(
                        getResources().getInteger(R.integer.controller13), getResources().getInteger(R.integer.build));

                if (shouldInstall) {
                    promptUserUpdateController(man);
                }
            }

            @Override
            public void onError(Exception e) {
                setNotLoggedIn();
            }
        }).execute();
    }

    /**
     * Re-syncs what may have changed while another screen was in front: the visibility flag,
     * controller name, language texts, clock, the slot layout if ScreenSettings changed it, and
     * the boiler images.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Lets the update dialog show again after returning to this screen.
        isInstallingUpdate = false;
        if (isTablet) {
            updateAvailableView.setVisibility(View.GONE);
        }
        setMainActivityVisible(true);
        WiFiListener.setLoadingWiFiSettings(false);
        setControllerName();
        changeLanguage();

        if (controllerClock.getTime() != null)
            clock.setText(controllerClock.getTime().toString(DateTimeFormat.forPattern("HH:mm")));

        // The flag is shared with ScreenSettings and onDataSelected. It is cleared after slot
        // visibility and values are applied again, so this block runs once per change.
        if (ScreenSettings.changedScreenSettings) {
            hidingViews();
            displayData();
            ScreenSettings.changedScreenSettings = false;
        }

        if (showLayoutPopUp) {
            showLayoutDialog();
            showLayoutPopUp = false;
        }
        setBoilerImages();

        App.getApp().trackScreenView("Front");

    }

    /**
     * Records the screen as hidden and closes the progress dialog kept in the diag field.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logs.getInstance().createLog("Onpause was called");
        {
            // intended_app_kill is 1 after a back press or a discovery launch and 0 after onStart,
            // so only other kinds of finishing log memory use and schedule a relaunch.
            boolean finishing = isFinishing();
            Logs.getInstance().createLog("isFinishing() is: " + finishing);
            if (isFinishing()
                    && SecurePreferences.getIntPreference(this, "intended_app_kill") == 0) {
                // The app is closing without an intended kill, so log resource usage and schedule a relaunch
                LogResourceUsage();
                scheduleReLaunchApp();
            }
        }
        setMainActivityVisible(false);
        if (diag != null && diag.isShowing())
            diag.dismiss();
    }

    /**
     * Stops the five-second network icon loop and the apk downloader runnable, then unregisters
     * the scan receiver. unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered, hence the catch.
     */
    @Override
    protected void onStop() {
        if (networkHandler != null)
            networkHandler.removeCallbacks(networkRunnable);
        if (apkDownloaderHandler != null)
            apkDownloaderHandler.removeCallbacks(apkRunnable);

        if (wifiReciever != null) {
            try {
                unregisterReceiver(wifiReciever);
                wifiRecieverUnregistered = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        Logs.getInstance().createLog("onStop() was called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the log reporter, background, graph and alarm threads and stops the status
        // loop before the base class tears the activity down.
        Logs.getInstance().createLog("onDestroy called in main activity!!!");
        if (Logs.reporter != null)
            Logs.reporter.interrupt(); // Stops the reporting thread
        stopThreads();
        stopStatusHandler();
        if (LastUsedControllerDialog != null
                && LastUsedControllerDialog.isShowing()) {
            LastUsedControllerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void LoadBeforeContentView() {
        super.LoadBeforeContentView();

    }

    /**
     * Inflates the tablet layout without attaching it to a parent.
     */
    @Override
    protected View getInflatedView() {
        return ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_mainview, null, false);
    }

    /**
     * If the named package is installed, shows a dialog that cannot be cancelled. Its Ok button
     * opens the system uninstall screen for that package.
     */
    public void checkForPAckageChange() {
        if (isPackageExisted("com.kat.udpapp")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("OBS!!");
            alert.setMessage(
                    "The current version of the app needs to delete the previous version. "
                            + "By pressing 'Ok' you will be prompted to uninstall the old version of the app, "
                            + "press accept. " + "When done the title of the app will be 'NBE v13' instead of 'RTB v13'.");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Uri packageURI = Uri.parse("package:com.kat.udpapp");
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });
            alert.show();

        }
    }

    /**
     * Linear scan over all installed applications; returns true on the first exact package name
     * match.
     */
    public boolean isPackageExisted(String targetPackage) {
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }




	/**
	 * Looks up and wires every view, builds the phone drawer, and fills the slot and zone arrays.
	 * Many later methods assume it has run; views that exist only in one layout are looked up
	 * behind the isTablet or showTabletLayout checks.
	 */
	public void init(){
		rootView = (RelativeLayout) findViewById(R.id.root);
		// The root background is a transition drawable: setDisconnectedView fades it back and
		// forth, and setConnectedView resets it.
		rootView.setBackground(getResources().getDrawable(R.drawable.background_transition));

		if (isTablet) {
			txtDisconnected = (TextView) findViewById(R.id.txt_disconnected);
			txtDisconnected.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_disconnected"));
		}

		networkStateView = (NetworkStateView) findViewById(R.id.network_state);
		if (networkStateView != null){
			networkStateView.setOnClickListener(this);
		}

		mailHolder = (RelativeLayout) findViewById(R.id.linearMail);

		// The mail button is hidden when no controller is selected or when the controller is an
		// access point.
		if (ControllerConnection.getInstance() != null && ControllerConnection.getInstance().getController() != null){
			if(ControllerConnection.getInstance().getController().isAccessPoint()){
				mailHolder.setVisibility(View.GONE);
			}else{
				mailHolder.setVisibility(View.VISIBLE);
			}
		} else {
			mailHolder.setVisibility(View.GONE);
		}

		loginView = (RelativeLayout) findViewById(R.id.linearLogin);
		findViewById(R.id.img_login).setOnClickListener(this);

		if (isTablet) {
			updateAvailableView = (RelativeLayout) findViewById(R.id.linear_update_available);
			findViewById(R.id.img_update_available).setOnClickListener(this);
		}

		gridViewLeftIcons = (LeftSideGridView) v.findViewById(R.id.gridView1);
		gridViewRightIcons = (RightSideGridView) v.findViewById(R.id.gridView2);

		zoneTableValues = (LinearLayout) v.findViewById(R.id.zone_outer_ll);
		alarmdarwable = getResources().getDrawable(
				R.drawable.border_alarm);
		screenDrawable = getResources().getDrawable(
				R.drawable.main_panel_warning_transition);
		screen = (RelativeLayout) v.findViewById(R.id.buttons);
		mStopImageView = (ImageView) v.findViewById(R.id.boilerimage);
		mWeatherHeaderTextView = (TextView) v.findViewById(R.id.weather_header);

		mLoginTextView = (TextView) v.findViewById(R.id.txt_login);
		mMailTextView = (TextView) v.findViewById(R.id.txt_mail);
		mBoilerTextView = (TextView) v.findViewById(R.id.txt_boiler);
		mHooperTextView = (TextView) v.findViewById(R.id.txt_hooper);
		mDhwTextView = (TextView) v.findViewById(R.id.txt_dhw);
		mWeatherTextView = (TextView) v.findViewById(R.id.txt_weather);
		mWeatherTextView2 = (TextView) v.findViewById(R.id.txt_weather2);
		mSunControlTextView = (TextView) v.findViewById(R.id.txt_suncontrol);
		mConsumptionTextView = (TextView) v.findViewById(R.id.txt_compustion);
		mChartsTextView = (TextView) v.findViewById(R.id.txt_charts);
		mDownloadTextView = (TextView) v.findViewById(R.id.txt_download);
		mLogTextView = (TextView) v.findViewById(R.id.txt_log);
		mSystemTextView = (TextView) v.findViewById(R.id.txt_system);
		mScreenTextView = (TextView) v.findViewById(R.id.txt_screen);
		mManualTextView = (TextView) v.findViewById(R.id.txt_manual);

		mStoppedTempTextView = (TextView) v.findViewById(R.id.stopped_reached_temp);

		// Each clickable view registers this activity as its listener, and onClick tells the views
		// apart by id or by reference.
		onoff = (ImageView) v.findViewById(R.id.onoff);
		onoff.setOnClickListener(this);

		alarmResetButton = (CustomButtonRegularSans) v.findViewById(R.id.alarm_reset_button);
		warningResetButton = (CustomButtonRegularSans) v.findViewById(R.id.warning_reset_button);
		warningIgnoreButton = (CustomButtonRegularSans) v.findViewById(R.id.warning_ignore_button);
		pauseVacuumButton = (CustomButtonRegularSans) v.findViewById(R.id.vacuum_pause_button);
		pauseVacuumReadout = (TextView) v.findViewById(R.id.vacuum_paused_readout);
		pauseVacuumReadout.setOnClickListener(this);

		controllerName = (TextView) v.findViewById(R.id.controller_name);
		cityTempTxtView=(TextView) v.findViewById(R.id.cityTemp);
		boilertempTxt=(TextView) v.findViewById(R.id.boilertempTxt);
		boilertemp=(TextView) v.findViewById(R.id.boilertemp);
		boilertempWantedTxt=(TextView) v.findViewById(R.id.boilertempWantedTxt);
		boilertempWantedTemp=(TextView) v.findViewById(R.id.boilertempWanted);
		hoppercontent=(TextView) v.findViewById(R.id.content);
		hoppercontentTxt=(TextView) v.findViewById(R.id.contentTxt);
		distanceTxt=(TextView) v.findViewById(R.id.distance);
		DHWTemp=(TextView) v.findViewById(R.id.dhwtemp);
		DHWTempTxt=(TextView) v.findViewById(R.id.dhwtempTxt);
		DHWTempWanted=(TextView) v.findViewById(R.id.dhwtempWanted);
		DHWTempWantedTxt=(TextView) v.findViewById(R.id.dhwtempWantedTxt);
		updateAvailableTxt = (TextView) v.findViewById(R.id.txt_update_available);

		// In the tablet layout, the boiler, hopper and hot-water tank images open the same setup
		// screens as their buttons.
		if (showTabletLayout()) {
			boilerImage = (ImageView) v.findViewById(R.id.boilerimage);
			boilerImage.setOnClickListener(this);
			hopperImage = (HopperImageView) v.findViewById(R.id.hopperImage);
			hopperImage.setOnClickListener(this);
			DHWImage = (ImageView) v.findViewById(R.id.DHWImage);
			DHWImage.setOnClickListener(this);
		}

		clock = (TextView) v.findViewById(R.id.clock);
		txtSubstate = (TextView) v.findViewById(R.id.txtSubstate);
		txtSubstateCounter = (TextView) v.findViewById(R.id.txtSubstateCounter);
		txtInfoMessages = (TextSwitcher) v.findViewById(R.id.txtInfoMessages);
		sunPanel = (ImageView) v.findViewById(R.id.sun_panel);

		// A TextSwitcher needs its factory before setText is called. Each makeView inflates the
		// tablet or phone message layout and applies the main font.
		txtInfoMessages.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {
				LayoutInflater inflaer = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				if (showTabletLayout()){
					TextView infoTxt =  (TextView) inflaer.inflate(R.layout.tablet_infomessage_layout, null);
					infoTxt.setTypeface(myTypeface);
					return infoTxt;
				} else {
					TextView infoTxt = (TextView) inflaer.inflate(R.layout.infomessage_layout, null);
					infoTxt.setTypeface(myTypeface);
					return infoTxt;
				}
			}
		});

		// These fades play whenever the status loop swaps the info text.
		txtInfoMessages.setInAnimation(this, R.anim.abc_fade_in);
		txtInfoMessages.setOutAnimation(this, R.anim.abc_fade_out);

		onOffText =  (TextView) v.findViewById(R.id.on_off_text);

		myTypeface = Typeface.createFromAsset(getAssets(), "OPENSANS-REGULAR.TTF");
		mStoppedTempTextView.setTypeface(myTypeface, Typeface.BOLD);
		txtSubstate.setTypeface(myTypeface, Typeface.BOLD);
		txtSubstateCounter.setTypeface(myTypeface, Typeface.BOLD);

		img_login = (ImageView) v.findViewById(R.id.img_login);
		img_mail = (ImageView) v.findViewById(R.id.img_mail);
		img_boiler = (ImageView) v.findViewById(R.id.img_boiler);
		img_hooper = (ImageView) v.findViewById(R.id.img_hooper);
		img_dhw = (ImageView) v.findViewById(R.id.img_dhw);
		img_weather = (ImageView) v.findViewById(R.id.img_weather);
		img_weather2 = (ImageView) v.findViewById(R.id.img_weather2);
		img_suncontrol = (ImageView) v.findViewById(R.id.img_suncontrol);
		img_compustion = (ImageView) v.findViewById(R.id.img_compustion);
		img_charts = (ImageView) v.findViewById(R.id.img_charts);
		img_download = (ImageView) v.findViewById(R.id.img_download);
		img_log = (ImageView) v.findViewById(R.id.img_log);
		img_system = (ImageView) v.findViewById(R.id.img_system);
		img_screen = (ImageView) v.findViewById(R.id.img_screen);
		img_manual = (ImageView) v.findViewById(R.id.img_manual);


		addboiler = (ImageView) v.findViewById(R.id.addboiler);
		addhopper = (ImageView) v.findViewById(R.id.addhopper);
		adddhw = (ImageView) v.findViewById(R.id.adddhw);
		addweather = (ImageView) v.findViewById(R.id.addweather);

		unstableConnectionWarning = (LinearLayout) findViewById(R.id.unstable_connection_warning);
		unstableConnectionWarning.setOnClickListener(this);

		// Phone layout: setup entries that have no button in the layout get views created in code,
		// which only the drawer can click. onClick compares the clicked view against these
		// references.
		if(!showTabletLayout()){
			mDrawerListView = (ListView) v.findViewById(R.id.navList);

			img_o2 = new ImageView(this);
			img_o2.setOnClickListener(this);
			img_cleaning = new ImageView(this);
			img_cleaning.setOnClickListener(this);
			img_regulation = new ImageView(this);
			img_regulation.setOnClickListener(this);
			img_fan = new ImageView(this);
			img_fan.setOnClickListener(this);
			img_ignition = new ImageView(this);
			img_ignition.setOnClickListener(this);
			img_pump = new ImageView(this);
			img_pump.setOnClickListener(this);
			img_update = new ImageView(this);
			img_update.setOnClickListener(this);



			burger = (ImageButton) v.findViewById(R.id.burger);


			mDrawerPane = (RelativeLayout) v.findViewById(R.id.drawerPane);
			mProfileBox = (RelativeLayout) v.findViewById(R.id.profileBox);
			// Tapping the profile box closes the drawer, and the burger button opens it.
			mProfileBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawerLayout)v).closeDrawer(mDrawerPane);
				}
			});
			burger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawerLayout)v).openDrawer(mDrawerPane);
				}
			});

			// Each drawer entry pairs a label and icon with the view it stands for. The list's
			// click handler calls clickView on the chosen entry and then closes the drawer.
			mDrawerItems = new ArrayList<drawerItem>();
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_mail"), R.drawable.btnmail,img_mail));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_setup_screen_boiler_header"), R.drawable.btn_boiler_rtb,img_boiler));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_hopper"), R.drawable.btnhopper,img_hooper));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_dhw"), R.drawable.btnhwt,img_dhw));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather"), R.drawable.btnweather,img_weather));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_sun"), R.drawable.button_solar_heat,img_suncontrol));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_oxygen"), R.drawable.button_o2,img_o2));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_cleaning"), R.drawable.button_cleaning,img_cleaning));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_regulation"), R.drawable.button_regulation,img_regulation));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_fan"), R.drawable.button_fan,img_fan));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_ignition"), R.drawable.button_ignition,img_ignition));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_pump"), R.drawable.button_pump,img_pump));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_consumption"), R.drawable.cascade_btn_barchart,img_compustion));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_charts"), R.drawable.uuntitled,img_charts));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_log"), R.drawable.btnlog,img_log));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"), R.drawable.btnsystem,img_system));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_onoff"), R.drawable.button_onoff,onoff));

            drawerAdapter = new DrawerListAdapter(this, mDrawerItems);
			mDrawerListView.setAdapter(drawerAdapter);
			mDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mDrawerItems.get(i).clickView();
					((DrawerLayout)v).closeDrawer(mDrawerPane);
				}
			});

		}

		alarmLayout = v.findViewById(R.id.alarmView);

		img_login.setOnClickListener(this);
		img_mail.setOnClickListener(this);
		img_boiler.setOnClickListener(this);
		img_hooper.setOnClickListener(this);
		img_dhw.setOnClickListener(this);
		img_weather.setOnClickListener(this);
		img_weather2.setOnClickListener(this);
		img_suncontrol.setOnClickListener(this);
		img_compustion.setOnClickListener(this);
		img_charts.setOnClickListener(this);
		img_download.setOnClickListener(this);
		img_log.setOnClickListener(this);
		img_system.setOnClickListener(this);
		img_screen.setOnClickListener(this);
		img_manual.setOnClickListener(this);
		alarmResetButton.setOnClickListener(this);
		warningResetButton.setOnClickListener(this);
		warningIgnoreButton.setOnClickListener(this);
		pauseVacuumButton.setOnClickListener(this);
		clock.setOnClickListener(this);

		addboiler.setOnClickListener(this);
		addhopper.setOnClickListener(this);
		adddhw.setOnClickListener(this);
		addweather.setOnClickListener(this);
		// assignTextViewArrays also attaches the slot click listeners, so it must run after the
		// views above have been found.
		assignTextViewArrays();
		assignZoneTablesArrays();
	}

	/**
	 * Caption and value cells for two heating zones. The value maps are keyed by the Parameter key
	 * in zoneTableParams that the cell shows, and zoneTextMap by the language key of the caption.
	 */
	public void assignZoneTablesArrays() {
		zone1ValuesMap = new HashMap<String, TextView>();

		zone1ValuesMap.put("forward_ref", (TextView) v.findViewById(R.id.zone1_text_2));
		zone1ValuesMap.put("forward_temp", (TextView) v.findViewById(R.id.zone1_text_3));
		zone1ValuesMap.put("house_valve_state", (TextView) v.findViewById(R.id.zone1_text_4));
		zone1ValuesMap.put("weather1_out", (TextView) v.findViewById(R.id.zone1_text_5));
		zone1ValuesMap.put("chill_out", (TextView) v.findViewById(R.id.zone1_text_6));

		zone2ValuesMap = new HashMap<String, TextView>();
		zone2ValuesMap.put("forward2_ref", (TextView) v.findViewById(R.id.zone2_text_2));
		zone2ValuesMap.put("forward2_temp", (TextView) v.findViewById(R.id.zone2_text_3));
		zone2ValuesMap.put("house2_valve_state", (TextView) v.findViewById(R.id.zone2_text_4));
		zone2ValuesMap.put("weather2_out", (TextView) v.findViewById(R.id.zone2_text_5));
		zone2ValuesMap.put("chill2_out", (TextView) v.findViewById(R.id.zone2_text_6));

		zoneTextMap = new HashMap<String, TextView>();
		zoneTextMap.put("lng_parameter", (TextView) v.findViewById(R.id.zone_text_1));
		zoneTextMap.put("lng_zone1", (TextView) v.findViewById(R.id.zone1_text_1));
		zoneTextMap.put("lng_zone2", (TextView) v.findViewById(R.id.zone2_text_1));
		zoneTextMap.put("weather_table_wanted_t6", (TextView) v.findViewById(R.id.zone_text_2));
		zoneTextMap.put("weather_table_actual_t6", (TextView) v.findViewById(R.id.zone_text_3));
		zoneTextMap.put("weather_table_valve", (TextView) v.findViewById(R.id.zone_text_4));
		zoneTextMap.put("weather_table_actual_t5", (TextView) v.findViewById(R.id.zone_text_5));
		zoneTextMap.put("lng_weather_calc", (TextView) v.findViewById(R.id.zone_text_6));

	}




    /**
     * First-run defaults: each panel slot key (kedel for the boiler panel, silo for the hopper,
     * vvb for hot water, vejr for weather, numbered from 1) gets a parameter key, and several
     * graph checkboxes are switched on. Slots not listed stay empty, so they start hidden and
     * their panel's add icon shows.
     */
    public void setDefaultScreenSettings() {
        SecurePreferences.savePreferences(this, "kedel1", "boiler_temp");
        SecurePreferences.savePreferences(this, "kedel2", "smoke_temp");
        SecurePreferences.savePreferences(this, "kedel3", "power_kw");
        SecurePreferences.savePreferences(this, "kedel4", "power_pct");
        SecurePreferences.savePreferences(this, "kedel5", "photo_level");
        SecurePreferences.savePreferences(this, "kedel6", "oxygen");
        SecurePreferences.savePreferences(this, "kedel7", "corr_low");
        SecurePreferences.savePreferences(this, "kedel8", "corr_medium");
        SecurePreferences.savePreferences(this, "kedel9", "corr_high");
        SecurePreferences.savePreferences(this, "kedel10", "internet_uptime");
        SecurePreferences.savePreferences(this, "silo1", "content");
        SecurePreferences.savePreferences(this, "silo2", "auger.auger_capacity");
        SecurePreferences.savePreferences(this, "silo3", "consumption");
        SecurePreferences.savePreferences(this, "silo4", "consumption_total");
        SecurePreferences.savePreferences(this, "silo5", "kw_min");
        SecurePreferences.savePreferences(this, "silo6", "kw_max");
        SecurePreferences.savePreferences(this, "vvb1", "dhw_temp");
        SecurePreferences.savePreferences(this, "vvb2", "diff_under");
        SecurePreferences.savePreferences(this, "vvb3", "consumption_heat_vvb");
        SecurePreferences.savePreferences(this, "vejr1", "outdoor_temp");
        SecurePreferences.savePreferences(this, "vejr2", "wind_speed");
        SecurePreferences.savePreferences(this, "vejr3", "wind_direction");
        SecurePreferences.savePreferences(this, "vejr4", "clouds");

        SecurePreferences.savePreferences(this, "graphCheckBox1", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox2", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox4", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox9", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox5", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox6", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox23", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox38", 1);
    }

    /**
     * checks if setup screen navigation is allowed
     * if the parent lock is enabled and its timeout applies, a parent lock warning is shown
     * which opens the setup activity (as given in the parameter) once passed
     * otherwise the caller opens it as usual
     *
     * @param intent - activity to navigate to after leaving the gate
     * @return - whether the setup activity has been postponed by gating form,
     * true if gate is visible
     * false if setup screen is allowed without a gate
     */
    private boolean checkSetupParentLock(final Intent intent){
        if(ParentLock.getEnabled(this) && ParentLock.getTimeout(this)){
            // send parent lock response as runnable to open setup activity
            ParentLock.makeParentLockWarning(MainActivity.this, new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
            return true;

        } // if parent lock is enabled && timeout

        // if parent lock off
        // continue to the setup activity
        return false;
    } // checkSetupParentLock()


    /**
     * stops status polling and opens the discovery screen, closing this activity
     */
    private void launchDiscovery() {
        // Marks this finish as intended, so onPause does not schedule a relaunch.
        SecurePreferences.savePreferences(this, "intended_app_kill", 1);
        stopStatusHandler();
        Intent intent = new Intent(this, DiscoveryActivity.class);
        intent.putExtra("is-internal", true);
        startActivity(intent);
        finish();
    } // launchDiscovery()



    /**
     * dispatches clicks on the main screen's buttons and views
     *
     * @param v View of Button touched
     */
    @Override
    public void onClick(View v) {
        // open discovery screen
        if(v.getId() == R.id.img_login){
            // The login icon opens discovery without finishing this screen, unlike
            // launchDiscovery.
            Intent intent = new Intent(this,DiscoveryActivity.class);
            intent.putExtra("is-internal", true);
            startActivity(intent);
        }

        if (v.getId() == R.id.img_update_available) {
            showUpdateAppDialog();
        }

        if (v == img_update) {
            showUpdateAppDialog();
        }

        // Every setup button follows one pattern: only the DISCONNECTED state blocks it, with a
        // toast. Otherwise the screen opens at once, or, when checkSetupParentLock returns true,
        // after the parent lock has been passed.
        if (v.getId() == R.id.img_mail) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, NotificationsActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_boiler||v==boilerImage||v.getId()==R.id.linearBoiler) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, BoilerSetupActivity.class);
                // The boiler setup screen gets the XML definition to load through the xmlFile
                // extra.
                intent.putExtra("xmlFile", "boiler.xml");
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_hooper||v==hopperImage ) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, HopperSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_dhw||v==DHWImage) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, HotWaterSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_weather) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, WeatherSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_weather2) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, WeatherSetupActivity2.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_suncontrol) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, SunSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }


        // Consumption, charts, log and manual open without the parent lock check.
        if (v.getId() == R.id.img_compustion) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, ConsumptionActivity.class);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_charts) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, GraphActivity.class);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_download) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, DownloadActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_log) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, EventsViewPage.class);
                startActivity(intent);
            }
        }
        // System settings open even while disconnected, with only the parent lock in front.
        if (v.getId() == R.id.img_system) {
            Intent intent = new Intent(this, SystemSettings.class);
            if (!checkSetupParentLock(intent))
                startActivity(intent);
        }

        if (v.getId() == R.id.img_screen) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, ScreenSettings.class);
                // Opened for a result, with request code 111.
                startActivityForResult(intent, 111);
            }
        }
        if (v.getId() == R.id.img_manual) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, ManuelActivity.class);
                startActivity(intent);
            }
        }
        // On/off first checks read-only mode, then the parent lock. It then asks the controller
        // for its current state through getAlarmStatus, which offers the matching action.
        if(v == onoff){
        	if(ControllerConnection.getInstance().getReadOnly()){
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();

        	} else if(ParentLock.getEnabled(this) && ParentLock.getTimeout(this)){
                ParentLock.makeParentLockWarning(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        new getAlarmStatus().execute();
                    }
                });
        	} else {
                        new getAlarmStatus().execute();
        	}
        }

        // Reset asks for confirmation, then sets misc.reset_alarm to 1 through setAlarmStatus.
        if (v == alarmResetButton ){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_alarm_warning"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    new setAlarmStatus().execute("misc.reset_alarm");
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }

        // Sets vacuum.clear_alarm to 1. ResetWarning clears the warning display only when the
        // request finished without an exception.
        if( v == warningResetButton){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_warning"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    new ResetWarning().execute("vacuum.clear_alarm");
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }

        // Ignoring acts only inside the app: it stops the fade and hides the ignore button until
        // clearWarning resets the flag.
        if( v == warningIgnoreButton){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore_warning_message"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    ignoreWarning();
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }


        // Sets cleaning.vacuum_timer to 3600. When the first result has no exception, the button
        // is swapped for a readout that counts down one hour locally. An empty result list or an
        // exception shows a generic error instead.
        if( v == pauseVacuumButton) {
            ControllerSetRequest request = new ControllerSetRequest(
                    "cleaning.vacuum_timer",
                    "3600"
            );

            new SetValueTask(new SetValueTask.SetControllerValueListener() {
                @Override
                public void onFinished(ArrayList<ControllerSetResult> list) {
                    if(list.size() > 0) {
                        if(list.get(0).getException() == null) {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();

                            pauseVacuumReadout.setVisibility(View.VISIBLE);
                            pauseVacuumButton.setVisibility(View.GONE);

                            final String readoutPrefix = LanguageLoaderSingleton.getStringFromLanguage("lng_vacuum_paused_prefix");

                            pauseVacuumReadout.setText(readoutPrefix + " " + "60:00");

                            // one hour countdown, updated every second
                            vacuumPausedTimer = new CountDownTimer(1 * 3600 * 1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    // Example: with 3599000 ms left, sec is 3599 mod 60 = 59 and
                                    // min is 59 mod 60 = 59, so the readout shows 59:59.
                                    int sec = (int)(millisUntilFinished / 1000) % 60;
                                    int min = (int)((millisUntilFinished / (1000 * 60)) % 60);

                                    pauseVacuumReadout.setText(readoutPrefix + " " + Utils.twoDigitString(min) + ":" + Utils.twoDigitString(sec));
                                }

                                // When the hour is over, only the readout hides. The pause button
                                // comes back through the drift.vacuum_aktiv check in
                                // onFrontDataUpdated.
                                public void onFinish() {
                                    pauseVacuumReadout.setVisibility(View.GONE);
                                }
                            };

                            vacuumPausedTimer.start();

                        } else {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // no result returned, so we just display a generic error message
                        Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(request);
        }

        // Tapping the readout sets the timer to 0 and, on success, cancels the local countdown.
        if( v == pauseVacuumReadout) {
            ControllerSetRequest request = new ControllerSetRequest(
                    "cleaning.vacuum_timer",
                    "0"
            );

            new SetValueTask(new SetValueTask.SetControllerValueListener() {
                @Override
                public void onFinished(ArrayList<ControllerSetResult> list) {
                    if(list.size() > 0) {
                        if(list.get(0).getException() == null) {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();
                            if(vacuumPausedTimer != null) {
                                vacuumPausedTimer.cancel();
                                pauseVacuumReadout.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // no result returned, so we just display a generic error message
                        Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(request);
        }

        if (v == img_o2) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, OxygenSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_cleaning) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, CleaningSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_regulation) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, RegulationSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_fan) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, FanSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_ignition) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, IgnitionSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_pump) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, PumpSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        // Tapping the clock fetches the controller time again and shows it in the hh:mm pattern.
        if (v == clock) {
            timeTask = new GetTimeTask(this) {
                @Override
                public void clockUpdated() {
                    super.clockUpdated();


                    clock.setText(ControllerConnection.getInstance().getControllerClock().getTime().toString(DateTimeFormat.forPattern("hh:mm")));
                }
            };
            timeTask.execute();
        }
        // Each add icon opens the chooser for the first slot, in order, whose preference is still
        // empty. With no empty slot, nothing happens.
        if (v == addboiler) {
            for (int i = 0; i < boilerViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"kedel"+(i+1)).equals("")) {
                    tempKey = "kedel" + (i + 1);
                    temp = llabels[i];
                    showDataListDialog(Parameter.boiler, tempKey, temp);
                    break;
                }
            }
        }
        if (v == addhopper) {
            for (int i = 0; i < hopperViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"silo"+(i+1)).equals("")) {
                    tempKey = "silo" + (i + 1);
                    temp = mlabels[i];
                    showDataListDialog(Parameter.Hopper, tempKey, temp);
                    break;
                }
            }
        }
        if (v == adddhw) {
            for (int i = 0; i < vvbViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"vvb"+(i+1)).equals("")) {
                    tempKey = "vvb" + (i + 1);
                    temp = rlabels[i];
                    showDataListDialog(Parameter.DHW, tempKey, temp);
                    break;
                }
            }
        }
        if (v == addweather){
            for (int i = 0; i < weatherViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"vejr"+(i+1)).equals("")) {
                    tempKey = "vejr" + (i + 1);
                    temp = sLabels[i];
                    showDataListDialog(Parameter.weather,tempKey,temp);
                    break;
                }
            }
        }

        // The network state view opens the network diagram screen.
        if (networkStateView != null && v == networkStateView) {
            Intent intent = new Intent(this, NetworkDiagramActivity.class);
            startActivity(intent);
        }
    }


    // region Variables


    // endregion

    // region Listeners

    @Override
    public void updateData() {
        // Blanks all readouts and stops the substate timers, then calls quickUpdateData, which
        // only logs.
        clearParameterFields();
        Logs.getInstance().createLog("quickupdate from updateData");
        quickUpdateData();
    }

    @Override
    public void languageChanged() {
        // Applies the translated state and substate texts again from the stored codes, then
        // redraws the slots.
        mStoppedTempTextView.setText(!state.equals("") ? LanguageLoaderSingleton.getStringFromLanguage("state_" + state) + appendToState : "");
        txtSubstate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState));
        displayData();
    }

    /**
     * The dialog is created on first use and kept, so repeated firmware checks never stack
     * dialogs. It shows the controller's current version next to the bundled one.
     */
    public void promptUserUpdateController(final ControllerVersionManager controllerVersionManager) {
        if(this.promptFirmwareUpdateDialog == null) {
            this.promptFirmwareUpdateDialog = new AlertDialog.Builder(this)
                    .setMessage(
                            LanguageLoaderSingleton.getStringFromLanguage("lng_should_install_controller_version") + "\n\n" +
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_old_controller_version") + ": " +
                                    ControllerConnection.getInstance().getController().getVersionString() + "\n" +
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_new_controller_version") + ": " +
                                    controllerVersionManager.getStandardControllerVersion(
                                            getResources().getInteger(R.integer.controller13),
                                            getResources().getInteger(R.integer.build)))
                    .setIcon(R.drawable.ic_warning_white_24dp)
                    .setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_push_warning"))
                    .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes pushes the firmware file bundled in resources through
                            // PushAppTask. When the push finishes, keys are exchanged again and a
                            // progress dialog that cannot be cancelled stays up until the status
                            // loop or a Wi-Fi swap finds the connection and dismisses it.
                            InputStream controllerVersionStream;
                            controllerVersionStream = controllerVersionManager.getFileStream(R.raw.version13);

                            new PushAppTask(MainActivity.this,
                                    getResources().getInteger(R.integer.controller13),
                                    getResources().getInteger(R.integer.build),
                                    new PushAppTask.PushAppTaskListener() {
                                        @Override
                                        public void onFinished() {
                                            exchangeKeys();
                                            firmwareInstallDialog = new ProgressDialog(MainActivity.this);
                                            firmwareInstallDialog.setIndeterminate(true);
                                            firmwareInstallDialog.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_installing_version", true));
                                            firmwareInstallDialog.setCancelable(false);
                                            firmwareInstallDialog.show();
                                        }
                                    }).execute(controllerVersionStream);
                            // The graph cleaner thread is interrupted right after the push starts.
                            if (graphCleaner != null) {
                                graphCleaner.interrupt();
                            }
                        }
                    })
                    .create();
        }

        if(!this.promptFirmwareUpdateDialog.isShowing()) {
            this.promptFirmwareUpdateDialog.show();
        }
    }

    /**
     * Tints the alarm border drawable with the given color and sets it behind the buttons panel.
     * The reset button shows only when the alarm is recoverable and writes are allowed. Marking
     * alarm state keeps the warning loop from touching the background.
     */
    @Override
    public void alarmRed(int color) {

        alarmdarwable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        screen.setBackground(alarmdarwable);

        if (!ControllerAlarm.isAlarmUnrecoverable() && !ControllerConnection.getInstance().getReadOnly()) {
            alarmResetButton.setVisibility(View.VISIBLE);
        }
        isAlarmState = true;
    }



    /**
     * Same tint and reset-button rule as alarmRed, but isAlarmState is left unchanged.
     */
    @Override
    public void alarmwhite(int color) {
        alarmdarwable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        screen.setBackground(alarmdarwable);
        if (!ControllerAlarm.isAlarmUnrecoverable() && !ControllerConnection.getInstance().getReadOnly()) {
            alarmResetButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Puts back a fresh two-layer transition background, hides the reset button and ends alarm
     * state.
     */
    @Override
    public void alarmOff() {

        Drawable[] drawables = new Drawable[]{
                getResources().getDrawable(R.drawable.text_bg),
                getResources().getDrawable(R.drawable.text_bg_warning)
        };
        final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
        screen.setBackground(transitionDrawable);
        alarmResetButton.setVisibility(View.GONE);
        isAlarmState = false;
    }

    // endregion

    // region View manipulation
    private void hidingViews() {
        // Also hides the login prompt; exchangeKeys shows it again when not logged in. Each slot
        // row is shown or hidden by whether its preference key holds a parameter. For example,
        // kedel1 to kedel4 set and kedel5 to kedel10 empty shows four boiler rows together with
        // the boiler add icon.
        loginView.setVisibility(View.GONE);
        Logs.getInstance().createLog("Show / Hide Views...");

        String val = SecurePreferences.getStringPreference(this, "kedel"+(1));

        showaddiconboiler = false;
        showaddiconhopper = false;
        showaddiconweather = false;
        showddicondhw = false;

        for (int i = 0; i < boilerViews.length; i++) {
            val = SecurePreferences.getStringPreference(this, "kedel"+(i+1));

            if(val.equals(""))
            {
                boilerViews[i].setVisibility(View.GONE);
                showaddiconboiler = true;

            }
            else
            {
                boilerViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconboiler, addboiler);

        for (int i = 0; i < vvbViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "vvb"+(i+1));

            if(val.equals(""))
            {
                vvbViews[i].setVisibility(View.GONE);
                showddicondhw = true;

            }
            else
            {
                vvbViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showddicondhw, adddhw);

        for (int i = 0; i < hopperViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "silo"+(i+1));

            if(val.equals(""))
            {
                hopperViews[i].setVisibility(View.GONE);
                showaddiconhopper = true;

            }
            else
            {
                hopperViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconhopper, addhopper);

        for (int i = 0; i < weatherViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "vejr"+(i+1));

            if(val.equals(""))
            {
                weatherViews[i].setVisibility(View.GONE);
                showaddiconweather = true;

            }
            else
            {
                weatherViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconweather, addweather);

    }


    /**
     * Visible when the panel has at least one empty slot, gone otherwise.
     */
    private void addiconvisiblilty(boolean visiblitylay, ImageView addimage) {
        if(visiblitylay)
        {
            addimage.setVisibility(View.VISIBLE);

        }
        else
        {
            addimage.setVisibility(View.GONE);
        }
    }


    /**
     * Each slot row opens the chooser for its own key. finalI is the 1-based slot number, so the
     * row at index 2 builds the key kedel3 and uses the value label llabels[2].
     */
    public void addclicklistner()
    {



        for (int i = 0; i < boilerViews.length; i++) {
            final int finalI = i+1;
            boilerViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey = "kedel"+finalI;
                    temp = llabels[finalI - 1];
                    showDataListDialog(Parameter.boiler, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < vvbViews.length; i++) {

            final int finalI = i+1;
            vvbViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="vvb"+finalI;
                    temp = rlabels[finalI-1];
                    showDataListDialog(Parameter.DHW, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < hopperViews.length; i++) {

            final int finalI = i+1;
            hopperViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="silo"+finalI;
                    temp = mlabels[finalI-1];
                    showDataListDialog(Parameter.Hopper, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < weatherViews.length; i++) {

            final int finalI = i+1;
            weatherViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="vejr"+finalI;
                    temp = sLabels[finalI-1];
                    showDataListDialog(Parameter.weather, tempKey, temp);
                }
            });
        }

    }



    /*Shows a dialog for choosing which parameter a field displays. */
    private void showDataListDialog(Map<String, Parameter> map, String tempKey, TextView temp) {
        FragmentManager fm = getSupportFragmentManager();
        DataListDialogFragment editNameDialog = new DataListDialogFragment();
        Bundle args = new Bundle();
        // The title is the slot key split into letters and digits, so vvb2 gives the title vvb 2.
        // The value label's current text is passed as the current selection.
        List titleList = Parse(tempKey);
        String title = (String) titleList.get(0)+" "+(String) titleList.get(1);
        // Keeping the map tells onDataSelected that this selection belongs to a slot.
        tempMap = map;
        args.putStringArray("data", makeArrayFromMap(map));
        args.putString("title", title);
        args.putString("currentValue", temp.getText().toString());
        args.putString("currentValueWithHeader", LanguageLoaderSingleton.getStringFromLanguage("lng_current_selected") + ": " + temp.getText().toString());
        editNameDialog.setArguments(args);
        editNameDialog.show(fm, "fragment_country_list");
    }

    /*Method used for making an array from a map of title and units*/
    private String[] makeArrayFromMap(Map<String, Parameter> map) {

        // Sorting puts the titles in dialog order. Keeping the sorted array in tempArray lets
        // onDataSelected turn the chosen index back into a title.
        String[] array = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, Parameter> e : map.entrySet()) {
            array[i] = e.getValue().getTitleAndUnit();
            i++;
        }
        Arrays.sort(array);
        tempArray = array;
        return array;
    }

    /**
     * Splits the text into runs of digits, lowercase letters or uppercase letters and drops any
     * other characters; for example, kedel10 gives kedel and 10.
     */
    private List<String> Parse(String string) {
        List<String> output = new ArrayList<>();
        Matcher match = Pattern.compile("[0-9]+|[a-z]+|[A-Z]+")
                .matcher(string);
        while (match.find()) {
            output.add(match.group());
        }
        return output;
    }


    /*Stores the chosen parameter for the tapped field; otherwise the base activity handles the selection*/
    @Override
    public void onDataSelected(int result) {
        // Finds the entry whose title and unit equal the chosen text; when titles repeat, the
        // first entry in map iteration order wins. It saves that parameter key under the slot key,
        // marks the screen settings as changed and clears the chooser state.
        if (tempMap != null) {
            for (Map.Entry<String, Parameter> e : tempMap.entrySet()) {
                if (tempArray[result].equals(e.getValue().getTitleAndUnit())) {
                    final String key = e.getKey();
                    temp.setText(e.getValue().getTitleAndUnit());
                    SecurePreferences.savePreferences(MainActivity.this, tempKey, e.getKey());
                    ScreenSettings.changedScreenSettings = true;
                    temp=null;
                    tempKey="";
                    tempMap = null;
                    break;
                }
            }

        } else {
            super.onDataSelected(result);
        }
        // Calling onResume here applies slot visibility and values again, because
        // changedScreenSettings is now set.
        onResume();
    }

    // endregion

    // region controller operation and parameters viewing methods

    public void setControllerName() {
        // Shows the name saved for this serial followed by the serial, or sn: and the serial when
        // no name is saved. The text is empty when the serial is unknown or the connection is
        // DISCONNECTED.
        if ((ControllerConnection.getInstance().getController().getSerial() != null) &&
                (ControllerConnection.getInstance().getState() != State.DISCONNECTED)) {
            String name = SecurePreferences.getStringPreference(MainActivity.this, "name" + ControllerConnection.getInstance().getControllerSerial());
            if (name.equals("")) {
                name = "sn: " + ControllerConnection.getInstance().getController().getSerial();
            } else {
                name += " / " + ControllerConnection.getInstance().getController().getSerial();
            }
            controllerName.setText(name);
        } else {
            controllerName.setText("");
        }
    }

    /**
     * Formats to one decimal and forces a dot, because the default locale may use a comma; the
     * degree text loses its parentheses. For example, 7.26 gives 7.3 followed by the degree text.
     * Input that does not parse is logged and gives an empty string.
     */
    protected String makeCityString(String temp1) {
        String tmp = "";
        try {
            Double temp = Double.parseDouble(temp1);
            String  onlyOneDigit = String.format("%.1f",temp).replace(",", ".");// only  1 digit
             tmp = onlyOneDigit + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "");
        } catch (Exception e) {
            Logs.getInstance().createLog("error creating city string -- " + e.toString());
        }
        return tmp;
    }

    protected String makeWindDirection(String wd) {
        try {
            Integer tmpWD = Integer.parseInt(wd);
            // Maps degrees to one of 16 sectors of 22.5 degrees each. Adding 11 shifts the
            // boundaries, so north covers 349 to 11. For example, 90 gives 101 / 22.5 = 4.49,
            // index 4, the east label, and 350 gives 361 / 22.5 = 16.04, which is 0.04 after mod
            // 16, index 0, north. Text that does not parse gives an empty string.
            int index = (int) ((((tmpWD + 11) / 22.5) % 16));
            String[] windlabel = {LanguageLoaderSingleton.getStringFromLanguage("lng_wind_n"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nne"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ne"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ene"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_e"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ese"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_se"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_sse"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_s"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ssw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_sw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_wsw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_w"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_wnw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nnw")};
            return windlabel[index];
        } catch (Exception e) {
            Logs.getInstance().createLog(e.toString());
            return "";
        }
    }

         // endregion

     // region controller data handling and helper methods
    public void setWeatherTableVisibility(boolean w1active, boolean w2active){
       // With neither zone active, the table goes INVISIBLE and keeps its space. Otherwise each
       // zone's value cells and caption are shown or removed separately.
       if(!w1active&&!w2active)
       {
           zoneTableValues.setVisibility(View.INVISIBLE);
       }else
       {
           zoneTableValues.setVisibility(View.VISIBLE);

           for (Map.Entry<String, TextView> e : zone1ValuesMap.entrySet()) {
               e.getValue().setVisibility(w1active?View.VISIBLE:View.GONE);
           }
           zoneTextMap.get("lng_zone1").setVisibility(w1active?View.VISIBLE:View.GONE);

           for (Map.Entry<String, TextView> e : zone2ValuesMap.entrySet()) {
               e.getValue().setVisibility(w2active?View.VISIBLE:View.GONE);
           }

           zoneTextMap.get("lng_zone2").setVisibility(w2active?View.VISIBLE:View.GONE);
       }
    }

    /**
     * Starts the warning loop, at most once until clearWarning. The first tick runs 3000 ms later
     * and further ticks every 1250 ms while isWarning holds. Each tick makes sure the panel has a
     * transition background, shows the reset button and, unless the warning is ignored, the ignore
     * button, and fades in one direction. In alarm state it hides both buttons and animates
     * nothing.
     */
    private void startWarning() {
        if (!isShowingWarning) {
            isShowingWarning = true;
            warningHandler.postDelayed(new Runnable() {
                public void run() {
                    if (isWarning) {
                        // When the background has been replaced by a GradientDrawable, a new
                        // two-layer cross-fading transition is installed so the fade has something
                        // to animate.
                        if (screen.getBackground() instanceof GradientDrawable) {
                            if (!isAlarmState) {
                                Drawable[] drawables = new Drawable[]{
                                        getResources().getDrawable(R.drawable.text_bg),
                                        getResources().getDrawable(R.drawable.text_bg_warning)
                                };
                                final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                                transitionDrawable.setCrossFadeEnabled(true);
                                screen.setBackground(transitionDrawable);
                            }
                        }
                        if (!isAlarmState) {
                            warningTransition = (TransitionDrawable) screen.getBackground();
                            warningTransition.setCrossFadeEnabled(true);
                            warningResetButton.setVisibility(View.VISIBLE);

                            if (!isWarningIgnored) {
                                warningIgnoreButton.setVisibility(View.VISIBLE);
                            }

                            if (!isWarningIgnored) {
                                // Alternates an 800 ms fade towards the second layer with a 400 ms
                                // fade back, one per tick.
                                if (warningDirection) {
                                    warningTransition.startTransition(800);
                                } else {
                                    warningTransition.reverseTransition(400);
                                }
                            }
                            warningDirection = !warningDirection;
                        } else {
                            warningIgnoreButton.setVisibility(View.GONE);
                            warningResetButton.setVisibility(View.GONE);

                        }
                        warningHandler.postDelayed(this, 1250);

                    } else {
                        // Once isWarning turns false, this run does not re-post itself, so the
                        // loop ends with the fade reset.
                        warningTransition.resetTransition();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Hides both warning buttons and clears every warning flag. A pending loop run then finds
     * isWarning false and stops.
     */
    private void clearWarning() {
        warningIgnoreButton.setVisibility(View.GONE);
        warningResetButton.setVisibility(View.GONE);
        isShowingWarning = false;
        isWarning = false;
        isWarningIgnored = false;
    }

    /**
     * Resets the fade at once; the loop keeps ticking but no longer animates.
     */
    private void ignoreWarning() {
        warningTransition.resetTransition();
        warningIgnoreButton.setVisibility(View.GONE);
        isWarningIgnored = true;
    }

    /**
     * Central redraw after each data callback. It handles warnings, the zone table, the weather
     * header, grid icons, state text, slot values and the silo image, in that order.
     */
    public void updateView(){

        // info messages 40 and 41 are warnings
        if (infoMessages != null) {
            if (infoMessages.contains(40) || infoMessages.contains(41))
            {
                // The first startWarning run comes 3000 ms later, so isWarning is already true by
                // then.
                startWarning();
                isWarning=true;
            }else{

            clearWarning();
            }
        }
        boolean w1active = (weather_active != null) && weather_active.equals("1");
        boolean w2active = (weather_active2 != null) && weather_active2.equals("1");
        setWeatherTableVisibility(w1active,w2active);
        leftmenuArray.trimToSize();
        leftmenuArray.clear();
        // The weather header's container is hidden, not removed, while the controller reports no
        // internet.
        if (ControllerConnection.getInstance().controllerHasInternet) {
            ((View) mWeatherHeaderTextView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) mWeatherHeaderTextView.getParent()).setVisibility(View.INVISIBLE);
        }
        mWeatherHeaderTextView.setText(city);
        cityTempTxtView.setText(cityTemp);



        clock.setText(controllerClock.getTime().toString(DateTimeFormat.forPattern("HH:mm")));
        gridViewLeftIcons.updateItems(LeftGridValues);



        // A missing right-grid value is logged instead of stopping the redraw.
        try {
            gridViewRightIcons.updateItems(RightGridValues);
        } catch (NullPointerException ne) {
            Logs.getInstance().createLog("Nullpointer in getting vlaue for RightGrifValues " + ne.toString());
        }

        if (networkStateView != null) {
            networkStateView.setVisibility(View.VISIBLE);
        }

        handleState();
        displayData();
        // The silo image family follows the boilertype preference: one stored value selects set 1,
        // and anything else selects set 0.
        String val = SecurePreferences.getStringPreference(MainActivity.this, "boilertype");

        if(val.equals("blackstar"))
        {
            selectSiloDrawable(1);
        }
        else
        {
            selectSiloDrawable(0);
        }

    }




         // endregion


    public void handleState(){
        // For states 7 and 5, the state text gets the boiler's power percent and kW values, each
        // with its unit, appended after two spaces.
        appendToState = "";
        if (state != null) {
            if (state.equals("7") || state.equals("5")) {

                Parameter boilerPower = Parameter.boiler.get("power_pct");

                Parameter outputPower = Parameter.boiler.get("power_kw");

                appendToState = "  " + boilerPower.getValueAndUnit() + "  " + outputPower.getValueAndUnit();
            }
        }
        if(state != null) {
            final String displayState = (state.equals("") ? "" : LanguageLoaderSingleton.getStringFromLanguage("state_" + state) + appendToState);
            mStoppedTempTextView.setText(displayState);
        }
        // A substate of 0, an empty one or a missing one hides the substate text.
        if (subState == null || subState.trim().equals("0") || subState.trim().equals("")) {
            txtSubstate.setVisibility(View.INVISIBLE);
        }else{
            // A substate keeps its running timer across updates; only a new code, or no counter
            // marked running, restarts it. sub_state_sec gives the start time in seconds.
            if (!isCounter || !currentSubstate.equals(subState)) {
                            isCounter = true;
                            currentSubstate = subState;
                            txtSubstate.setVisibility(View.VISIBLE);
                            txtSubstateCounter.setVisibility(View.VISIBLE);
                            txtSubstate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState));
                            subStateValue = LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState);
                            if (sub_state_sec != null) {
                                if (!sub_state_sec.equals("0")) {
                                    try {
                                        long time = Long.parseLong(sub_state_sec);
                                        long millisInFuture = 1000 * time;
                                        long countDownInterval=1000;
                                        // Cancels the previous countdown before a new timer
                                        // starts.
                                        if (countdown != null) {
                                            if (isCounter)
                                                countdown.cancel();
                                        }
                                        // Substate 18 counts up from the reported time. Substate
                                        // 21 shows its value as a percent with one implied
                                        // decimal, so 455 gives 45.5%. Every other code counts
                                        // down.
                                        if(subState.equals("18")) {
                                            if (countUpTimer != null) {
                                                countUpTimer.start(millisInFuture);
                                            } else {

                                                countUpTimer = new CountUpTimer(countDownInterval) {
                                                    public void onTick(long elapsedTime) {
                                                        String mSecond = elapsedTime % 60000 / 1000 < 10 ? "0" + elapsedTime % 60000 / 1000 : elapsedTime % 60000 / 1000 + "";
                                                        String mMinute = elapsedTime / 60000 < 10 ? "0" + elapsedTime / 60000 : elapsedTime / 60000 + "";
                                                        txtSubstate.setText(subStateValue + " ( " + mMinute + " : " + mSecond + " )");
                                                    }
                                                };
                                                countUpTimer.start(millisInFuture);
                                            }
                                        }else if(subState.equals("21")){

                                            String trimmedVal = String.valueOf(Float.parseFloat(sub_state_sec) / 10);
                                            txtSubstate.setText(subStateValue + " " + trimmedVal + "%");

                                        }else {
                                            countdown = new CountDownTimer(millisInFuture, countDownInterval) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {

                                                    // Example: with 125000 ms left, the seconds are 5
                                                    // and the minutes 2, shown as ( 02 : 05 ).
                                                    String mSecond = millisUntilFinished % 60000 / 1000 < 10 ? "0" + millisUntilFinished % 60000 / 1000 : millisUntilFinished % 60000 / 1000 + "";
                                                    String mMinute = millisUntilFinished / 60000 < 10 ? "0" + millisUntilFinished / 60000 : millisUntilFinished / 60000 + "";
                                                    txtSubstate.setText(subStateValue + " ( " + mMinute + " : " + mSecond + " )");

                                                }

                                                @Override
                                                public void onFinish() {
                                                    // Ending the countdown clears currentSubstate and
                                                    // isCounter, so the next update with a substate
                                                    // starts a fresh timer.
                                                    txtSubstate.setText("over");
                                                    txtSubstate.setVisibility(View.INVISIBLE);
                                                    currentSubstate = "";
                                                    isCounter = false;
                                                }
                                            }.start();

                                        }
                                    } catch (NumberFormatException e) {
                                        Logs.getInstance().createLog("An error occured in parsing the substate to long -- " + e);
                                    }
                                }
                            }
                        }
            }
    }

    /**
     * Only the exact text 999.9°C becomes N/A; any other text passes through unchanged.
     */
    public String removeInvalidTemp(String temp){
        if(temp.equals("999.9°C"))
            return "N/A";
        else
            return temp;
    }

    /**
     * For slot i, reads the preference deviceName plus i+1, for example silo3 for hopper index 2.
     * An empty key hides the row. Otherwise the row is shown, except for internet weather
     * parameters while the controller has no internet, and showParam writes its texts.
     */
    public void DisplayDataFromParametersMap(Map<String, Parameter> paramMap,String deviceName,TextView[] leftSideTextViews,TextView[] leftValuesTextViews,TextView[] rightValuesTextViews,View[] parentViews) {

        for(Integer i = 0; i < leftSideTextViews.length; i++ ){
            String param_key =  SecurePreferences.getStringPreference(this,deviceName+ (i+1));
            if (!param_key.equals("")) {
                Log.wtf("-this", "2518 MainAct paramKey not null");
                if(shouldHideOnNoControllerInternet(param_key)){
                    if(parentViews[i].getVisibility() ==  View.VISIBLE)
                        parentViews[i].setVisibility(View.GONE);
                }else{
                    if(parentViews[i].getVisibility() == View.GONE)
                        parentViews[i].setVisibility(View.VISIBLE);
                }
                showParam(param_key,paramMap,leftSideTextViews,leftValuesTextViews,rightValuesTextViews,i);
            }else {
                Log.wtf("-this", "2528 MainAct paramKey null");
                parentViews[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, as when displayData
     * calls this. A parameter missing from the map shows N/A in both its name and its value label.
     */
    private void showParam(final String paramKey,final Map<String, Parameter> paramMap,final TextView[] leftSideTextViews,final TextView[] leftValuesTextViews,final TextView[] rightValuesTextViews,final int i) {
        Log.wtf("-this", "2543 MainAct showParam called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Parameter param = paramMap.get(paramKey);
                if (param != null) {
                    Log.wtf("-this", "2540 MainAct param NotNull");
                    ControllerConnection.getInstance().getController().getVersionString();
                    leftSideTextViews[i].setText(getNoUnitString(param.getLangRef()));
                    leftValuesTextViews[i].setText(param.getValue() + param.getUnit());
                    if (param.getWanted() != null) {
                        Log.wtf("-this", "2548 MainAct wanted NotNull");
                        // The airflow wanted value is rounded to a whole number, so 37.6 shows
                        // (38). An empty wanted value leaves the label as it was.
                        if(paramKey.equalsIgnoreCase("airflow")){
                            if (!param.getWantedValue().equalsIgnoreCase("")) {
                                rightValuesTextViews[i].setText("(" + Math.round(Float.parseFloat(param.getWantedValue())) + ")");
                                rightValuesTextViews[i].setVisibility(View.VISIBLE);
                            }
                        }else {
                            rightValuesTextViews[i].setText("(" + param.getWantedValue() + ")");
                            rightValuesTextViews[i].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.wtf("-this", "2562 MainAct wanted Null");
                        // Without a wanted key, the vacuum parameter, recognised by its translated
                        // name, keeps its wanted label visible with whatever text it holds. All
                        // other parameters have that label cleared and removed.
                        if(param.getLangRef().equalsIgnoreCase(LanguageLoaderSingleton.getStringFromLanguage("drift_boiler_vacuum"))){
                            Log.wtf("-this", "2564 MainAct drift_boiler_vacuum : param.getWantedKey() : " + param.getWantedKey());
                            Log.wtf("-this", "2564 MainAct drift_boiler_vacuum : param.getWantedValue() : " + param.getWantedValue());
                            rightValuesTextViews[i].setVisibility(View.VISIBLE);
                        }else {
                            rightValuesTextViews[i].setText("");
                            rightValuesTextViews[i].setVisibility(View.GONE);
                        }
                    }
                } else {
                    Log.wtf("-this", "2578 MainAct param Null");
                    leftValuesTextViews[i].setText("N/A");
                    leftSideTextViews[i].setText("N/A");
                }
            }
        });
    }

    /**
     * Always false while the controller has internet; otherwise true only for keys in
     * internetWeatherParams.
     */
    public boolean shouldHideOnNoControllerInternet(String paramKey) {
        if(ControllerConnection.getInstance().controllerHasInternet){
            return false;
        }
        return internetWeatherParams.contains(paramKey);
    }
    /**
     * Returns true only when the stored language preference equals lang_us, ignoring case.
     */
    public boolean IsConvertToFahrenheit() {
        String retrieveCurrentLang = SecurePreferences.getStringPreference(this, Constants.prefLanguage);
        try {
            String newstringappend = "";
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentApkVersion = pInfo.versionName;
            String[] arrayversion = currentApkVersion.split("\\.");
            if(arrayversion.length >=0) {
                for(int i = 0; i< arrayversion.length; i++){
                    newstringappend = newstringappend + arrayversion[i];
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String langcompare = "lang_us";
        if(retrieveCurrentLang.equalsIgnoreCase(langcompare)){
            return true;
        }else
            return false;
    }
    /**
     * Fills the fixed readouts and every slot and zone value from the latest fields and Parameter
     * tables, on the UI thread.
     */
    public void displayData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boilertempWantedTemp.setText("(" + removeInvalidTemp((((boilerWanted + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", ""))))) + ")");
                boilertemp.setText(removeInvalidTemp((boiler + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", ""))));
                // For controller versions 940 and 640, dots are removed from the hopper content,
                // so 123.4 becomes 1234.
                if (ControllerVersionManager.getVer() == 940 || ControllerVersionManager.getVer() == 640) {
                    hopperContent = hopperContent.replace(".", "");
                }
                String tempHopp = (hopperContent + LanguageLoaderSingleton.getStringFromLanguage("LNG_KG").replace("(", "").replace(")", ""));
                hoppercontent.setText(tempHopp);
                // The distance shows only when it is present and does not contain 999.
                if(distance != null && !distance.contains("999") && distanceTxt != null){
                    distanceTxt.setVisibility(View.VISIBLE);
                    distanceTxt.setText(distance + LanguageLoaderSingleton.getStringFromLanguage("LNG_CM"));
                }else {
                    if(distanceTxt != null){
                        distanceTxt.setVisibility(View.GONE);
                    }
                }
                String tempDHW = removeInvalidTemp((dhwTemp + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "")));
                DHWTemp.setText(tempDHW);
                String tempDHWWanted = removeInvalidTemp((dhwTempWanted + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "")));
                DHWTempWanted.setText("(" + tempDHWWanted + ")");
                // A hot-water reading of exactly 999.9 hides both hot-water values.
                if(Objects.equals(dhwTemp, "999.9")){
                    DHWTemp.setVisibility(View.GONE);
                    DHWTempWanted.setVisibility(View.GONE);
                }else{
                    DHWTemp.setVisibility(View.VISIBLE);
                    DHWTempWanted.setVisibility(View.VISIBLE);
                }

                Log.wtf("-this", "2696 MainAct DisplayDataFromParametersMap 2694 kedel");
                DisplayDataFromParametersMap(Parameter.boiler,"kedel",lslabels,llabels,lrlabels,boilerViews);
                Log.wtf("-this", "2698 MainAct DisplayDataFromParametersMap 2596 vejr");
                DisplayDataFromParametersMap(Parameter.weather,"vejr",wLabels,sLabels,wrLabels,weatherViews);
                Log.wtf("-this", "2700 MainAct DisplayDataFromParametersMap 2698 silo");
                DisplayDataFromParametersMap(Parameter.Hopper,"silo",mslabels,mlabels,mrlabels,hopperViews);
                Log.wtf("-this", "2702 MainAct DisplayDataFromParametersMap 2700 vvb");
                DisplayDataFromParametersMap(Parameter.DHW,"vvb",rslabels,rlabels,rrlabels,vvbViews);
                //Displaying zone
                        for (Map.Entry<String, TextView> item : zoneTextMap.entrySet()) {
                            item.getValue().setText(LanguageLoaderSingleton.getStringFromLanguage(item.getKey()));
                        }
                        for (Map.Entry<String, TextView> item : zone1ValuesMap.entrySet()) {
                            if (Parameter.zoneTableParams.containsKey(item.getKey())) {
                                // Only the weather1_out and weather2_out cells are converted to
                                // Fahrenheit, and only when IsConvertToFahrenheit is true. Keys
                                // missing from zoneTableParams leave their cell unchanged.
                                if (item.getKey().equalsIgnoreCase("weather1_out") && IsConvertToFahrenheit()) {
                                    String TempVal = celsiusToFahrenheit(Parameter.zoneTableParams.get(item.getKey()).getValue());
                                    item.getValue().setText(TempVal + Parameter.zoneTableParams.get(item.getKey()).getUnit());
                                } else {
                                    item.getValue().setText(Parameter.zoneTableParams.get(item.getKey()).getValueAndUnit());
                                }
                            }
                        }
                        for (Map.Entry<String, TextView> item : zone2ValuesMap.entrySet()) {
                            if (Parameter.zoneTableParams.containsKey(item.getKey())) {
                                if (item.getKey().equalsIgnoreCase("weather2_out") && IsConvertToFahrenheit()) {
                                    String TempVal = celsiusToFahrenheit(Parameter.zoneTableParams.get(item.getKey()).getValue());
                                    item.getValue().setText(TempVal + Parameter.zoneTableParams.get(item.getKey()).getUnit());
                                } else {
                                    item.getValue().setText(Parameter.zoneTableParams.get(item.getKey()).getValueAndUnit());
                                }
                            }
                        }
            }
        });

    }

    /**
     * Rounds to a whole degree: 21.5 gives 21.5 * 9 / 5 + 32 = 70.7, returned as 71. Text that
     * does not parse throws NumberFormatException.
     */
    public static String celsiusToFahrenheit(String celsiusTemp){
        double f = Double.parseDouble(String.valueOf(celsiusTemp));
        Double valF = f * 9/5 + 32;
         valF = (double) Math.round(valF);
        long intValue = valF.longValue();
        return String.valueOf(intValue);
    }

    /**
     * Rewrites every fixed label in the current language. The split keeps the text before the
     * first '(', so captions show without their unit part.
     */
    public void changeLanguage() {
        ((TextView) findViewById(R.id.unstable_connection_warning_text)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connection_unstable", true));
        mLoginTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_login"));
        mMailTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_mail"));
        mBoilerTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_setup_screen_boiler_header"));
        mHooperTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_hopper"));
        mDhwTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_dhw"));
        mWeatherTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather"));
        mWeatherTextView2.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather2"));
        mSunControlTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_sun"));
        mConsumptionTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_consumption"));
        mChartsTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_charts"));
        mDownloadTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_download"));
        mLogTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_log"));
        mSystemTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"));
        mScreenTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_screen"));
        mManualTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_manual"));
        onOffText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_onoff"));
        alarmResetButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_alarm"));
        warningResetButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_warning"));
        warningIgnoreButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore_warning"));
        pauseVacuumButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_pause_vacuum"));

        boilertempTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_boil_1").split("\\(")[0]);
        boilertempWantedTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_boil_2").split("\\(")[0]);
        hoppercontentTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_hopper_1").split("\\(")[0]);
        DHWTempTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_1").split("\\(")[0]);
        DHWTempWantedTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_2").split("\\(")[0]);
        if(isTablet)
            updateAvailableTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_download_ready"));
    }

    /**
     * Marks the exit as intended so onPause does not schedule a relaunch. The logged stack trace
     * records where the back press came from.
     */
    @Override
    public void onBackPressed() {
        SecurePreferences.savePreferences(this,"intended_app_kill",1);
        Logs.getInstance().createLog("Onbackpressed was called");
        Logs.getInstance().createLog(Log.getStackTraceString(new Exception()));
        super.onBackPressed();
    }

    /**
     * Clears the intended-kill flag and re-registers the scan receiver if onStop removed it. It
     * starts the network icon loop after 1 s, repeating every 5 s until onStop removes it. The apk
     * downloader starts only when the device model name contains a fixed string.
     */
    @Override
    protected void onStart() {
        SecurePreferences.savePreferences(this,"intended_app_kill",0);
        if (wifiRecieverUnregistered && wifiReciever != null) {
            registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiRecieverUnregistered = false;
        }
        networkHandler = new Handler();
        networkRunnable = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("Setting network icon");
                setNetworkIcon();
                networkHandler.postDelayed(networkRunnable, 5000);
            }
        };
        networkHandler.postDelayed(networkRunnable, 1000);
            if(Build.MODEL.toLowerCase().contains("rk312")){
                startApkDownloader();
            }
        super.onStart();
    }

    public void quickUpdateData() {
        Logs.getInstance().createLog("Making a quick update of data");
    }


	/**
	 * Blanks every slot and readout on the UI thread. It resets state to empty and the substate to
	 * 0 so handleState hides them, and stops both substate timers.
	 */
	public void clearParameterFields() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(TextView s : wLabels) {
					s.setText("");
				}
				for(TextView s : sLabels) {
					s.setText("");
				}
				for(TextView s : wrLabels) {
					s.setText("");
				}
				for(TextView s : lslabels) {
					s.setText("");
				}
				for(TextView s : llabels) {
					s.setText("");
				}
				for(TextView s : lrlabels) {
					s.setText("");
				}
				for(TextView s : mslabels) {
					s.setText("");
				}
				for(TextView s : mlabels) {
					s.setText("");
				}
				for(TextView s : mrlabels) {
					s.setText("");
				}
				for(TextView s : rslabels) {
					s.setText("");
				}
				for(TextView s : rlabels) {
					s.setText("");
				}
				for(TextView s : rrlabels) {
					s.setText("");
				}

				mStoppedTempTextView.setText("");
				txtSubstate.setText("");
				txtInfoMessages.setText("");
				clock.setText("");

				gridViewLeftIcons.clear();
				gridViewRightIcons.clear();

				boilertemp.setText("");
				boilertempWantedTemp.setText("");
				DHWTemp.setText("");
				DHWTempWanted.setText("");
				hoppercontent.setText("");
				cityTempTxtView.setText("");

				state = "";
				subState = "0";
				sub_state_sec = "0";

				if (countdown != null) {
					if (isCounter) {
						countdown.cancel();
						isCounter = false;
					}
				}
				if (countUpTimer != null) {

					countUpTimer.reset();
					countUpTimer.stop();
				}

				txtSubstate.setText("");
				mWeatherHeaderTextView.setText("");
				clock.setText("");
			}
		});
	}

	// Stops all running threads
	public void stopThreads() {

		Logs.getInstance().createLog("Stopping threads");

		if (BackgroundThread != null) {
			BackgroundThread.interrupt();
		}
		if (graphCleaner != null) {
			graphCleaner.interrupt();
		}

		// The log reporter is stopped unless the activity is finishing without an intended kill,
		// the case in which onPause has scheduled a relaunch.
		if ( (!isFinishing() || (SecurePreferences.getIntPreference(this, "intended_app_kill") != 0 ))
				&& Logs.reporter != null) {  // stop the log reporter thread
			Logs.setStopLogging(true);
			    Logs.reporter.interrupt();
			    Logs.reporter = null;
		}

		// Clears the alarm flag before interrupting the alarm thread.
		if (ControllerAlarm.alarmThread != null) {
			ControllerAlarm.setAlarm(false);
			ControllerAlarm.alarmThread.interrupt();
		}

	}


	/**
	 * Starts this activity again 100 ms from now through AlarmManager. FLAG_CANCEL_CURRENT
	 * replaces any earlier pending relaunch with the same request id.
	 */
	protected void scheduleReLaunchApp(){

		Logs.getInstance().createLog("Scheduling a relaunch of the app");

		Intent mStartActivity = new Intent(this, MainActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,  PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	}

	/**
	 * Logs available and total memory in MB (bytes divided by 1048576) and the available share as
	 * a percent, for example 512 of 2048 MB as 25.
	 */
	public void LogResourceUsage(){

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		final long availableMegs = mi.availMem / 1048576L;
		final long totalMegs = mi.totalMem / 1048576L;
		Double percentAvail = (Long.valueOf(mi.availMem).doubleValue() / Long.valueOf(mi.totalMem).doubleValue())*100;
		Logs.getInstance().createLog("Available MB was ="+availableMegs+" , which is "+percentAvail+"  percentage of the total amount("+totalMegs+") " );
	}

	/**
	 * Returns the text before the first '(', so 'Oxygen (%)' gives 'Oxygen '; text without '('
	 * comes back whole.
	 */
	public String getNoUnitString(String s) {
		String[] split;
		split = s.split("\\(");
		return split[0];
	}
	public void logDeviceInfo(){

		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		float density = displayMetrics.density;

		// dp sizes are pixel sizes divided by density, so 1080 px at density 2.0 is 540 dp.
		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

		Point size = new Point();

		this.getWindowManager().getDefaultDisplay().getSize(size);
		Logs.getInstance().createLog("Device info: \n"
				+ "Display size -- "
				+ size.x+" x "+size.y+"\n"
				+"Density is -- "
				+density+"\n"
				+"dp height is -- "
				+ dpHeight+"\n"
				+"dp width is -- "
				+dpWidth);

	}

	/**
	 * Copies each parameter's value and, if it has a wanted key, its wanted value from the source
	 * map. Keys missing from the source keep their old values.
	 */
	public void assignValuesFromMapToParameter(Map<String, String> source, Map<String, Parameter> paramsMap) {

		for(Map.Entry<String, Parameter> entry :paramsMap.entrySet()){
			String value = source.get(entry.getKey());
			String wantedKey = entry.getValue().getWanted();

			if (value != null) { entry.getValue().setValue(value); }
			if (wantedKey != null) {
				String wantedValue = source.get(wantedKey);
				if (wantedValue != null) {
					entry.getValue().setWantedValue(wantedValue);
				}
			}
		}
	}

	/**
	 * Each array lists its rows or labels in slot order, matching the preference key numbering
	 * from 1.
	 */
	public void assignTextViewArrays() {

		final View
				b1 = v.findViewById(R.id.llBoiler1),
				b2 = v.findViewById(R.id.llBoiler2),
				b3 = v.findViewById(R.id.llBoiler3),
				b4 = v.findViewById(R.id.llBoiler4),
				b5 = v.findViewById(R.id.llBoiler5),
				b6 = v.findViewById(R.id.llBoiler6),
				b7 = v.findViewById(R.id.llBoiler7),
				b8 = v.findViewById(R.id.llBoiler8),
				b9 = v.findViewById(R.id.llBoiler9),
				b10 = v.findViewById(R.id.llBoiler10);
		boilerViews = new View[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b10};

		hopperViews = new View[] {
				v.findViewById(R.id.llHopper1),
				v.findViewById(R.id.llHopper2),
				v.findViewById(R.id.llHopper3),
				v.findViewById(R.id.llHopper4),
				v.findViewById(R.id.llHopper5),
				v.findViewById(R.id.llHopper6),
				v.findViewById(R.id.llHopper7),
				v.findViewById(R.id.llHopper8),
				v.findViewById(R.id.llHopper9),
				v.findViewById(R.id.llHopper10)
		};

		weatherViews = new View[] {
				v.findViewById(R.id.llWeather1),
				v.findViewById(R.id.llWeather2),
				v.findViewById(R.id.llWeather3),
				v.findViewById(R.id.llWeather4),
				v.findViewById(R.id.llWeather5),
		};

		vvbViews = new View[] {
				v.findViewById(R.id.llDHW1),
				v.findViewById(R.id.llDHW2),
				v.findViewById(R.id.llDHW3),
				v.findViewById(R.id.llDHW4),
				v.findViewById(R.id.llDHW5),
				v.findViewById(R.id.llDHW6),
				v.findViewById(R.id.llDHW7),
				v.findViewById(R.id.llDHW8),
				v.findViewById(R.id.llDHW9),
				v.findViewById(R.id.llDHW10)
		};



		wLabels = new TextView[] {
			(TextView) v.findViewById(R.id.weather_label1),
			(TextView) v.findViewById(R.id.weather_label2),
			(TextView) v.findViewById(R.id.weather_label3),
			(TextView) v.findViewById(R.id.weather_label4),
			(TextView) v.findViewById(R.id.weather_label5),
		};

		sLabels =  new TextView[] {
				(TextView) v.findViewById(R.id.w_label1),
				(TextView) v.findViewById(R.id.w_label2),
				(TextView) v.findViewById(R.id.w_label3),
				(TextView) v.findViewById(R.id.w_label4),
				(TextView) v.findViewById(R.id.w_label5),
		};

		wrLabels = new TextView[] {
			(TextView) v.findViewById(R.id.wr_label1),
			(TextView) v.findViewById(R.id.wr_label2),
			(TextView) v.findViewById(R.id.wr_label3),
			(TextView) v.findViewById(R.id.wr_label4),
			(TextView) v.findViewById(R.id.wr_label5),
		};

		llabels = new TextView[] {
			(TextView) v.findViewById(R.id.left_label1),
			(TextView) v.findViewById(R.id.left_label2),
			(TextView) v.findViewById(R.id.left_label3),
			(TextView) v.findViewById(R.id.left_label4),
			(TextView) v.findViewById(R.id.left_label5),
			(TextView) v.findViewById(R.id.left_label6),
			(TextView) v.findViewById(R.id.left_label7),
			(TextView) v.findViewById(R.id.left_label8),
			(TextView) v.findViewById(R.id.left_label9),
			(TextView) v.findViewById(R.id.left_label10),
		};

		lslabels = new TextView[] {
			(TextView) v.findViewById(R.id.l_label1),
			(TextView) v.findViewById(R.id.l_label2),
			(TextView) v.findViewById(R.id.l_label3),
			(TextView) v.findViewById(R.id.l_label4),
			(TextView) v.findViewById(R.id.l_label5),
			(TextView) v.findViewById(R.id.l_label6),
			(TextView) v.findViewById(R.id.l_label7),
			(TextView) v.findViewById(R.id.l_label8),
			(TextView) v.findViewById(R.id.l_label9),
			(TextView) v.findViewById(R.id.l_label10),
		};

		lrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.lr_label1),
			(TextView) v.findViewById(R.id.lr_label2),
			(TextView) v.findViewById(R.id.lr_label3),
			(TextView) v.findViewById(R.id.lr_label4),
			(TextView) v.findViewById(R.id.lr_label5),
			(TextView) v.findViewById(R.id.lr_label6),
			(TextView) v.findViewById(R.id.lr_label7),
			(TextView) v.findViewById(R.id.lr_label8),
			(TextView) v.findViewById(R.id.lr_label9),
			(TextView) v.findViewById(R.id.lr_label10),
		};

		mlabels = new TextView[] {
			(TextView) v.findViewById(R.id.mid_label1),
			(TextView) v.findViewById(R.id.mid_label2),
			(TextView) v.findViewById(R.id.mid_label3),
			(TextView) v.findViewById(R.id.mid_label4),
			(TextView) v.findViewById(R.id.mid_label5),
			(TextView) v.findViewById(R.id.mid_label6),
			(TextView) v.findViewById(R.id.mid_label7),
			(TextView) v.findViewById(R.id.mid_label8),
			(TextView) v.findViewById(R.id.mid_label9),
			(TextView) v.findViewById(R.id.mid_label10),
		};

		mslabels = new TextView[] {
			(TextView) v.findViewById(R.id.m_label1),
			(TextView) v.findViewById(R.id.m_label2),
			(TextView) v.findViewById(R.id.m_label3),
			(TextView) v.findViewById(R.id.m_label4),
			(TextView) v.findViewById(R.id.m_label5),
			(TextView) v.findViewById(R.id.m_label6),
			(TextView) v.findViewById(R.id.m_label7),
			(TextView) v.findViewById(R.id.m_label8),
			(TextView) v.findViewById(R.id.m_label9),
			(TextView) v.findViewById(R.id.m_label10),
		};

		mrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.mr_label1),
			(TextView) v.findViewById(R.id.mr_label2),
			(TextView) v.findViewById(R.id.mr_label3),
			(TextView) v.findViewById(R.id.mr_label4),
			(TextView) v.findViewById(R.id.mr_label5),
			(TextView) v.findViewById(R.id.mr_label6),
			(TextView) v.findViewById(R.id.mr_label7),
			(TextView) v.findViewById(R.id.mr_label8),
			(TextView) v.findViewById(R.id.mr_label9),
			(TextView) v.findViewById(R.id.mr_label10),
		};

		rlabels = new TextView[] {
			(TextView) v.findViewById(R.id.right_label1),
			(TextView) v.findViewById(R.id.right_label2),
			(TextView) v.findViewById(R.id.right_label3),
			(TextView) v.findViewById(R.id.right_label4),
			(TextView) v.findViewById(R.id.right_label5),
			(TextView) v.findViewById(R.id.right_label6),
			(TextView) v.findViewById(R.id.right_label7),
			(TextView) v.findViewById(R.id.right_label8),
			(TextView) v.findViewById(R.id.right_label9),
			(TextView) v.findViewById(R.id.right_label10),
		};

		rslabels = new TextView[] {
			(TextView) v.findViewById(R.id.r_label1),
			(TextView) v.findViewById(R.id.r_label2),
			(TextView) v.findViewById(R.id.r_label3),
			(TextView) v.findViewById(R.id.r_label4),
			(TextView) v.findViewById(R.id.r_label5),
			(TextView) v.findViewById(R.id.r_label6),
			(TextView) v.findViewById(R.id.r_label7),
			(TextView) v.findViewById(R.id.r_label8),
			(TextView) v.findViewById(R.id.r_label9),
			(TextView) v.findViewById(R.id.r_label10),
		};

		rrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.rr_label1),
			(TextView) v.findViewById(R.id.rr_label2),
			(TextView) v.findViewById(R.id.rr_label3),
			(TextView) v.findViewById(R.id.rr_label4),
			(TextView) v.findViewById(R.id.rr_label5),
			(TextView) v.findViewById(R.id.rr_label6),
			(TextView) v.findViewById(R.id.rr_label7),
			(TextView) v.findViewById(R.id.rr_label8),
			(TextView) v.findViewById(R.id.rr_label9),
			(TextView) v.findViewById(R.id.rr_label10),
		};


		// Selected state is what a TextView needs for marquee scrolling, if its layout enables
		// marquee.
		for(TextView tw : sLabels){
			tw.setSelected(true);
		}
		for(TextView tw : llabels){
			tw.setSelected(true);
		}
		for(TextView tw : mlabels){
			tw.setSelected(true);
		}
		for(TextView tw : rlabels){
			tw.setSelected(true);
		}

		// setDisconnectedView dims and disables the views in viewList, and setConnectedView
		// restores them.
		viewList.add(v.findViewById(R.id.mainContent));
		viewList.add(v.findViewById(R.id.controller_name_holder));
		viewList.add(onoff);
		viewList.add(onOffText);
		viewList.add(mLoginTextView);
		viewList.add(img_login);

		viewList.add(mChartsTextView);
		viewList.add(img_charts);

		viewList.add(mConsumptionTextView);
		viewList.add(img_compustion);

		addclicklistner();

	}



	/**
	 * Acts only while connected. If the phone's SSID contains the access point prefix, the detail
	 * state uses type 0, that SSID without quotes and the phone's RSSI. Otherwise it uses type 1,
	 * the controller's network name from LocalDataModel and the rssi from front data. The globe
	 * icon shows only over the relay.
	 */
	public void setNetworkIcon() {

		if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
			NetworkState state;
			WifiInfo info = wifimaneger.getConnectionInfo();
			if (info.getSSID().contains("RTB-")) {
				state = NetworkState.build(
						0,
						info.getSSID().replace("\"", ""), info.getRssi());
			}

			else {
				String controllerSsid = LocalDataModel.getInstance().getCurrentControllerNetwork()
						.replace("\"", "");
				state = NetworkState.build(1,
						controllerSsid, controllerRssi);
			}

			if (ControllerConnection.getInstance().connectedOnAppRelay()) {
				globeIcon.setVisibility(View.VISIBLE);
			} else {
				globeIcon.setVisibility(View.INVISIBLE);
			}

			// The first state given to the view uses type 1, the text --- and the controller RSSI.
			networkState = NetworkState.build(1, "---", controllerRssi);

			if (networkStateView != null) {
				networkStateView.setState(networkState, state);
			}

		}

	}

	/**
	 * Maps the phone's current RSSI to one of 5 levels, 0 to 4.
	 */
	public int getWifiStrength() {

		int levels = 5;
		WifiInfo info = wifimaneger.getConnectionInfo();
		int strength = WifiManager.calculateSignalLevel(info.getRssi(), levels);

		return strength;

	}

	@Override
	public void onOperationDataFethced(Map<String, String> operationData) {

	}

	/**
	 * Applies weather data on the UI thread: the Parameter.weather values, the city temperature
	 * text, the second zone's forward temperature and the city. controllerHasInternet is true when
	 * the city is missing or not empty. The wind direction parameter is converted in place from
	 * degrees to its compass label.
	 */
	@Override
	public void onAdvancedOperationDataFethced(final Map<String, String> operationData) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				assignValuesFromMapToParameter(operationData, Parameter.weather);
				cityTemp = makeCityString(operationData.get("outdoor_temp"));
				LeftGridValues.put("WeatherData10_2", operationData.get("forward2_temp"));
				city = operationData.get("city");
				ControllerConnection.getInstance().controllerHasInternet = ((city == null) || (city.equals("") == false));
				Parameter wdir = Parameter.weather.get("wind_direction");
				wdir.setValue(makeWindDirection(wdir.getValue()));
				updateView();
			}
		});
	}

	/**
	 * timeSpan says which series arrived. total_days stores today's value from the comma list, and
	 * total_years sums the whole list. dhw_days divides today's hot-water value by the consumption
	 * saved by the last total_days, so it relies on that call coming first; a 25 percent share is
	 * stored as 75/25.
	 */
	@Override
	public void onConsumptionDataFetched(final Map<String, String> consumptionData, final String timeSpan) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Parameter paramConsump;
				switch (timeSpan) {
					case "total_days":
						paramConsump = Parameter.Hopper.get("consumption_midnight");
						consumption = 0.0;
						if (paramConsump != null) {
							consumption = calculateConsumption(consumptionData.get("total_days"));
							paramConsump.setValue(String.format("%.1f", consumption).replace(",","."));
						}
						break;

					case "total_years":
						paramConsump = Parameter.Hopper.get("consumption_total");
						Double totalConsumption = 0.0;
						if (paramConsump != null) {
							totalConsumption = calculateTotalConsumption(consumptionData.get("total_years"));
							paramConsump.setValue(String.format("%.0f", totalConsumption).replace(",","."));
						}

						break;

					case "dhw_days":
						paramConsump = Parameter.DHW.get("consumption_heat_vvb");
						Double vvbPercent = 0.0;
						if (paramConsump != null) {
							vvbPercent = calculateVvPercent(consumptionData.get("dhw_days"), consumption);
							Double heatPercent = 100 - vvbPercent;
							paramConsump.setValue(
							  String.format("%.0f", heatPercent).replace(",",".") + "/"
							+ String.format("%.0f", vvbPercent).replace(",",".") +  " ");
						}
						break;
				}
				updateView();
			}
		});
	}

	@Override
	public void onConsumptionDataFetchedFromCustumPacket(final Map<String, String> map) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void onSetupValuesFethced(final Map<String, String> setupData, final String setupPrefix) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}

		});
	}

	@Override
	public void onCustomValuesFethced(Map<String, String> data, String value) {

	}

	/**
	 * Replaces the info list; the status loop's index wraps if the new list is shorter.
	 */
	@Override
	public void onInfoItemsFetched(final List items) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				infoMessages = items;

				updateView();
			}

		});

	}

	@Override
	public void onAllValuesFethced() {

		Logs.getInstance().createLog("mainview parameters", "--------------------finished fetching----------------");

	}

	/**
	 * Takes the entry for the controller clock's day of month, so the 14th reads index 13 of the
	 * comma-separated list.
	 */
	protected Double calculateConsumption(String values) {

		DateTime currentTime = controllerClock.getTime();
		int index = currentTime.getDayOfMonth() - 1;

		if (index < 0) {
			index = 31;
		}
		Double value = Double.parseDouble(values.split("\\,")[index]);
		return value;
	}



    /**
     * Sums every comma-separated value, so 1.5,2,3.5 gives 7.0.
     */
    protected Double calculateTotalConsumption(String consumption) {
        Double totalConsumptionKg = 0.0;

        String[] split_consumption = consumption.split("\\,");

        for (String s : split_consumption) {
            totalConsumptionKg += Double.parseDouble(s);
        }
        return totalConsumptionKg;
    }

    /**
     * Today's hot-water value as a percent of the total, rounded to two decimals: 3.2 of 12.8
     * gives 25.0.
     */
    protected Double calculateVvPercent(String vvbData, Double totalConsumption) {
        DateTime time = controllerClock.getTime();
        int dayOfMonth = time.getDayOfMonth();
        dayOfMonth--; // array index starts from 0
        if (dayOfMonth < 0) {
            dayOfMonth = 31;
        }

        String[] dailyVvDataArr = vvbData.split("\\,");

        Double procentDaily = ((Double.parseDouble(dailyVvDataArr[dayOfMonth]) / totalConsumption) * 100);

        return ((double)Math.round(procentDaily * 100)) / 100;
    }

    /**
     * Tablet only. Picks the boiler and silo images from the boilertype preference. When no
     * factory type has been set and the preference is null, SetBaseBoilerTypeTask tries to work it
     * out. The hot-water tank image is the same in every case.
     */
    public void setBoilerImages() {
        if (showTabletLayout()) {
            final String boilertype = SecurePreferences.getStringPreference(this, "boilertype");

            // Initialize the boiler type if the factory did not set it.
            boolean factoryBaseTypeSet = SecurePreferences.getBooleanPreference(this, "factory_base_type_set");
            if (!factoryBaseTypeSet && boilertype == null) {
                new SetBaseBoilerTypeTask().execute();
            }

            if (boilertype != null) {
                switch (boilertype) {
                    case "blackstar":
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.bs_boiler_selector);
                        selectSiloDrawable(1);
                        break;
                    case "rtb":
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                        selectSiloDrawable(0);
                        break;
                    default:
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                        (((ImageView) findViewById(R.id.hopperImage))).setImageResource(R.drawable.rtb_silo_selector);
                        break;
                }
            } else {
                ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                (((ImageView) findViewById(R.id.hopperImage))).setImageResource(R.drawable.rtb_silo_selector);

            }

            ((ImageView) findViewById(R.id.DHWImage)).setImageResource(R.drawable.vvb_pic_selector);
        }
    }

    /**
     * Selects a silo icon for our device to represent the silo.
     */
    private void selectSiloDrawable(int drawableId) {

        int selection;

        // Three cases: a missing value uses the default image choice, an empty value shows the
        // plain silo without the distance overlay, and otherwise the values are parsed and drawn.
        if (vac_min == null || vac_max == null || distance == null) {
            selection = selectSiloDrawable(0, 0, 999, drawableId);
            if (hopperImage != null) {
                hopperImage.setImageResource(selection);
            }
        } else if (vac_min.equals("") || vac_max.equals("") || distance.equals("")) {
            if (hopperImage != null) {
                hopperImage.setShouldDraw(false);
                if (drawableId == 0) {
                    hopperImage.setImageResource(R.drawable.rtb_silo);
                }
                if (drawableId == 1) hopperImage.setImageResource(R.drawable.bs_silo);
            }

            return;
        } else {
            try {
                // Integer.parseInt also throws NumberFormatException for null, so a missing
                // empty_distance ends in the catch below.
                final int vacuum_min = Integer.parseInt(this.vac_min);
                final int vacuum_max = Integer.parseInt(this.vac_max);
                final int distance_sensor = Integer.parseInt(this.distance);
                final int empty_distance = Integer.parseInt(this.empty_distance);

                if (hopperImage != null) {
                    hopperImage.setUnitString(LanguageLoaderSingleton.getStringFromLanguage("LNG_CM"));
                    hopperImage.setMaxDesiredCm(vacuum_min);
                    hopperImage.setMinDesiredCm(vacuum_max);
                    hopperImage.setDistanceSensorValue(distance_sensor);
                    hopperImage.setShouldDraw(true);
                }
                // The fill range runs from vacuum_min to empty_distance; 20 and 120 with a
                // distance of 70 give 50 percent.
                selection = selectSiloDrawable(vacuum_min, empty_distance, distance_sensor, drawableId);
                if (hopperImage != null) {
                    hopperImage.setImageResource(selection);
                }
            } catch (NumberFormatException ex) {
                if (hopperImage != null) {
                    hopperImage.setShouldDraw(false);
                    if (drawableId == 0) hopperImage.setImageResource(R.drawable.rtb_silo);
                    if (drawableId == 1) hopperImage.setImageResource(R.drawable.bs_silo);
                }
                return;
            }
        }
    }

    /**
     * Picks the silo drawable matching how full the silo is.
     *
     * @param vac_min        distance value of a full silo
     * @param vac_max        distance value of an empty silo
     * @param distance       current distance value
     * @param siloResourceId 0 for rtb silo or 1 for blackstar silo
     * @return selected drawable resource to which the silo drawable should be changed
     */
    private int selectSiloDrawable(int vac_min, int vac_max, int distance, int siloResourceId) {
        int range = vac_max - vac_min;
        // Percent is the share of the range between the distance and the empty end. vac_min 20,
        // vac_max 120 and distance 70 give (120 - 70) / 100 * 100 = 50, which falls in the 41 to
        // 54 band. A zero range leaves no finite percent.
        double percent = ((double) (vac_max - distance) / (double) range) * 100;

        int res;
        // Both image families use the same seven bands. Values outside them fall back to the plain
        // silo, except 100 to 250, which shows the full image.
        if (siloResourceId == 0) {
            if (Utils.isBetween((percent), 00, 13))
                res = R.drawable.rtb_silo_0;
            else if (Utils.isBetween((percent), 14, 26))
                res = R.drawable.rtb_silo_1;
            else if (Utils.isBetween((percent), 27, 40))
                res = R.drawable.rtb_silo_2;
            else if (Utils.isBetween((percent), 41, 54))
                res = R.drawable.rtb_silo_3;
            else if (Utils.isBetween((percent), 55, 68))
                res = R.drawable.rtb_silo_4;
            else if (Utils.isBetween((percent), 69, 85))
                res = R.drawable.rtb_silo_5;
            else if (Utils.isBetween((percent), 86, 100))
                res = R.drawable.rtb_silo_6;
            else
                res = Utils.isBetween((percent), 100, 250) ? R.drawable.rtb_silo_6 : (distance > 400) ? R.drawable.rtb_silo : R.drawable.rtb_silo;
        } else if (siloResourceId == 1) {
            if (Utils.isBetween((percent), 00, 13))
                res = R.drawable.bs_silo_0;
            else if (Utils.isBetween((percent), 14, 26))
                res = R.drawable.bs_silo_1;
            else if (Utils.isBetween((percent), 27, 40))
                res = R.drawable.bs_silo_2;
            else if (Utils.isBetween((percent), 41, 54))
                res = R.drawable.bs_silo_3;
            else if (Utils.isBetween((percent), 55, 68))
                res = R.drawable.bs_silo_4;
            else if (Utils.isBetween((percent), 69, 85))
                res = R.drawable.bs_silo_5;
            else if (Utils.isBetween((percent), 86, 100))
                res = R.drawable.bs_silo_6;
            else
                res = Utils.isBetween((percent), 100, 250) ? R.drawable.bs_silo_6 : (distance > 400) ? R.drawable.bs_silo : R.drawable.bs_silo;
        } else res = R.drawable.bs_silo;
        return res;
    }
    /**
     * Records a Communication event labelled App Relay through the app's tracking.
     */
    @Subscribe
    public void onConnectedOnStokerCloudEvent(ConnectedOnStokerCloudEvent event) {
        App.getApp().trackEvent("Communication", "App Relay");
    }
    /**
     * Main data path: on the UI thread, copies the cached front data into the Parameter tables,
     * the grid maps and the fields, then redraws.
     */
    @Subscribe
    public void onFrontDataUpdated(FrontDataUpdatedEvent ev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = LocalDataModel.getInstance().getFrontData();
                if (map.size() == 0) // the front data can be empty
                    return;

                Map<String, Parameter>[] tables;
                // The part of each key before the first dot selects parameter tables, and each
                // selected table is updated from the whole map. A prefix shared by many keys
                // updates its tables once per key.
                for (Map.Entry<String, String> pair : map.entrySet()) {
                    tables = Parameter.parameterMaps.get(pair.getKey().split("\\.")[0]);
                    if (tables != null)
                        for (Map<String, Parameter> table : tables)
                            assignValuesFromMapToParameter(map, table);
                }

                // Consumption values are set straight from the map after the table pass.
                Parameter.Hopper.get("consumption").setValue(map.get("consumption"));
                Parameter.Hopper.get("consumption_total").setValue(map.get("consumption_total"));

                Parameter.DHW.get("consumption_heat_vvb").setValue(map.get("consumption_heat_vvb"));

                LeftGridValues.put("DHWdata3", map.get("diff_under"));
                LeftGridValues.put("DHWdata6", map.get("output"));
                LeftGridValues.put("DHWTimerActive", map.get("hot_water.timer"));
                // The timer flag shows as the translated yes or no: 1 gives setup_yes, anything
                // else setup_no.
                String DHWTimerLangreflanRef = "1".equals(map.get("hot_water.timer")) ? "setup_yes" : "setup_no";
                DHWTimerActive = LanguageLoaderSingleton.getStringFromLanguage(DHWTimerLangreflanRef);

                output_ash = map.get("cleaning.output_ash");
                LeftGridValues.put("output_ash", output_ash);

                output_burner = map.get("cleaning.output_burner");
                LeftGridValues.put("output_burner", output_burner);

                output_boiler1 = map.get("cleaning.output_boiler1");
                LeftGridValues.put("output_boiler1", output_boiler1);

                output_boiler2 = map.get("cleaning.output_boiler2");
                LeftGridValues.put("output_boiler2", output_boiler2);

                LeftGridValues.put("pressure_t7", map.get("cleaning.pressure_t7"));

                pump_output = map.get("pump.output");
                LeftGridValues.put("pump_output", map.get("pump.output"));
                LeftGridValues.put("pumpStart", map.get("pump.start_temp_run"));
                LeftGridValues.put("pumpStop", map.get("pump.start_temp_idle"));

                weather_active = map.get("weather.active");
                LeftGridValues.put("weather_active", (weather_active));

                weather_out_pump = map.get("weather.output_pump");
                LeftGridValues.put("weather_out_pump", (weather_out_pump));

                output_up = map.get("weather.output_up");
                LeftGridValues.put("output_up", (output_up));

                output_down = map.get("weather.output_down");
                LeftGridValues.put("output_down", (output_down));

                weather_active2 = map.get("weather2.active");
                LeftGridValues.put("weather_active2", (weather_active2));

                weather_out_pump2 = map.get("weather2.output_pump");
                LeftGridValues.put("weather_out_pump2", (weather_out_pump2));

                output_up2 = map.get("weather2.output_up");
                LeftGridValues.put("output_up2", (output_up2));

                output_down2 = map.get("weather2.output_down");
                LeftGridValues.put("output_down2", (output_down2));

                exhaust_fan = map.get("fan.output_exhaust");
                LeftGridValues.put("exhaust_fan", (exhaust_fan));

                exhaust10 = map.get("fan.exhaust_10");
                LeftGridValues.put("exhaust10", (exhaust10));

                exhaust50 = map.get("fan.exhaust_50");
                LeftGridValues.put("exhaust50", (exhaust50));

                exhaust100 = map.get("fan.exhaust_100");
                LeftGridValues.put("exhaust100", (exhaust100));

                RightGridValues.put("output_pump", map.get("sun.output_pump"));
                RightGridValues.put("output_excess", map.get("sun.output_excess"));

                Logs.getInstance().createLog("Data for wifi " + map.get("wifi.router"));
                // Hopper sensor values for selectSiloDrawable.
                vac_min = map.get("vac.vacuum_min");
                vac_max = map.get("vac.vacuum_max");
                empty_distance = map.get("hopper.distance_max");
                controllerClock.setTime(map.get("time"));

                Parameter.weather.get("external_temp").setValue(map.get("external_temp"));
                ControllerAlarm.checkAlarmStatus(map.get("off_on_alarm"));

                assignValuesFromMapToParameter(map, Parameter.weather);
                assignValuesFromMapToParameter(map, Parameter.Hopper);
                assignValuesFromMapToParameter(map, Parameter.boiler);
                assignValuesFromMapToParameter(map, Parameter.DHW);
                assignValuesFromMapToParameter(map, Parameter.zoneTableParams);

                boiler = map.get("boiler_temp");
                boilerWanted = map.get("boiler_ref");
                hopperContent = map.get("content");
                dhwTemp = map.get("dhw_temp");
                dhwTempWanted = map.get("dhw_ref");

                LeftGridValues.put("WeatherData10", map.get("forward_temp"));
                dhw_valve_state = map.get("dhw_valve_state");
                LeftGridValues.put("dhw_valve_state", dhw_valve_state);

                LeftGridValues.put("DHWdata2", dhwTempWanted);
                // State codes that handleState reads when updateView runs at the end.
                state = map.get("state");
                subState = map.get("substate");
                sub_state_sec = map.get("substate_sec");
                ash_clean = map.get("ash_clean");
                LeftGridValues.put("ash_clean", (ash_clean));

                compressor_clean = map.get("compressor_clean");
                LeftGridValues.put("compressor_clean", (compressor_clean));

                boiler_pump_state = map.get("boiler_pump_state");
                LeftGridValues.put("boiler_pump_state", (boiler_pump_state));

                house_valve_state = map.get("house_valve_state");
                house_valve_state2 = map.get("house2_valve_state");

                LeftGridValues.put("house_valve_state", house_valve_state);
                LeftGridValues.put("house2_valve_state", house_valve_state2);

                house_pump_state = map.get("house_pump_state");
                house_pump_state2 = map.get("house2_pump_state");
                LeftGridValues.put("house_pump_state", house_pump_state);
                LeftGridValues.put("house2_pump_state", house_pump_state2);

                exhaust_speed = map.get("exhaust_speed");
                LeftGridValues.put("exhaust_speed", (exhaust_speed));

                RightGridValues.put("sun_pump_state", map.get("sun_pump_state"));
                RightGridValues.put("sun_surplus_state", map.get("sun_surplus_state"));
                RightGridValues.put("sun_temp", map.get("sun_temp"));
                RightGridValues.put("sun2_temp", map.get("sun2_temp"));
                RightGridValues.put("sun_dhw_temp", map.get("sun_dhw_temp"));
                controllerClock.setTime(map.get("time"));
                distance = map.get("distance");

                assignValuesFromMapToParameter(map, Parameter.weather);

                cityTemp = makeCityString(map.get("outdoor_temp"));
                LeftGridValues.put("WeatherData10_2", map.get("forward2_temp"));
                city = map.get("city");
                // controllerHasInternet is false only when the city is present and empty.
                if (city == null || !city.equals(""))
                    ControllerConnection.getInstance().controllerHasInternet = true;
                else
                    ControllerConnection.getInstance().controllerHasInternet = false;
                Parameter direction = Parameter.weather.get("wind_direction");
                direction.setValue(makeWindDirection(direction.getValue()));

                // When present, rssi must parse as an integer.
                if (map.get("rssi") != null)
                    controllerRssi = Integer.parseInt(map.get("rssi"));

                // Show vacuum control button if vacuum is active on drift mode.
                String aktivValue = LocalDataModel.getInstance().getFrontData().get("drift.vacuum_aktiv");
                if (aktivValue != null) {
                    // The pause button shows only while drift.vacuum_aktiv is 1; a missing key
                    // leaves the button as it is.
                    boolean aktiv = LocalDataModel.getInstance().getFrontData().get("drift.vacuum_aktiv").equals("1");
                    if (aktiv)
                        pauseVacuumButton.setVisibility(View.VISIBLE);
                    else
                        pauseVacuumButton.setVisibility(View.GONE);
                }

                // The controller has auto-test results: fetch them (function 15) once and show them
                if ("1".equals(map.get(IControllerConstants.autoTestResultsAvailable)) && function15Task == null) {
                    // function15Task stays set after success, so the results open AutoTestActivity
                    // at most once per activity instance. An error clears it, so a later update
                    // tries again.
                    function15Task = new Function15Task(new Function15Task.Listener() {
                        @Override
                        public void onCompleted(ArrayList<AutoTestItem> result) {
                            startActivity(new Intent(MainActivity.this, AutoTestActivity.class).putParcelableArrayListExtra(AutoTestActivity.EXTRAS_ITEMS, result));
                        }

                        @Override
                        public void onError(Exception e) {
                            function15Task = null;
                        }
                    });
                    function15Task.execute();
                }

                // Redraws once every field has been updated.
                updateView();
            }
        });
    }

    /**
     * The info data is read on the posting thread; only the redraw moves to the UI thread.
     */
    @Subscribe
    public void onInfoDataUpdated(InfoDataUpdatedEvent ev) {
        infoMessages = ControllerDataModel.getInstance().getInfoData();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Each call runs the root background fade in the opposite direction over 1000 ms, so the
     * status loop's calls every ten seconds make it pulse.
     */
    private void setDisconnectedView() {
        // Animate View background
        TransitionDrawable transition = (TransitionDrawable) rootView.getBackground();
        if (bgTransitionFlip) {
            transition.startTransition(1000);
            bgTransitionFlip = false;
        } else {
            transition.reverseTransition(1000);
            bgTransitionFlip = true;
        }

        // Show text
        if (txtDisconnected != null) txtDisconnected.setVisibility(View.VISIBLE);

        // Dim and disable all views in list
        for (View v : viewList) {
            if (v != null) {
                v.setAlpha(0.6f);
                v.setEnabled(false);
                v.setClickable(false);
            }
        }
    }

    /**
     * Resets the fade and undoes the dimming for every view in viewList.
     */
    private void setConnectedView() {
        // Reset View background
        TransitionDrawable transition = (TransitionDrawable) rootView.getBackground();
        transition.resetTransition();

        // Hide text
        if (txtDisconnected != null) txtDisconnected.setVisibility(View.GONE);

        // Show all views in list
        for (View v : viewList) {
            if (v != null) {
                v.setAlpha(1.0f);
                v.setEnabled(true);
                v.setClickable(true);
            }
        }
    }

    /**
     * Needs both a downloaded file and its version, and returns without them.
     */
    private void showUpdateAppDialog() {
        String title = LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_available_title");
        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_ready");

        if (updateFileVersion == null || updateFile == null)
            return;

        // Insert a dot after the first digit of the version, e.g. `1810` to `1.810`.
        String oldVersionName = "1.757";
        String newVersionName = updateFileVersion.substring(0, 1) + "." + updateFileVersion.substring(1, updateFileVersion.length());
        message = String.format(message, newVersionName, oldVersionName);

        // Built once, with the message of the first call. Ok shows the install progress and starts
        // the APK install. Cancel stores the snooze time that showUpdateDialog compares against.
        if (newVersionReadyAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showUpdateAppProgress();
                    new RootUtil.InstallApkTask().execute(updateFile.getPath());
                }
            });
            builder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Remember a time two days from now.
                    Date now = new Date();
                    Calendar c = Calendar.getInstance();
                    c.setTime(now);
                    c.add(Calendar.DAY_OF_YEAR, 2);
                    long after2days = c.getTime().getTime();
                    SecurePreferences.savePreferences(MainActivity.this, "apk_install_dialog_dismissed_time", after2days);
                }
            });

            newVersionReadyAlert = builder.create();
        }

        // Not shown while it is already showing or while an install is running.
        if (!newVersionReadyAlert.isShowing() && !isInstallingUpdate) {
            newVersionReadyAlert.show();
        }
    }

    /**
     * Marks an install as running and shows a progress dialog that cannot be cancelled and is not
     * kept in a field.
     */
    private void showUpdateAppProgress() {
        isInstallingUpdate = true;

        String waitText = LanguageLoaderSingleton.getStringFromLanguage("lng_installing_update");
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(waitText + " " + updateFileVersion);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }


    @Subscribe
    public void onApkDownloadStateChanged(ApkDownloadStateUpdatedEvent event) {
        event.getState();
    }

    /**
     * Starts a download loop on a background HandlerThread, at most once. All three fields must be
     * empty, and no thread in the process may already carry the name BaseActivityThread.
     */
    private void startApkDownloader() {

        boolean baseThreadExists = false;
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
        for (int index = 0; index < threadArray.length; index++) {
            if (threadArray[index].getName().equals("BaseActivityThread")) {
                baseThreadExists = true;
                break;
            }
        }

        if ((handlerThread == null && apkDownloaderHandler == null && apkRunnable == null) && !baseThreadExists) {
            Log.d(TAG, "Start Apk Downloader");
            handlerThread = new HandlerThread("BaseActivityThread");
            handlerThread.start();
            apkDownloaderHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Message 202 carries the downloaded file path. The version is the part
                        // before the first dot of the third dash-separated piece, so
                        // /dl/app-update-1810.apk gives 1810.
                        case 202:
                            if (msg.getData().containsKey("path")) {
                                String path = msg.getData().getString("path");
                                if (path != null) {
                                    updateFileVersion = path.split("-")[2].split("\\.")[0];
                                    updateFile = new File(path);
                                    // This handler runs on the background looper, so
                                    // showUpdateDialog posts its view work to the UI thread.
                                    showUpdateDialog();
                                }
                            }
                            break;
                    }
                }
            };
            apkRunnable = new ApkRunnable(apkDownloaderHandler);
            apkDownloaderHandler.post(apkRunnable);
        }
    }

    /**
     * Phones get a drawer entry that opens the update dialog through img_update. Tablets show the
     * update banner, hidden and then shown and invalidated to force a redraw. The dialog itself
     * appears once the stored snooze time has passed, or when none is stored.
     */
    private void showUpdateDialog() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isTablet) {
                    mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_download_ready"),
                            R.drawable.btndownload, img_update));
                    drawerAdapter.notifyDataSetChanged();
                } else {
                    if (updateAvailableView != null) {
                        updateAvailableView.setVisibility(View.GONE);
                        updateAvailableView.setVisibility(View.VISIBLE);
                        updateAvailableView.invalidate();
                    }
                    if (rootView != null){
                        rootView.invalidate();
                    }
                }
                long currentTime = new Date().getTime();
                long updateDismissedTime = SecurePreferences.getLongPreference(MainActivity.this, "apk_install_dialog_dismissed_time");
                if (currentTime > updateDismissedTime || updateDismissedTime == 0) {
                    showUpdateAppDialog();
                }
            }
        });
    }


    /**
     * Reads off_on_alarm in the background behind a progress dialog, then offers the action for
     * the reported code: 0 start, 1 stop, 2 reset alarm, 3 a notice of an unrecoverable error. A
     * failed read shows the not-connected toast.
     */
    public class getAlarmStatus extends AsyncTask<String, String, String> {
        /**
         * Shadows the activity's diag field; only this task dismisses it.
         */
        AlertDialog diag;
        boolean notConnected = false;
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(MainActivity.this);
            diag.setCancelable(false);
            diag.show();

        }

        @Override
        protected String doInBackground(String... voids) {

            String status = null;
            try {
                Map<String, String> resp = ControllerConnection.getInstance().requestOperation("off_on_alarm");
                status = resp.get("off_on_alarm");
                Logs.getInstance().createLog("On/off status was " + status);
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
                notConnected = true;
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
                notConnected = true;
            }
            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Dismiss can throw when the window is already gone. Any such exception is ignored,
            // and the field is cleared either way.
            try {
                if (diag != null && diag.isShowing()) {
                    diag.dismiss();
                }
            } catch (IllegalArgumentException ignored) {

            } catch (Exception ignored) {

            } finally {
                diag = null;
            }
            if (notConnected) {
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            }
            else if (s.equals("0")) {
                makeDiag("lng_start_controller", "misc.start");
            }
            else if (s.equals("1")) {
                makeDiag("lng_stop_controller", "misc.stop");
            }
            else if (s.equals("2")){
                makeDiag("lng_reset_alarm", "misc.reset_alarm");
            }
            else if (s.equals("3")) {
                //Notify the user that there is an unrecoverable error.

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_unrecoverable_error_warning"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
        }

        /**
         * Confirmation dialog whose Ok sets the given key to 1 through setAlarmStatus.
         */
        private void makeDiag(String title, final String udp) {
            AlertDialog.Builder diag = new AlertDialog.Builder(MainActivity.this);
            diag.setTitle(LanguageLoaderSingleton.getStringFromLanguage(title));
            diag.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new setAlarmStatus().execute(udp);
                }
            });
            diag.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        }
    }

    /**
     * Sets the key passed as its first argument to 1, behind a progress dialog. A set that fails
     * or returns false marks the connection DISCONNECTED and tells the user. On success it runs
     * handleState again, clears the alarm flags one second later, and sets the warning transition
     * background on the buttons panel.
     */
    public class setAlarmStatus extends AsyncTask<String, String, Integer> {
        ProgressDialog diag;
        boolean success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(MainActivity.this);
            diag.setCancelable(false);
            diag.show();

        }

        @Override
        protected Integer doInBackground(String... str) {
            try {
                success = ControllerConnection.getInstance().requestSet(str[0], "1");
                // After the set, the full operation data is read and logged.
                Log.e("operation", String.valueOf(ControllerConnection.getInstance().requestOperation("*")));
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
            }
            if (str[0].equals("misc.reset_alarm")) {
                Logs.getInstance().createLog("Alarm was reset");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer resp) {
            diag.dismiss();
            if (!success) {
                Log.e(TAG, "Setting disconnected from setAlarmStatus");
                ControllerConnection.getInstance().setState(State.DISCONNECTED);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                        .show();
            }
            else {
                handleState();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ControllerAlarm.setAlarm(false);
                        ControllerAlarm.setAlarmJustReset(true);
                    }
                }, 1000);
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();
                screen.setBackground(getResources().getDrawable(R.drawable.main_panel_warning_transition));

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
        }
    }

    /**
     * Wraps the set's result or its exception. In onPostExecute only an exception counts as a
     * failure.
     */
    private class ResetWarning extends AsyncTask<String, Void, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... params) {
            try {
                boolean success = ControllerConnection.getInstance().requestSet(params[0], "1");
                return new AsyncTaskResult<Boolean>(success);
            } catch (ParseException e) {
                return new AsyncTaskResult<Boolean>(e);
            } catch (IOException e) {
                return new AsyncTaskResult<Boolean>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.getError() != null) {
                result.getError().printStackTrace();
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_failed"), Toast.LENGTH_SHORT).show();
            } else {
                clearWarning();
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * Works only on one fixed test-network SSID and while connected. It reads oxygen.regulation,
     * where 0 maps to type 1 and 1 to type 0; any other case gives -1.
     */
    private class SetBaseBoilerTypeTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            if (Utils.getCurrentSSID(MainActivity.this).equals("NBE-AUTOTEST-9350")) {
                try {
                    if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                        String result = ControllerConnection.getInstance().requestRead("oxygen.regulation").get("regulation");
                        if (result.equals("0")) {
                            return 1;
                        } else if (result.equals("1")) {
                            return 0;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        /**
         * Every outcome sets factory_base_type_set, so the detection runs only until it first
         * completes. The results 0 and 1 also store the matching boilertype value.
         */
        @Override
        protected void onPostExecute(Integer regulation) {
            super.onPostExecute(regulation);
            switch (regulation) {
                case 0:
                    SecurePreferences.savePreferences(MainActivity.this, "boilertype", "rtb");
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
                case 1:
                    SecurePreferences.savePreferences(MainActivity.this, "boilertype", "blackstar");
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
                default:
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
            }

        }
    }
}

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

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static Map<String, TextView> zone1ValuesMap;
    public static Map<String, TextView> zone2ValuesMap;
    public static Map<String, TextView> zoneTextMap;
    public static Thread graphCleaner;
    public static boolean activemain;
    public static Context context;
    public LinearLayout main_container;
    HashMap<String, String> RightGridValues;
    HashMap<String, String> LeftGridValues;
    CountDownTimer countdown;
    boolean isCounter = false;
    String currentSubstate = "";
    TextView txtSubstate, txtSubstateCounter;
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
    View[] weatherViews, boilerViews, vvbViews, hopperViews;
    String boiler = "", boilerWanted = "", hopperContent = "", dhwTemp = "", dhwTempWanted = "";
    String output_ash = "", state = "", subState = "", sub_state_sec = "", appendToState = "", output_burner = "", output_boiler1 = "", output_boiler2 = "", pump_output = "",
            weather_active = "", exhaust_fan = "", output_up = "", output_up2 = "", output_down = "", output_down2 = "", weather_out_pump = "", weather_out_pump2 = "", DHWTimerActive = "", pumpStart = "", pumpStop = "", exhaust10 = "", exhaust50 = "", exhaust100 = "",
            subStateValue = "", city = "", cityTemp = "", ash_clean = "", compressor_clean = "", boiler_pump_state = "", house_valve_state = "", house_valve_state2 = "", house_pump_state = "", house_pump_state2 = "",
            exhaust_speed = "", dhw_valve_state = "";
    String vac_min = "", vac_max = "", distance = "", empty_distance = "";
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
    TextView[] llabels, rlabels, rrlabels, lrlabels, mlabels, mslabels, mrlabels, wLabels, wrLabels, lslabels, rslabels, sLabels;
    Drawable alarmdarwable;
    WifiManager wifimaneger;
    boolean isInternet = true;
    AlertDialog stokercloudConnectDialog;
    ProgressDialog diag;
    BroadcastReceiver wifiReciever;
    LinearLayout unstableConnectionWarning;
    ArrayList<String> newSSIDs;
    Map<String, Parameter> tempMap;
    GetTimeTask timeTask;
    private ApkRunnable apkRunnable;
    private Handler apkDownloaderHandler;
    public static final String INVALID_TEMP = "999.9";
    public static final String INVALID_TEMP_STRING = "999.9" + "\u00B0" + "C";
    File updateFile;
    String updateFileVersion;
    public List<Integer> infoMessages;
    TextView clock;
    ArrayList<drawerItem> mDrawerItems;
    Thread BackgroundThread;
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
    private int infoMessagesNumber = 0;
    private boolean isAlarmState = false;
    private Handler warningHandler = new Handler();
    private boolean warningDirection = true;
    private boolean isShowingWarning = false;
    private boolean isWarningIgnored = false;
    private boolean bgTransitionFlip = true;
    private boolean isInstallingUpdate = false;
    boolean showaddiconboiler = false;
    boolean showddicondhw = false;
    boolean showaddiconhopper = false;
    boolean showaddiconweather = false;

    static {
        internetWeatherParams.add("wind_speed");
        internetWeatherParams.add("wind_direction");
        internetWeatherParams.add("humidity");
        internetWeatherParams.add("air_pressure");
        internetWeatherParams.add("chill_out");
        internetWeatherParams.add("clouds");
        internetWeatherParams.add("chill2_out");
    }

    static boolean mainActivityVisible = true;

    public synchronized static boolean getMainActivityVisible() {
        return MainActivity.mainActivityVisible;
    }

    public synchronized static void setMainActivityVisible(boolean mainActivityVisible) {
        MainActivity.mainActivityVisible = mainActivityVisible;
        saveactive(mainActivityVisible);
    }

    public static void saveactive(boolean active_main) {
        SecurePreferences.savePreferences(context, "main_activity_visible", active_main);
    }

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



    private AlertDialog newVersionReadyAlert;

    public void startStatusHandler() {
        IntentFilter disconnectedWifiScanFilter = new IntentFilter();
        disconnectedWifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (wifiReciever == null) {
            // When disconnected, a scan that finds the controller's access point triggers a swap to it
            wifiReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (ControllerConnection.getInstance().getState() != State.CONNECTED) {

                        String controllerAccessPoint = "RTB-" + ControllerConnection.getInstance().getControllerSerial();

                        final List<ScanResult> results = wifimaneger.getScanResults();
                        int N = results.size();
                        boolean found = false;

                        for (int i = 0; i < N; i++) {
                            if (results.get(i).SSID.contains(controllerAccessPoint)) {
                                found = true;
                                break;
                            }
                            found = false;
                        }
                        if (found && !wifimaneger.getConnectionInfo().getSSID().equals(controllerAccessPoint)) {
                            if(wifiSwapTask == null || wifiSwapTask.getStatus() == AsyncTask.Status.FINISHED) {
                                wifiSwapTask = new NetworkUtils.SwapWifiTask(wifimaneger, new NetworkUtils.SwapWifiTask.OnTaskCompletedListener() {
                                    @Override
                                    public void onSuccess() {
                                        wifiSwapTask = null;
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


        registerReceiver(wifiReciever, disconnectedWifiScanFilter);

        statusRunnable = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("StatusHandler - Disconnected status is " + ControllerConnection.getInstance().getState(), TimeUtils.getNow());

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


                statusHandler.postDelayed(this, 10000);
            }
        };

        statusHandler = new Handler();
        statusHandler.postDelayed(statusRunnable, 10000);
    }

    public void stopStatusHandler() {
        if (statusHandler != null)
            statusHandler.removeCallbacks(statusRunnable);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        //loading keys

        exchangeKeys();
        Logs.appendLogFile("Waiting for download to start");

        if (!showTabletLayout()) {
            setContentView(R.layout.mainview);
            v = findViewById(R.id.drawer_layout);
            zoomedIn = true;
        }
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


        File file = new File(path, "RTBUpdate");

        if (file.exists()) {
            Logs.getInstance().createLog("Deleted update file");
            file.delete();
        }


        ControllerAlarm.addToAlarmListener(this);


        leftmenuArray = new ArrayList<Leftmenugriditem>(9);

        //check previous version checked. if older than 0.99 use the old port
        String lastCheckedVersion = SecurePreferences.getStringPreference(this, "versionCheck");
        if (!lastCheckedVersion.equals("")) {
            try {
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
        if (lastCheckedVersion.equals("")) {
            fromBefore065 = true;
            Logs.getInstance().createLog("from before version 0.65 flag was set");
        } else if (lastCheckedVersion.equals("0.842")) {
            Logs.getInstance().createLog("deleting minmax db cache as the earlier version was 0.842");
        }
        SecurePreferences.savePreferences(this, "versionCheck", String.valueOf(VersionChecker.getThisVersion(this)));
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException ex) {
            Logs.getInstance().createLog("Could not get currentPopup app version -- " + ex);
        }

        if (isTablet == true) {
            SecurePreferences.savePreferences(this, "layout_set", 1);
        }

        if (SecurePreferences.getIntPreference(this, "layout_set") == 0) showLayoutPopUp = true;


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

        warningTransition = (TransitionDrawable) screen.getBackground();
        warningTransition.setCrossFadeEnabled(true);

        Logs.getInstance().createLog("LanguageLoaderSingleton ", "Initialized");

        BackgroundThread = new Thread(new BackgroundChecker(this));

        BackgroundThread.start();

        RightGridValues = new HashMap<String, String>();
        LeftGridValues = new HashMap<String, String>();

        Parameter.checkAllPreferences(this);

        checkForPAckageChange();

        logDeviceInfo();

        onFrontDataUpdated(new FrontDataUpdatedEvent());
    }

}

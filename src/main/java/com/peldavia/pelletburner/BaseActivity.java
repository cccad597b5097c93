/*
 * Abstract base for the app's screens: it keeps the screen awake and full-screen, places the
 * subclass view into a shared layout, and records when the user last touched it. Subclasses supply
 * their view through getInflatedView and may run window setup first in LoadBeforeContentView. On
 * small screens the view is wrapped in a ZoomView, whose callbacks flip zoomedIn. Each onResume
 * registers the event bus, a media-mount receiver and a Wi-Fi receiver, and onPause unregisters
 * them, so the two must stay paired. Mounted media with .apk files fills apkFiles and apkFileNames
 * and shows a list dialog; the chosen index comes back through onDataSelected and starts an
 * install. Online update events either show a link dialog for alpha and beta accounts or open
 * UpdateDialogActivity.
 */
package com.peldavia.pelletburner;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.peldavia.common.Authentication;
import com.peldavia.common.Constants;
import com.peldavia.common.events.ConnectionLostEvent;
import com.peldavia.common.events.OnlineUpdateAvailableEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.core.ControllerClock;
import com.peldavia.networkingrework.core.ControllerConnection;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.polidea.view.ZoomView;

/**
 * Implements the list-dialog callback used for picking an .apk and the zoom callbacks that track
 * the zoom state.
 */
public abstract class BaseActivity extends AppCompatActivity implements DataListDialogFragment.DataDialogListener,ZoomView.ZoomViewListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Request code for the location request in checkePermissions, matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Protected so subclasses can request storage permission with this code and still get the
     * denial dialog handled here.
     */
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Returning null skips the shared layout and zoom wrapping, and the window's content root is
     * used in its place.
     */
    protected abstract View getInflatedView();


    /**
     * Epoch milliseconds of the last touch, also copied to Constants on each touch.
     */
    private long lastTouched = 0;
    private int currentApiVersion;
    private BroadcastReceiver networkChangedReciver;

    public View v;
    /**
     * True from onResume until onStop.
     */
    public boolean isActive;
    public boolean isTablet;
    LinearLayout main_container;
    public boolean zoomedIn;
    public boolean zoomEnabled;
    public Authentication auth;
    public ControllerClock controllerClock;
    private BroadcastReceiver mSDInfoReceiver;

    /**
     * apkFiles and apkFileNames are parallel arrays filled by the media receiver; the index chosen
     * in the dialog is used directly on apkFiles, so both must keep the same order.
     */
    File[] apkFiles;
    String[] apkFileNames;
    public ZoomView zoom;
    /**
     * Set in onCreate and onZoomStarted, and cleared by the first onZooming after it, so zoomedIn
     * flips only once per zoom start.
     */
    public boolean zoomPrepared;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(pm != null) {
            // Screen-bright wake lock that also turns the screen on when acquired.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "udpApp::WakeLockTag");
            // Timed acquire: 30 * 60 * 1000 = 1,800,000 ms, so the lock lapses by itself after 30
            // minutes.
            wakeLock.acquire(30 * 60 * 1000L);
        }

        // A hook, used by subclasses, to do something before setting contentView
        LoadBeforeContentView();

        // Let the subclass inflate its view
        long t1 = System.nanoTime();

        // Called after LoadBeforeContentView, because window features such as the no-title request
        // must be set before setContentView.
        v = getInflatedView();

        Utils.logTimeSpan("Time to inflate view in oncreate", t1, System.nanoTime());

        if (v != null){
            // The view is provided, so use it to set the view
            setContentView(R.layout.activity_second);

            // Lets the first zoom gesture flip zoomedIn before any onZoomStarted call.
            zoomPrepared = true;

            main_container = (LinearLayout)findViewById(R.id.main_container);

            isTablet = getResources().getBoolean(R.bool.isTablet);

            // Makes the subclass view fill main_container on both axes.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));


            // A screen size of 7 enables zoom and 10 disables it; the cut-off is 9 inclusive.
            zoomEnabled =  App.getScreenSize() <= 9;
            if (zoomEnabled) {
                // The subclass view goes inside the ZoomView, and this activity gets its zoom
                // callbacks.
                zoom = new ZoomView(this);
                zoom.addView(v);
                zoom.setListner(this);

                main_container.addView(zoom);
            } else {
                main_container.addView(v);
            }

        } else {
            // The view is not provided, so fall back to the content root
            v = findViewById(android.R.id.content);
        }

        // When the tablet layout is off, the screen is locked to portrait.
        if(!showTabletLayout()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        lastTouched = new Date().getTime();

        /*
         * Record the time of the last touch on the screen
         */

        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the view still handles it
                // normally after the time is recorded.
                lastTouched = new Date().getTime();
                Constants.setLastTouched(lastTouched);
                Log.d(TAG, "" + lastTouched);
                return false;
            }
        });

        auth = Authentication.getInstance();
        // Taken from the shared connection singleton, so every screen sees the same clock.
        controllerClock = ControllerConnection.getInstance().getControllerClock();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The listener goes on first so the bars hide again once hideNavigationMenu applies the
        // immersive flags; the permission check comes last.
        UiChangeListener();
        hideNavigationMenu();
        checkePermissions();

    }

    /**
     * Runtime permissions exist only from API 23, so older versions skip the check; the request is
     * made only when coarse location is not yet granted.
     */
    @TargetApi(23)
    public void checkePermissions(){

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            && (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED)) {

            this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_COARSE_LOCATION);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 0 is ignored; any code not listed falls through with no action.
        switch (requestCode) {
            case 0:
                break;

            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty or null result array is treated as a denial, so the warning dialog
                // shows.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logs.getInstance().createLog("coarse location permission granted", TimeUtils.getNow());
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Title and message come from the language loader, so they follow the selected
                    // app language.
                    builder.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_functionality_limited"));
                    builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_missing_wifi_permissions"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();
                }
                return;
            }

            // Handled the same way as location, but with its own message key.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logs.getInstance().createLog("write external storage permission granted", TimeUtils.getNow());
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_functionality_limited"));
                    builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_missing_ext_str_permissions"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();
                }
                return;
            }

        }
    }


    /**
     * Reads two stored int flags. If layout_set is 0, tablet_layout is first saved as 1, so an
     * unset choice means the tablet layout. For example, layout_set 0 and tablet_layout 0 returns
     * true after the save, while layout_set 1 and tablet_layout 0 returns false. The log line
     * shows the values read before that write.
     */
    public boolean showTabletLayout(){
        boolean layoutset = SecurePreferences.getIntPreference(BaseActivity.this, "layout_set") == 1;
        boolean showTabletLayout = SecurePreferences.getIntPreference(BaseActivity.this, "tablet_layout") == 1;
        Logs.getInstance().createLog("Layout set was -- "+layoutset +" And show tablet layout was "+showTabletLayout, TimeUtils.getNow());
        if(SecurePreferences.getIntPreference(this, "layout_set") == 0){
            SecurePreferences.savePreferences(this, "tablet_layout", 1);
        }
        int tabletLayout =  SecurePreferences.getIntPreference(this, "tablet_layout");
        return tabletLayout == 1;
    }

    /**
     * Runs before setContentView; an override that still wants no title bar must call
     * requestWindowFeature itself.
     */
    protected void LoadBeforeContentView(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Passes the file names, a localized title and the current app version as fragment arguments;
     * the user's pick returns through onDataSelected.
     */
    private void showDataListDialog(String[] data){
            FragmentManager fm = getSupportFragmentManager();
            DataListDialogFragment editNameDialog = new DataListDialogFragment();

            Double currentVersion = VersionChecker.getThisVersion(this);

            // Pass in the list of apk file names and the current app version
            Bundle args = new Bundle();
            args.putStringArray("data", data);
            args.putString("title", LanguageLoaderSingleton.getStringFromLanguage("lng_app_versions"));
            args.putString("currentValue", LanguageLoaderSingleton.getStringFromLanguage("lng_your_version")+": "+currentVersion);
            editNameDialog.setArguments(args);
            editNameDialog.show(fm, "fragment_country_list");
    }


    /** Called when dialog item is selected. */
    @Override
    public void onDataSelected(int selectedDataIndex) {

        // A null apkFiles or an index out of range throws here, and the catch turns it into the
        // error dialog.
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri path = Uri.fromFile(apkFiles[selectedDataIndex]);
            if(path != null) {
                Logs.getInstance().createLog("Broaddcast receiver -- Found downloaded file " + path.toString(), TimeUtils.getNow());
                installIntent.setDataAndType(path,
                        "application/vnd.android.package-archive");
                // A new task flag is set on the installer intent before it is started.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
            }

        } catch (Exception e) {
            Logs.getInstance().createLog("An error happened installling from sd-card -- " + e.toString(), TimeUtils.getNow());
            new CustomAlertDialogBuilder(this)
                    .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_error_happened_installing", true))
                    .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                    .show();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Registering a subscriber that is already registered throws in EventBus, so it is checked
        // first.
        if(!EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().register(this); }
        // The data runner may not exist yet, so it is resumed only when present.
        if(ControllerConnection.getInstance().getControllerDataRunner() != null)
            ControllerConnection.getInstance().getControllerDataRunner().resume();
        // Coming back to the screen counts as a touch, so idle time is measured from here.
        Constants.setLastTouched(new Date().getTime());
        // The media receiver is built once and reused, while the Wi-Fi receiver is rebuilt on
        // every resume.
        if (mSDInfoReceiver == null) {

            mSDInfoReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context arg0, Intent intent) {

                    try{

                        FilenameFilter textFilter = new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".apk");

                            }
                        };

                        // The mount intent's data is a file URI, and its path is the mounted
                        // volume's root.
                        Uri dir = intent.getData();
                        // listFiles returns null when the path cannot be listed; the length read
                        // below then throws, the catch logs it, and no dialog appears.
                        apkFiles = (new File(dir.getPath())).listFiles(textFilter);

                        apkFileNames  = new String[apkFiles.length];

                        for(int i = 0; i < apkFiles.length; i++){
                            apkFileNames[i] = apkFiles[i].getName();
                        }
                        // Shown even when no .apk is found, in which case the list is empty.
                        showDataListDialog(apkFileNames);

                    } catch(Exception e){
                        Logs.getInstance().createLog("An error happened opening external sdcard " + e.toString(), TimeUtils.getNow());
                    }

                }
            };
        }

        networkChangedReciver= new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Broadcasts with no action are ignored.
                if (action == null) return;
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
                {
                    // The connection state is only logged; nothing else reacts to it.
                    boolean isConnectedBool = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    if (isConnectedBool)
                        Log.d(TAG, "Connected");
                    else
                        Log.d(TAG, "NOT Connected");

                }
            }
        };

        App.setAppVisible(true);

        Logs.getInstance().createLog("Base on resume called", TimeUtils.getNow());

        // Media-mount broadcasts carry a file URI, and a filter with no data scheme would not
        // match them, so the file scheme is added.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        registerReceiver(mSDInfoReceiver,
                new IntentFilter(iFilter));
        isActive = true;
        registerReceiver(networkChangedReciver,new IntentFilter(
                WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
    }

    @Override
    protected void onPause() {
        // Each unregister needs the matching register from onResume, or Android throws
        // IllegalArgumentException.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mSDInfoReceiver);
        unregisterReceiver(networkChangedReciver);
        super.onPause();
        App.setAppVisible(false);
        Logs.getInstance().createLog("Base on pause called", TimeUtils.getNow());
    }


    @Override
    protected void onStart(){
        Logs.getInstance().createLog("OnSart was called", TimeUtils.getNow());
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logs.getInstance().createLog("OnStop was called", TimeUtils.getNow());
        // Cleared here rather than in onPause, so a paused but still visible screen counts as
        // active.
        isActive = false;
    }


    /**
     * Whenever the fullscreen bit is cleared, for example when the user swipes the bars in, the
     * sticky immersive flags are applied again and the bars hide.
     */
    public void UiChangeListener() {

        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-enter immersive full screen mode whenever the
                        // system bars become visible again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
    }

    protected void hideNavigationMenu() {

        // The API level is stored in a field, although only this method reads it.
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // API 19 is the first level with the immersive sticky flag, so older versions keep the
        // system bars.
        if (currentApiVersion >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Registers the visibility listener again, replacing the one set in onCreate.
            UiChangeListener();
        }
    }

    /**
     * Built during activity setup, so it runs on the main thread; any message with what 0 hides
     * the system UI.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Gaining focus hides the bars after 300 ms, and losing focus cancels a pending hide.
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }


    /**
     * Uses plain immersive plus low-profile flags, unlike the sticky variant used elsewhere in
     * this class.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public void showSystemUI() {
        // This snippet shows the system bars. It does this by removing all the
        // flags
        // except for the ones that make the content appear under the system
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    private void delayedHide(int delayMillis) {
        // Pending hides are removed first, so quick focus changes give only one hide, 300 ms after
        // the last one.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Returns the started animation so callers can attach listeners or check it.
     */
    public Animation animateView(View v) {

        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
                R.anim.enlarge_and_back);
        v.startAnimation(hyperspaceJumpAnimation);

        return hyperspaceJumpAnimation;
    }


    /**
     * Arms the flag so the next onZooming flips zoomedIn once.
     */
    @Override
    public void onZoomStarted(float zoomFactor, float centerX, float centerY) {
        zoomPrepared = true;
    }


    @Override
    public void onZooming(float zoomFactor, float centerX, float centerY) {

        // Starting from zoomedIn false: onZoomStarted arms the flag, the first onZooming makes
        // zoomedIn true, later onZooming calls change nothing, and onZoomEnded sets it back to
        // false.
        if (zoomPrepared) {
            zoomedIn = !zoomedIn;
            zoomPrepared = false;
        }

    }

    @Override
    public void onZoomEnded(float zoomFactor, float centerX, float centerY) {
        zoomedIn = !zoomedIn;
    }


    /**
     * Subscribed so the bus delivers this event to every screen; the body is empty, and subclasses
     * may override it.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onConnectionLost(ConnectionLostEvent event) {
    }


    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onOnlineUpdateAvailable(OnlineUpdateAvailableEvent event) {
        // Bus events may arrive on a worker thread, and dialogs and activity starts belong on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Alpha and beta accounts get a link dialog unless the device model matches the
                // one excluded here; all other cases take the update-activity branch.
                if ((ControllerConnection.getInstance().getController().getAccountType() == Controller.AccountType.alpha ||
                        ControllerConnection.getInstance().getController().getAccountType() == Controller.AccountType.beta) &&
                        !Build.MODEL.equals("rk312x")) {

                    TextView messageView = new TextView(BaseActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    String message = LanguageLoaderSingleton.getStringFromLanguage("lng_new_beta_version_available");
                    message += "\n";
                    message += "\n<a href=\"http://downloads.example/v13download.php?serial=" + ControllerConnection.getInstance().getControllerSerial() + "\">";
                    message += "http://downloads.example/v13download.php?serial=";
                    // The serial ends both the anchor's href and its visible text, and the anchor
                    // is closed here.
                    messageView.setText(Html.fromHtml(message + ControllerConnection.getInstance().getControllerSerial()  + "</a>"));
                    // Needed so the HTML anchor in the TextView responds to taps.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageView.setPadding(8, 8, 8, 8);
                    builder.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_available_title"));
                    builder.setView(messageView);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();

                }  else {
                    // Matched by class name so the update screen does not open another copy of
                    // itself.
                    if (!getClass().toString().contains("UpdateDialogActivity")) {

                        // Puts a dot after the first character of the reported version, so "130"
                        // becomes "1.30" and parses to 1.3. The string needs at least one
                        // character, and every character after the first must be digits for
                        // parseDouble to succeed.
                        String newVersionString = event.getReportedVersion().substring(0,1);
                        newVersionString += ".";
                        double newVersion = Double.parseDouble(newVersionString + event.getReportedVersion().substring(1, event.getReportedVersion().length()));
                        Intent newVersionAvailableIntent = new Intent(BaseActivity.this, UpdateDialogActivity.class);

                        newVersionAvailableIntent.putExtra("new", newVersion);
                        // The installed version is sent next to the new one so the update screen
                        // can show both.
                        newVersionAvailableIntent.putExtra("old", VersionChecker.getThisVersion(BaseActivity.this));
                        newVersionAvailableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newVersionAvailableIntent);
                    }
                }
            }
        });

    }

}

/*
 * Runs the system settings screen. It inflates a phone or tablet layout, binds its views and wires
 * every control, then keeps the controller-bound rows in step with the live connection. Controller
 * values are read once at creation by setValuesFromUdp. Changes are written back by small
 * AsyncTasks that call requestSet, and app-side choices are stored through SecurePreferences. The
 * tmpKey field links each list opened by showDataListDialog to the branch of onDataSelected that
 * applies the chosen index. Between onStart and onStop a Handler runnable re-checks the connection
 * every 4000 ms, and setText re-applies all labels from the current language.
 */
package com.peldavia.pelletburner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.peldavia.common.Authentication;
import com.peldavia.common.Constants;
import com.peldavia.common.events.ApkDownloadPercentUpdatedEvent;
import com.peldavia.common.events.ApkDownloadStateUpdatedEvent;
import com.peldavia.common.events.ConnectedOnStokerCloudEvent;
import com.peldavia.common.events.ControllerFoundEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageDownloader;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.Language;
import com.peldavia.model.entities.MinMax;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.controllers.ConnectionController;
import com.peldavia.networkingrework.core.ConnectionHealthWatcher;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.PushAppTask;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.Function15Task;
import com.peldavia.pelletburner.activities.AdvancedSetupActivity;
import com.peldavia.pelletburner.datamodel.IControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.datamodel.MinMaxModel;
import com.peldavia.pelletburner.dev.DevListActivity;
import com.peldavia.pelletburner.helper.GetTimeTask;
import com.peldavia.pelletburner.utils.AuthBase;
import com.peldavia.pelletburner.utils.CheckAppVersion;
import com.peldavia.pelletburner.utils.ControllerNetworkList;
import com.peldavia.pelletburner.utils.UpdateVersionTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import pl.polidea.view.ZoomView;

/**
 * Acts as the selection callback for DataListDialogFragment, as the shared click listener for the
 * views routed through onClick, and as the SSID listener for the router picker dialog.
 */
public class SystemSettings extends AuthBase implements DataListDialogFragment.DataDialogListener, View.OnClickListener, ControllerNetworkList.OnUpdatedSSIDListener {
    private static final String TAG = SystemSettings.class.getSimpleName();
    /**
     * Sensor type codes. Their string forms "0" and "1" are also used as tmpKey values, so
     * onDataSelected routes a sensor choice by comparing tmpKey with String.valueOf of these
     * constants.
     */
    public static int SMOKESENSOR = 0;
    public static int SHAFTSENSOR = 1;
    Context context = this;

    public static boolean madeConnectionFromSystemMenu = false;
    LinearLayout main_container;
    View mainv;
    /**
     * Translated when the instance is created, so these labels stay in the language that was
     * active at construction even if setText later switches other labels.
     */
    String[] AutoStartApp = {LanguageLoaderSingleton.getStringFromLanguage("setup_yes"), LanguageLoaderSingleton.getStringFromLanguage("setup_no")};
    String[] LanguageType = {"English", "Dansk"};
    Button btnSave, accessPointButton, checkUpdate, newip, stokercloudConnect, pushFirmware, pushPic, setControllerTime, aboutAppButton, shaftSensorButton, smokeSensorButton,
            parentLockPassword, btnRefresh, cloudConnect, develop, btnLangdown, switchLayout, txtSpinnerChangelanguage, nameSerialButton, setControllerRouter, authButton, pushControllerVersion,
            btnRemoteDevices;
    ImageView imgHelpAutoStartApp, ImageViewAppLanguageHelp, img_manual, img_screen;
    TextView appVersion, currentIp, version, controllerVersion, txtAuth, txtPushPic, txtCloudconnect, txtSwitchLayout, txtSetControllerTime,
            NBEAuthMode, parentLockActive, txtPushControllerVersion,
            txtHelp, txtBack, txtHeaderTop, mManualTextView,
            expModuletxt, txtSpinnerAutoStartApp, txtCurrentIp, onlinelog, txtNewVersion,
            txtLanguage, txtAutoStart, txtConnect, advancedtext, packetStats, txtPacketStats,
            txtCheckUpdates, txtAppVersion, txtVersionHeader, serial, txtSerial, txtNameSerial, txtLangdownload, txtDiscoveryHeader,
            txtLogs, txtParentLockPassword, txtdevelop, txtcontrollerVersion, txtAppSettingsHeader,
            aboutAppTxt, txtAccessPoint, txtStokercloudConnect, txtNBEAuthMode, txtSmokeSensor,
            txtShaftSensor, mScreenTextView, txtParentLockActive, expModuleCheckbox,
            resetWifi, txtResetWifi, txtBoilerType, boilerType, restrictedRightsText, txtRemoteDevices,
            txtPushFirmware, txtSetControllerRouter, temp;
    LinearLayout swapLayoutHolder, pushFirmwareHolder, routerLayout, restrictedRightsLayout;
    CheckBox showUpdateApp;
    RelativeLayout advanced, llBack, selfTest;
    private RelativeLayout backupButton;
    private RelativeLayout rootView;
    TextView selfTestText;
    private TextView txtBackupButtonLabelView;
    /**
     * Created in onCreate. The save button reads only its AutoStartApp entry, and does so only
     * when that entry is present.
     */
    HashMap<String, Integer> selectedValues;
    ArrayAdapter<String> controlBox, controlBoxIP, controlBoxSerial;

    /**
     * Names the list that is currently open. showDataListDialog sets it and onDataSelected reads
     * it. Opening a second list overwrites it, so only the last list's key is remembered.
     */
    String tempKey, tmpKey;
    AsyncTask<Void, Void, Void> languageDownloader;
    /**
     * Last known expansion module state. setValuesFromUdp seeds it and the expansion setter task
     * updates it. It is passed as the current value when the on/off list for "exp" opens.
     */
    boolean expansionModuleChecked;
    //Handler used to run code while we are on this application, to check for the controller status.
    Handler statuscheckerHandler;
    /**
     * Built in onCreate. It reposts itself every 4000 ms while running, is started by onStart and
     * is removed by onStop.
     */
    Runnable statuscheckerRunner;
    /**
     * Running tasks are kept in fields so that onStop can cancel setTime, expModuleSetter,
     * updateVersionTask and sensorTask when they are set.
     */
    AsyncTask<Void, Void, Void> getTime;
    AsyncTask<HashMap<String, String>, Void, Void> setTime;
    AsyncTask<String, Void, Void> expModuleSetter;
    UpdateVersionTask updateVersionTask;
    SettingsSensorTask sensorTask;
    /**
     * Created only on tablets in findViews. With the pattern #00.00, a percent of 5.5 formats as
     * "05.50" and 42.5 as "42.50".
     */
    private DecimalFormat df;
    TextView txtApkProgressLabel;
    TextView txtApkProgressPercent;
    ProgressBar apkProgress;
    WnetSettings wnetSettings;
    ProgressDialog controllerAdminDiag, establishConnectionDiag, controllerdiag;
    /**
     * Counts taps on the app version label. It is never reset, so the developer row appears on the
     * eleventh tap and stays visible after that.
     */
    int developCounter;
    private Function15Task function15Task;
    private ZoomView zoomView;


    String edtString;
    public static String STOKERCLOUDADRESS = "192.168.2.63";

    /**
     * Reasons behind the backup button's state. It holds ENABLED alone when backup is usable;
     * otherwise it holds one or more DISABLED_ reasons. onCreate seeds it with ENABLED, and
     * checkBackupButton rebuilds it each time setText runs.
     */
    private ArrayList<BackupState> backupEnabledState = new ArrayList<>();


    /**
     * Hides each controller-bound row by hiding the direct parent of its control. Every one of
     * these views must therefore sit directly inside a LinearLayout, or the cast throws
     * ClassCastException.
     */
    public void disableControllerButtons() {
        ((LinearLayout) (controllerVersion.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (currentIp.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (serial.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (shaftSensorButton.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (smokeSensorButton.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (nameSerialButton.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (setControllerRouter.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (setControllerTime.getParent())).setVisibility(View.GONE);
        ((LinearLayout) (expModuleCheckbox.getParent())).setVisibility(View.GONE);
        routerLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the same rows again. The router row follows its own rule and stays hidden when
     * connected over the app relay or with read-only rights.
     */
    public void enableControllerButtons() {
        ((LinearLayout) (controllerVersion.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (currentIp.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (serial.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (smokeSensorButton.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (nameSerialButton.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (setControllerTime.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (shaftSensorButton.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (smokeSensorButton.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (nameSerialButton.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (setControllerRouter.getParent())).setVisibility(View.VISIBLE);
        ((LinearLayout) (expModuleCheckbox.getParent())).setVisibility(View.VISIBLE);
        if (ControllerConnection.getInstance().connectedOnAppRelay() || ControllerConnection.getInstance().getReadOnly())
            routerLayout.setVisibility(View.GONE);
        else {
            // On the controller's own access point the router button gets the normal selector.
            // Elsewhere it gets the read-only look, but its click handler still runs and explains
            // that the access point is needed.
            if (Utils.isConnectedOnRTB_AP(getApplicationContext()))
                setControllerRouter.setBackgroundResource(R.drawable.std_button_selector);
            else
                setControllerRouter.setBackgroundResource(R.drawable.spinner_readonly);
            routerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the translated On or Off text to match the checked state. It is called after each
     * toggle and again from setText.
     */
    private void setCheckBoxText(CheckBox box) {
        if (box.isChecked()) {
            box.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
        } else {
            box.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
        }
    }

    @Subscribe
    public void onControllerIpChanged(ControllerFoundEvent event) {
    }

    /**
     * Overridden callback that reports an over-long password in a one-button alert. The alert's
     * texts are looked up in the current language each time it is shown.
     */
    @Override
    public void onPasswordTooLong() {
        String title = LanguageLoaderSingleton.getStringFromLanguage("lng_network_setup_password_long_title");

        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_network_setup_password_long_message");

        String ok = LanguageLoaderSingleton.getStringFromLanguage("lng_ok");


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        alert.show();
    }

    /**
     * Same one-button alert as onPasswordTooLong, with the SSID length texts.
     */
    @Override
    public void onSsidTooLong() {
        String title = LanguageLoaderSingleton.getStringFromLanguage("lng_network_setup_ssid_long_title");

        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_network_setup_ssid_long_message");

        String ok = LanguageLoaderSingleton.getStringFromLanguage("lng_ok");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        alert.show();
    }

    /**
     * The router picker reports the SSID it chose. The label keeps that name only until the status
     * runner's next pass, which rewrites it from getControllersAccessPoint.
     */
    @Override
    public void onUpdated(String SSID) {
        setControllerRouter.setText(SSID);
    }


    /**
     * Looks up every view and sets visibility from the auth level, the device model and the
     * controller mode. onCreate calls it before setOnClickListeners, which dereferences most of
     * these fields, so a view missing from the inflated layout shows up there as a
     * NullPointerException.
     */
    public void findViews() {
        rootView = (RelativeLayout) v.findViewById(R.id.root);
        restrictedRightsText = (TextView) v.findViewById(R.id.restricted_rights_text);
        restrictedRightsLayout = (LinearLayout) v.findViewById(R.id.restricted_rights_ll);
        llBack = (RelativeLayout) mainv.findViewById(R.id.llBack);
        btnSave = (Button) mainv.findViewById(R.id.btnSave);
        advanced = (RelativeLayout) findViewById(R.id.Advanced);
        // Uses contains, so any auth level string with "nbe" inside it shows the advanced row.
        // Other checks in this class use equals instead.
        if (Authentication.getInstance().getCurrentAuthLevel().contains("nbe")) {
            advanced.setVisibility(View.VISIBLE);
        } else {
            advanced.setVisibility(View.GONE);
        }

        swapLayoutHolder = (LinearLayout) findViewById(R.id.swapLayoutHolder);
        pushFirmwareHolder = (LinearLayout) findViewById(R.id.pushFirmwareHolder);
        // Hides the layout switch row on devices whose model name, in lower case, contains
        // "rk312".
        if (swapLayoutHolder != null)
            if (Build.MODEL.toLowerCase().contains("rk312"))
                swapLayoutHolder.setVisibility(View.GONE);
        img_manual = (ImageView) findViewById(R.id.img_manual);
        mManualTextView = (TextView) findViewById(R.id.txt_manual);

        img_screen = (ImageView) findViewById(R.id.img_screen);
        mScreenTextView = (TextView) findViewById(R.id.txt_screen);

        advancedtext = (TextView) findViewById(R.id.Advancedtext);

        txtAuth = (TextView) findViewById(R.id.txtAuthPassword);
        authButton = (Button) findViewById(R.id.authPasswordButton);
        txtSmokeSensor = (TextView) findViewById(R.id.txtSmokeSensor);
        txtShaftSensor = (TextView) findViewById(R.id.txtShaftSensor);
        shaftSensorButton = (Button) findViewById(R.id.shaftSensorButton);
        smokeSensorButton = (Button) findViewById(R.id.smokeSensorButton);
        txtPushPic = (TextView) findViewById(R.id.txtPushPic);
        txtCloudconnect = (TextView) findViewById(R.id.txt_cloudconnect);
        cloudConnect = (Button) findViewById(R.id.cloudconnect);
        pushPic = (Button) findViewById(R.id.pushPic);
        txtPushControllerVersion = (TextView) findViewById(R.id.txtPushControllerVersion);
        pushControllerVersion = (Button) findViewById(R.id.pushControllerVersion);
        txtSwitchLayout = (TextView) findViewById(R.id.txtSwitchLayout);
        switchLayout = (Button) findViewById(R.id.switchLayout);
        setControllerTime = (Button) findViewById(R.id.setControllerTime);
        txtSetControllerTime = (TextView) findViewById(R.id.txtSetControllerTime);
        parentLockPassword = (Button) findViewById(R.id.parentLockPassword);
        txtAppVersion = (TextView) mainv.findViewById(R.id.txt_app_version);
        appVersion = (TextView) mainv.findViewById(R.id.app_version);
        txtParentLockPassword = (TextView) findViewById(R.id.txtParentLockPassword);
        btnRefresh = (Button) mainv.findViewById(R.id.btnRefresh);
        txtdevelop = (TextView) mainv.findViewById(R.id.txtdevelop);
        txtcontrollerVersion = (TextView) mainv.findViewById(R.id.txt_controller_version);
        controllerVersion = (TextView) mainv.findViewById(R.id.controller_version);
        txtAppSettingsHeader = (TextView) mainv.findViewById(R.id.txtAppSettings_header);
        txtDiscoveryHeader = (TextView) mainv.findViewById(R.id.discovery_header);
        txtCurrentIp = (TextView) mainv.findViewById(R.id.txt_current_ip);
        currentIp = (TextView) mainv.findViewById(R.id.current_ip);

        txtAutoStart = (TextView) mainv.findViewById(R.id.txtAutoStart);
        txtLanguage = (TextView) mainv.findViewById(R.id.txtLanguage);
        txtNewVersion = (TextView) mainv.findViewById(R.id.txtNewVersion);
        txtLogs = (TextView) mainv.findViewById(R.id.txtPostLogs);
        txtConnect = (TextView) mainv.findViewById(R.id.txtConnect);

        expModuletxt = (TextView) mainv.findViewById(R.id.txtExpModule);

        txtCheckUpdates = (TextView) mainv.findViewById(R.id.txtCheckVersion);
        txtPushFirmware = (TextView) mainv.findViewById(R.id.txtPushFirmware);
        checkUpdate = (Button) mainv.findViewById(R.id.checkVersion);
        pushFirmware = (Button) mainv.findViewById(R.id.pushFirmware);
        expModuleCheckbox = (TextView) mainv.findViewById(R.id.extModuleCheckbox);
        txtLangdownload = (TextView) mainv.findViewById(R.id.txtLangdownload);
        btnLangdown = (Button) mainv.findViewById(R.id.langdownloadButton);
        aboutAppTxt = (TextView) mainv.findViewById(R.id.about_app_txt);
        aboutAppButton = (Button) mainv.findViewById(R.id.about_app_button);
        txtAccessPoint = (TextView) mainv.findViewById(R.id.txtMakeAccessPoint);
        accessPointButton = (Button) mainv.findViewById(R.id.makeAccessPoint);
        txtStokercloudConnect = (TextView) mainv.findViewById(R.id.txtStokercloudConnect);
        stokercloudConnect = (Button) mainv.findViewById(R.id.stokercloudConnect);
        develop = (Button) mainv.findViewById(R.id.develop);
        txtSerial = (TextView) mainv.findViewById(R.id.txt_serial);
        serial = (TextView) mainv.findViewById(R.id.serial_value);
        txtPacketStats = (TextView) mainv.findViewById(R.id.txt_packet_stats);
        packetStats = (TextView) mainv.findViewById(R.id.txt_packet_stats_values);
        txtNameSerial = (TextView) mainv.findViewById(R.id._txtname_serial);
        nameSerialButton = (Button) mainv.findViewById(R.id.name_serial_button);
        newip = (Button) findViewById(R.id.newip);
        parentLockActive = (TextView) findViewById(R.id.parentLockActive);
        txtParentLockActive = (TextView) findViewById(R.id.txtParentLockActive);
        onlinelog = (TextView) mainv.findViewById(R.id.onlog);
        showUpdateApp = (CheckBox) mainv.findViewById(R.id.on_update_app);
        version = (TextView) mainv.findViewById(R.id.version_number);
        txtHeaderTop = (TextView) findViewById(R.id.txtHeaderTop);
        txtHelp = (TextView) findViewById(R.id.txtHelp);
        txtBack = (TextView) findViewById(R.id.txtBack);
        imgHelpAutoStartApp = (ImageView) findViewById(R.id.imgHelpAutoStartApp);
        txtSpinnerAutoStartApp = (TextView) findViewById(R.id.txtSpinnerAutoStartApp);
        ImageViewAppLanguageHelp = (ImageView) findViewById(R.id.ImageViewAppLanguageHelp);
        txtSpinnerChangelanguage = (Button) findViewById(R.id.txtButtonChangelanguage);
        setControllerRouter = (Button) findViewById(R.id.setControllerRouter);
        txtSetControllerRouter = (TextView) findViewById(R.id.txtSetControllerRouter);
        routerLayout = (LinearLayout) findViewById(R.id.router_layout);
        txtNBEAuthMode = (TextView) findViewById(R.id.txtNBEAuthMode);
        NBEAuthMode = (TextView) findViewById(R.id.NBEAuthMode);
        txtBoilerType = (TextView) findViewById(R.id.txtBoilerType);
        boilerType = (TextView) findViewById(R.id.boilerType);
        resetWifi = (TextView) findViewById(R.id.resetWifi);
        txtResetWifi = (TextView) findViewById(R.id.txtResetWifi);
        txtBackupButtonLabelView = (TextView) findViewById(R.id.backupLabel);
        backupButton = (RelativeLayout) findViewById(R.id.backup);
        txtRemoteDevices = (TextView) findViewById(R.id.system_label_remote_sensor_connect);
        btnRemoteDevices = (Button) findViewById(R.id.system_button_remote_sensor_connect);

        // The rows below are adjusted only when a controller object exists. The reset Wi-Fi row
        // needs an exact, case-sensitive model match of "rk312x". In access point mode the update
        // check, log upload and backup rows are hidden.
        if (ControllerConnection.getInstance().getController() != null) {
            if (Build.MODEL.equals("rk312x"))
                findViewById(R.id.resetWifiLayout).setVisibility(View.VISIBLE);

            if (ControllerConnection.getInstance().getController() != null && ControllerConnection.getInstance().getController().isAccessPoint()) {
                ((LinearLayout) (txtCheckUpdates.getParent())).setVisibility(View.GONE);
            }
            if (txtLogs != null && ControllerConnection.getInstance().getController() != null && ControllerConnection.getInstance().getController().isAccessPoint()) {
                ((LinearLayout) (txtLogs.getParent())).setVisibility(View.GONE);
            }
            if (backupButton != null) {
                if (ControllerConnection.getInstance().getController().isAccessPoint()) {
                    backupButton.setVisibility(View.GONE);
                }
            }
        }

        // The APK progress views exist only on tablets. The firmware push holder and the progress
        // row are shown only when the auth level equals "nbe" exactly.
        if (isTablet) {
            txtApkProgressLabel = (TextView) findViewById(R.id.apk_progress_label);
            String progressLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_system_apk_progress_label");
            txtApkProgressLabel.setText(progressLabel);

            txtApkProgressPercent = (TextView) findViewById(R.id.apk_progress_percent_label);
            apkProgress = (ProgressBar) findViewById(R.id.apk_progress_bar);
            if (Authentication.getInstance().getCurrentAuthLevel().equals("nbe")) {
                pushFirmwareHolder.setVisibility(View.VISIBLE);
                ((LinearLayout) apkProgress.getParent()).setVisibility(View.VISIBLE);
            }
            df = new DecimalFormat("#00.00");
        }
    }

    /**
     * The UI change is posted with runOnUiThread because the event may arrive on a background
     * thread. For a percent of 42.5 the label shows "42.50%" and the int cast sets the bar to 42.
     * The isTablet guard is needed because df and the progress views stay null on phones.
     */
    @Subscribe
    public void onApkDownloadPercentChanged(final ApkDownloadPercentUpdatedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTablet) {
                    txtApkProgressPercent.setText(df.format(event.getPercent()) + "%");
                    apkProgress.setProgress((int) event.getPercent());
                }
            }
        });
    }

    /**
     * The last two distinct download states. A value of -1 means no state has been seen yet.
     */
    int previousDownloadState = -1;
    int currentDownloadState = -1;

    @Subscribe
    public void onApkDownloadStateChanged(final ApkDownloadStateUpdatedEvent event) {
        // A new value shifts current into previous; a repeated value changes nothing. Example:
        // states 1, 1, 2 give the pair (-1, 1), then (-1, 1) again, then (1, 2), and the label
        // ends with "(1, 2)".
        if (currentDownloadState != event.getState()) {
            previousDownloadState = currentDownloadState;
            currentDownloadState = event.getState();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTablet) {
                    String progressLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_system_apk_progress_label");
                    progressLabel += " (";
                    progressLabel += Integer.toString(previousDownloadState);
                    progressLabel += ", ";
                    progressLabel += Integer.toString(currentDownloadState);
                    progressLabel += ")";
                    txtApkProgressLabel.setText(progressLabel);
                }
            }
        });
    }

    /**
     * Index 0 of the list is Off and index 1 is On, so onDataSelected receives 0 for Off and 1 for
     * On. The boolean only decides which label the dialog shows as currently selected.
     */
    public void showOnOffDatalist(String key, String titleref, boolean current) {
        showDataListDialog(
                new String[]{LanguageLoaderSingleton.getStringFromLanguage("lng_Off"), LanguageLoaderSingleton.getStringFromLanguage("lng_On")},
                LanguageLoaderSingleton.getStringFromLanguage(titleref),
                current ? LanguageLoaderSingleton.getStringFromLanguage("lng_On") : LanguageLoaderSingleton.getStringFromLanguage("lng_Off"),
                key);
    }

    public void setOnClickListeners() {
        // After the user confirms, forgets every saved network whose SSID starts with RTB-. It
        // removes each one through WifiManager and again through wpa_cli under su, then switches
        // Wi-Fi off and back on.
        resetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SystemSettings.this).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_warning_wifi_reset"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                                        if (list != null) {
                                            for (WifiConfiguration i : list) {
                                                // getConfiguredNetworks returns SSIDs wrapped in
                                                // double quotes, which is why the prefix being
                                                // matched starts with a quote character.
                                                if (i.SSID.startsWith("\"RTB-")) {
                                                    wifiManager.removeNetwork(i.networkId);
                                                    // The su command runs on the UI thread, and waitFor
                                                    // blocks until it exits. If exec cannot start su it
                                                    // throws IOException, which is only printed; the
                                                    // loop then continues with the next network.
                                                    String[] commands = {"su", "-c", "wpa_cli remove_network " + i.networkId};
                                                    try {
                                                        Process process = Runtime.getRuntime().exec(commands);
                                                        int result = process.waitFor();
                                                        Logs.getInstance().createLog("Result was " + result);
                                                    } catch (IOException | InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // Stores the removals before Wi-Fi is turned off.
                                        wifiManager.saveConfiguration();
                                        wifiManager.setWifiEnabled(false);
                                        final Handler handler = new Handler();
                                        // Re-enable wifi once it has actually been turned off
                                        handler.postDelayed(new Runnable() {
                                            // Checks 200 ms after the post. While the radio still
                                            // reports enabled, it reposts itself with no delay.
                                            // Once the radio reports disabled, it turns Wi-Fi back
                                            // on.
                                            @Override
                                            public void run() {
                                                if (!wifiManager.isWifiEnabled())
                                                    wifiManager.setWifiEnabled(true);
                                                else
                                                    handler.post(this);
                                            }
                                        }, 200);

                                        // The toast appears at once, before Wi-Fi has come back
                                        // on.
                                        Toast.makeText(SystemSettings.this, LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_complete"), Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                        .show();
            }
        });

        // Opens the on/off list keyed "NBEMode". The current value is On only when the auth level
        // equals "nbe".
        NBEAuthMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 showOnOffDatalist("NBEMode", "lng_nbe_auth_mode_setting", Authentication.getInstance().getCurrentAuthLevel().equals("nbe"));
            }
        });

        // Asks for the password of the other level: from "smith" it asks for "nbe", and from any
        // other level it asks for "smith".
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog(Authentication.getInstance().getCurrentAuthLevel().equals("smith") ? "nbe" : "smith", authButton);
            }
        });
        cloudConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Blocked with a toast while read-only. If the "smith" password is still required, it asks
        // for it first. Otherwise it opens a two-entry list keyed "1"; the chosen index becomes
        // the value sent to the controller.
        shaftSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(SystemSettings.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (shouldShowPasswordDiag("smith")) {
                    showPasswordDialog("smith", shaftSensorButton);
                } else {
                    String[] data = {
                            LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_0"),
                            LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_1")};
                    showDataListDialog(data, LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_txt"), "", "" + SHAFTSENSOR);
                }
            }
        });
        // Flips the tablet_layout preference, where 1 becomes 0 and any other value becomes 1. It
        // then restarts MainActivity in a cleared task so the other layout is inflated from
        // scratch.
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = SecurePreferences.getIntPreference(SystemSettings.this, "tablet_layout");
                SecurePreferences.savePreferences(SystemSettings.this, "tablet_layout", current == 1 ? 0 : 1);

                Intent i = new Intent(SystemSettings.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                finish();
                startActivity(i);
            }
        });
        // Same flow as the shaft sensor button, with the smoke sensor texts and the list keyed
        // "0".
        smokeSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(SystemSettings.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (shouldShowPasswordDiag("smith")) {
                    showPasswordDialog("smith", smokeSensorButton);
                } else {
                    String[] data = {
                            LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_0"),
                            LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_1")};
                    showDataListDialog(data, LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_txt"), "", "" + SMOKESENSOR);
                }
            }
        });
        pushControllerVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous subclass that reads the task's success field in onPostExecute. Only on
                // success does it open the bundled version13 raw resource and ask for confirmation
                // before PushAppTask sends it.
                updateVersionTask = new UpdateVersionTask(SystemSettings.this) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (success) {
                            final InputStream controllerVersionStream = new ControllerVersionManager(SystemSettings.this).getFileStream(R.raw.version13);
                            new AlertDialog.Builder(SystemSettings.this).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning"))
                                    .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The controller13 and build integer resources are
                                                    // handed to PushAppTask along with the stream; the
                                                    // finish callback does nothing here.
                                                    new PushAppTask(SystemSettings.this, getResources().getInteger(R.integer.controller13), getResources().getInteger(R.integer.build),
                                                            new PushAppTask.PushAppTaskListener() {
                                                                @Override
                                                                public void onFinished() {
                                                                }
                                                            }).execute(controllerVersionStream);
                                                }
                                            })
                                    .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                                    .show();
                        }
                    }
                };
                updateVersionTask.execute();
            }
        });
        // Asks for a numeric parent lock password of at most 3 digits. An empty entry saves
        // nothing.
        parentLockPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SystemSettings.this);
                alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_set_parentlock_password", true));
                final EditText edt = new EditText(SystemSettings.this);
                int maxLength = 3;
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                edt.setFilters(FilterArray);
                edt.setInputType(InputType.TYPE_CLASS_NUMBER);
                edt.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_enter_parent_password"));
                alert.setView(edt);
                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String passw = edt.getEditableText().toString();
                                if (!passw.equals("")) {
                                    ParentLock.savePassword(SystemSettings.this, passw);
                                    dialog.dismiss();
                                }
                            }
                        });
                alert.show();
                edt.requestFocus();
                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        appVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                developCounter++;
                if (developCounter > 10)
                    mainv.findViewById(R.id.developll).setVisibility(View.VISIBLE);

            }
        });
        // A long press opens DevListActivity with menu_type 0, while the develop button opens it
        // with menu_type 1.
        appVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent i = new Intent(SystemSettings.this, DevListActivity.class);
                i.putExtra("menu_type", 0);
                startActivity(i);
                return true;
            }
        });
        develop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SystemSettings.this, DevListActivity.class);
                i.putExtra("menu_type", 1);
                startActivity(i);
            }
        });
        btnLangdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Held in a field so onStop can cancel it. onCancelled then dismisses the progress
                // dialog, which the user cannot cancel while the check runs.
                languageDownloader = new AsyncTask<Void, Void, Void>() {
                    boolean succes;
                    final ProgressDialog diag = new ProgressDialog(SystemSettings.this);

                    @Override
                    protected Void doInBackground(Void... params) {
                        LanguageDownloader ld = new LanguageDownloader(getApplicationContext(), SecurePreferences.getStringPreference(context, Constants.prefLanguage));
                        succes = ld.checkForLanguage();
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        diag.setCancelable(false);
                        diag.show();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        diag.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(SystemSettings.this);
                        builder.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                        if (!succes) {
                            builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_download_lang_error"));
                        } else {
                            builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_download_lang_success"));
                            // After a successful download, setText re-applies every label so the
                            // new texts show without reopening the screen.
                            setText();
                        }
                        builder.show();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        diag.dismiss();
                    }
                }.execute();
            }
        });

        stokercloudConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }

        });
        // Names the connected controller. The name is stored per serial under the key "name" plus
        // the serial and is limited to 30 characters. An empty entry restores the default label
        // and stores an empty string, which setText also treats as no name.
        nameSerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SystemSettings.this);
                alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_name_controller", true));
                final EditText edt = new EditText(SystemSettings.this);
                int maxLength = 30;
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                edt.setFilters(FilterArray);
                edt.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                edt.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_enter_name"));
                // Pre-fills the field with the stored name; for serial 1234 that is the preference
                // "name1234".
                String currentName = SecurePreferences.getStringPreference(SystemSettings.this, "name" + ControllerConnection.getInstance().getControllerSerial());
                if (!currentName.equals(""))
                    edt.setText(currentName);
                alert.setView(edt);
                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = edt.getEditableText().toString();
                                if (!name.equals("")) {
                                    nameSerialButton.setText(name);
                                } else {
                                    nameSerialButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_nameserial_button_settings"));
                                }
                                SecurePreferences.savePreferences(SystemSettings.this, "name" + ControllerConnection.getInstance().getControllerSerial(), name);
                            }
                        });
                alert.show();
                edt.requestFocus();
                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        setControllerTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(SystemSettings.this);
                    alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_noip"));

                }
                // Asks for confirmation, then GetTimeTask sends the time to the controller. The
                // task is kept in getTime.
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemSettings.this);
                builder.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTime = new GetTimeTask(SystemSettings.this);
                                getTime.execute();
                            }
                        });
                builder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
                builder.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_updatetime_warning"));
                builder.show();
            }
        });

        // These controls are handled by the shared onClick of this activity.
        accessPointButton.setOnClickListener(this);

        aboutAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double.toString is used for the version text, so a version of 2.5 is passed as
                // "2.5".
                Double version = VersionChecker.getThisVersion(SystemSettings.this);
                Constants.showUpdateInfo(SystemSettings.this, version.toString());
            }
        });

        // Blocked while read-only, and protected by the "smith" password. After a warning it opens
        // the on/off list keyed "exp", with the current value taken from expansionModuleChecked.
        expModuleCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(SystemSettings.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (shouldShowPasswordDiag("smith")) {
                    showPasswordDialog("smith", expModuleCheckbox);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SystemSettings.this);
                    alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_setExpansionModule_warning", true));
                    alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
                    alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showOnOffDatalist("exp", "LNG_SETUP_EXTENSION_BOARD", expansionModuleChecked);
                        }

                    });
                    alert.show();
                }
            }
        });
        parentLockActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is replaced by the Off label. Every other entry gets a space and the
                // minutes label appended; for example "15" becomes "15 " followed by that label.
                String[] data = ParentLock.getTimeoutLengths();
                data[0] = LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_off");
                for (int i = 1; i < data.length; i++) {
                    data[i] += " " + LanguageLoaderSingleton.getStringFromLanguage("LNG_MIN");
                }
                // The current label is the stored timeout followed by the minutes label when the
                // lock is on, and the Off label when it is off.
                showDataListDialog(data, LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_active"),
                        String.valueOf(ParentLock.getEnabled(SystemSettings.this) ? ParentLock.getTimeoutLength(SystemSettings.this) + " " + LanguageLoaderSingleton.getStringFromLanguage("LNG_MIN") : LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_off")), "parentlock");
            }
        });
        onlinelog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnOffDatalist("log", "lng_logs_settings", Constants.uploadLogs);
            }
        });
        // Checked stores hideAutoUpdate as 0 and schedules re-enabling with the value 30.
        // Unchecked stores 1. setText calls setChecked, which also fires this listener whenever
        // the state changes.
        showUpdateApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SecurePreferences.savePreferences(SystemSettings.this, "hideAutoUpdate", 0);
                    Constants.scheduleEnableAutoUpdate(SystemSettings.this, 30);
                } else {
                    SecurePreferences.savePreferences(SystemSettings.this, "hideAutoUpdate", 1);
                }
                setCheckBoxText(showUpdateApp);
            }
        });

        // All of these views are dispatched by the shared onClick below.
        version.setOnClickListener(this);
        llBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        newip.setOnClickListener(this);
        checkUpdate.setOnClickListener(this);
        pushFirmware.setOnClickListener(this);
        imgHelpAutoStartApp.setOnClickListener(this);
        txtSpinnerAutoStartApp.setOnClickListener(this);
        ImageViewAppLanguageHelp.setOnClickListener(this);
        txtSpinnerChangelanguage.setOnClickListener(this);
        img_manual.setOnClickListener(this);
        img_screen.setOnClickListener(this);
        advanced.setOnClickListener(this);


        setControllerRouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the controller's access point it opens the network list. The neutral button's
                // listener is replaced after show, because buttons exist only once the dialog is
                // shown; the replacement refreshes the list without the default dismiss. Off the
                // access point, the Search choice clicks newip, which opens discovery.
                if (Utils.isConnectedOnRTB_AP(SystemSettings.this)) {
                    final ControllerNetworkList controllerNetworkList = new ControllerNetworkList(SystemSettings.this, showTabletLayout());
                    controllerNetworkList.setOnUpdatedSSIDListener(SystemSettings.this);
                    controllerNetworkList.show().getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controllerNetworkList.refresh();
                        }
                    });
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(SystemSettings.this);
                    ad.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_not_available_no_ap"));
                    ad.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
                    ad.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_search"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            newip.performClick();
                        }
                    });
                    ad.show();
                }
            }
        });

        // Index 0 selects blackstar and index 1 selects rtb. The current label is looked up as
        // "lng_" plus the stored boiler type.
        boilerType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDataListDialog(new String[]{
                                LanguageLoaderSingleton.getStringFromLanguage("lng_blackstar"),
                                LanguageLoaderSingleton.getStringFromLanguage("lng_rtb")},
                        LanguageLoaderSingleton.getStringFromLanguage("lng_set_boilertype"),
                        LanguageLoaderSingleton.getStringFromLanguage("lng_" + SecurePreferences.getStringPreference(SystemSettings.this, "boilertype")),
                        "boilerType");
            }
        });
        packetStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the network diagram only in debug builds; in release builds the tap does
                // nothing.
                if (BuildConfig.DEBUG) {
                    Intent intent = new Intent(SystemSettings.this, NetworkDiagramActivity.class);
                    startActivity(intent);
                }

            }
        });
        btnRemoteDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(SystemSettings.this, RemoteSensorActivity.class);
                startActivity(intent);
            }
        });

        // With ENABLED present, opens BackupActivity. Otherwise it shows a snackbar that joins the
        // translated reasons with " - ". For example, the fixed address with a major version of 12
        // yields the disabled text, then no-internet, then not-13.
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backupEnabledState.contains(BackupState.ENABLED)) {
                    Intent intent = new Intent(SystemSettings.this, BackupActivity.class);
                    startActivity(intent);
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_disabled"));
                    for (BackupState state : backupEnabledState) {
                        builder.append(" - ");
                        switch (state) {
                            case DISABLED_NETWORK:
                                builder.append(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_disabled_no_internet"));
                                break;
                            case DISABLED_OLD:
                                builder.append(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_disabled_under_86"));
                                break;
                            case DISABLED_NOT_V13:
                                builder.append(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_disabled_not_13"));
                                break;
                        }
                    }
                    String backupDisabledText = builder.toString();
                    Snackbar.make(rootView, backupDisabledText, Snackbar.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * The order matters. findViews must run before setOnClickListeners, and the expansion control
     * stays disabled until setValuesFromUdp enables it. The status runner is only built here;
     * onStart, which runs afterwards, posts it. The storage permission is requested with code 1,
     * which onRequestPermissionsResult handles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long start = System.nanoTime();
        super.onCreate(savedInstanceState);
        // Seeds a usable backup state. setText, called from onResume, recomputes it with
        // checkBackupButton before the user can tap.
        backupEnabledState.add(BackupState.ENABLED);
        // findViews reads many views through mainv, so mainv must be set before that call.
        mainv = v;
        Logs.getInstance().createLog("Checkboxpadding is " + getResources().getDimension(R.dimen.checkboxPadding));
        Utils.logTimeSpan("Time calling base oncreate in SystemSettings", start, System.nanoTime());
        start = System.nanoTime();
        findViews();
        Utils.logTimeSpan("Time finding views", start, System.nanoTime());
        start = System.nanoTime();
        setOnClickListeners();
        Utils.logTimeSpan("Time settings click listeners", start, System.nanoTime());
        start = System.nanoTime();
        wnetSettings = new WnetSettings();
        expModuleCheckbox.setEnabled(false);
        // Loads the expansion module and sensor values in the background. Its onPostExecute fills
        // the labels and enables the controller rows.
        new setValuesFromUdp().execute();
        try {
            // Displays "version: " followed by the package versionName. If the package cannot be
            // found, the label is left empty and the failure is logged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionText = "version: " + (pInfo.versionName.toString());
            version.setText(versionText);
        } catch (PackageManager.NameNotFoundException ex) {
            version.setText("");
            Logs.getInstance().createLog("Could not get currentPopup app version -- " + ex);
        }

        setCheckBoxText(showUpdateApp);
        selectedValues = new HashMap<>();
        statuscheckerHandler = new Handler();
        statuscheckerRunner = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("Checking the current connection status");
                // When disconnected, the controller rows are hidden and the restricted notice
                // shows the no-connection text. When connected, the router label shows the
                // controller's access point name, or the default text when that name is empty.
                if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                    disableControllerButtons();
                    restrictedRightsLayout.setVisibility(View.VISIBLE);
                    restrictedRightsText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_no_controller_connection"));
                } else {
                    setControllerRouter.setText(ControllerConnection.getInstance().getControllersAccessPoint().equals("") ?
                            LanguageLoaderSingleton.getStringFromLanguage("lng_set_controller_router_button") : ControllerConnection.getInstance().getControllersAccessPoint());
                    enableControllerButtons();
                    if (ControllerConnection.getInstance().getReadOnly()) {
                        Logs.getInstance().createLog("Connected as readOnly");
                        restrictedRightsLayout.setVisibility(View.VISIBLE);
                        restrictedRightsText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connected_with_restricted_rights"));
                    } else {
                        restrictedRightsLayout.setVisibility(View.GONE);
                    }
                }

                // The update check row is hidden while the phone's SSID contains RTB- plus the
                // controller serial. With serial 1234, the quoted SSID "RTB-1234" matches, so the
                // row is hidden.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    final String ssid = info.getSSID();


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ssid.contains("RTB-" + ControllerConnection.getInstance().getControllerSerial()))
                                ((LinearLayout) (txtCheckUpdates.getParent())).setVisibility(View.VISIBLE);
                            else
                                ((LinearLayout) (txtCheckUpdates.getParent())).setVisibility(View.GONE);
                        }
                    });
                }

                // Shows the packet health from ConnectionHealthWatcher with a percent sign
                // appended.
                packetStats.setText(ConnectionHealthWatcher.getInstance().getPacketHealth() + "%");

                // Reschedules itself every 4000 ms. onStop removes the pending post, which ends
                // the loop.
                statuscheckerHandler.postDelayed(statuscheckerRunner, 4000);

            }

        };
        Utils.logTimeSpan("Time to run rest of oncreate ", start, System.nanoTime());
        App.getApp().trackScreenView("Settings");
        // Request code 1 links this request to the case 1 branch of onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Code 1 is the storage request made in onCreate. When the result is denied or empty, a dialog
     * warns that functionality is limited. Code 0 and any other code are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                break;
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logs.getInstance().createLog("internet permission granted", TimeUtils.getNow());
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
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
        }
    }

    /**
     * Picks the tablet or phone layout from showTabletLayout. It stores the view in mainv so
     * findViews can look up the views in it.
     */
    @Override
    protected View getInflatedView() {
        if (showTabletLayout()) {

            mainv = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_activity_system_settings, null, false);
        } else
            mainv = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_system_settings, null, false);
        return mainv;
    }

    /**
     * Stores the key in tmpKey before showing the list, so the later onDataSelected callback knows
     * which setting the index belongs to. The current value is also passed with the translated
     * "current selected" prefix and a space.
     */
    private void showDataListDialog(String[] data, String title, String current, String key) {
        tmpKey = key;
        FragmentManager fm = getSupportFragmentManager();
        DataListDialogFragment editNameDialog = new DataListDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("data", data);
        args.putString("title", title);
        args.putString("currentValue", current);
        args.putString("currentValueWithHeader", LanguageLoaderSingleton.getStringFromLanguage("lng_current_selected") + " " + current);
        editNameDialog.setArguments(args);
        editNameDialog.show(fm, "fragment_country_list");
    }

    /**
     * result is the index of the chosen entry in the list last opened, and tmpKey selects how that
     * index is applied. A key that matches no branch is ignored.
     */
    @Override
    public void onDataSelected(int result) {
        // Index 0 turns the lock off. Any other index is read as a number from a fresh
        // getTimeoutLengths array and saved as the timeout, and the timer restarts from now. If
        // entry 2 is "15", the timeout becomes 15.
        if (tmpKey.equals("parentlock")) {
            String[] data = ParentLock.getTimeoutLengths();
            if (result == 0) {
                ParentLock.setEnabled(this, false);
                parentLockActive.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_off"));
                App.getApp().trackEvent("User Activity", "Parental Lock - Off");
            } else {
                ParentLock.setEnabled(this, true);
                ParentLock.saveTimeoutLength(this, Integer.parseInt(data[result]));
                ParentLock.setTimeputToNow(this);
                int len = ParentLock.getTimeoutLength(SystemSettings.this);
                Logs.getInstance().createLog("parent lock timeout set to " + len);
                parentLockActive.setText(data[result] + LanguageLoaderSingleton.getStringFromLanguage("LNG_MIN"));
                App.getApp().trackEvent("User Activity", "Parental Lock - On - " + len);
            }
            Logs.getInstance().createLog("parent lock enabled was set to " + ParentLock.getEnabled(SystemSettings.this));
        } else if (tmpKey.equals(String.valueOf(SHAFTSENSOR))) {
            sensorTask = new SettingsSensorTask(SHAFTSENSOR, String.valueOf(result));
            sensorTask.execute();
        } else if (tmpKey.equals(String.valueOf(SMOKESENSOR))) {
            sensorTask = new SettingsSensorTask(SMOKESENSOR, String.valueOf(result));
            sensorTask.execute();
        } else if (tmpKey.equals("NBEMode")) {
            // Choosing On still needs the "nbe" password when shouldShowPasswordDiag asks for it;
            // the early return then leaves the label unchanged. Choosing Off clears the stored
            // password and hides the advanced, firmware and progress rows.
            if (result == 1) {
                if (shouldShowPasswordDiag("nbe")) {
                    showPasswordDialog("nbe", NBEAuthMode);
                    return;
                }
                NBEAuthMode.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                advanced.setVisibility(View.VISIBLE);
                pushFirmwareHolder.setVisibility(View.VISIBLE);
                if (isTablet)
                    ((LinearLayout) apkProgress.getParent()).setVisibility(View.VISIBLE);
            } else {
                Authentication.getInstance().setPassword("");
                NBEAuthMode.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                advanced.setVisibility(View.GONE);
                pushFirmwareHolder.setVisibility(View.GONE);
                if (isTablet)
                    ((LinearLayout) apkProgress.getParent()).setVisibility(View.GONE);
            }
        } else if (tmpKey.equals("exp")) {
            // Writes misc.expansion_module and then refreshes the controller's limits. It clears
            // the cached definitions keyed by serial and version and rebuilds the min/max tables.
            // The local misc data receives the new value whether or not the write succeeded.
            expModuleSetter = new AsyncTask<String, Void, Void>() {
                String argument;
                boolean success;

                @Override
                protected Void doInBackground(String... params) {
                    argument = params[0];
                    try {
                        success = ControllerConnection.getInstance().requestSet("misc.expansion_module", params[0]);
                    } catch (Exception e) {
                        Logs.getInstance().createLog("Could not set the expansion module");
                        success = false;
                    }

                    WeakReference<Context> weakContext = new WeakReference<Context>(getApplicationContext());
                    ConnectionController connectionController = new ConnectionController();
                    connectionController.clearCache(weakContext.get(), ControllerConnection.getInstance().getControllerSerial(),
                            ControllerConnection.getInstance().getController().getMajorVersion(),
                            ControllerConnection.getInstance().getController().getMinorVersion(),
                            ControllerConnection.getInstance().getController().getBuild());

                    // If populateMinMax throws, values stays null, and null is what
                    // MinMaxModel.set receives.
                    ArrayList<MinMax> values = null;
                    try {
                        values = connectionController.populateMinMax(weakContext.get(), ControllerConnection.getInstance().getController(), IControllerDataModel.minMaxMenus);
                    } catch (IOException | ParseException e) {
                        e.printStackTrace();
                    }

                    MinMaxModel.getInstance().set(values);
                    LocalDataModel.getInstance().getMiscData().put("expansion_module", params[0]);
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The control is disabled while the write runs and enabled again in
                    // onPostExecute.
                    expModuleCheckbox.setEnabled(false);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    expModuleCheckbox.setEnabled(true);
                    if (!success) {
                        expModuleCheckbox.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                        expansionModuleChecked = false;
                    } else {
                        // On success the label follows the value that was sent: index 1 sends "1"
                        // and shows On. On failure the label shows Off and the flag becomes false.
                        expansionModuleChecked = argument.equals("1");
                        expModuleCheckbox.setText(argument.equals("1") ? LanguageLoaderSingleton.getStringFromLanguage("lng_On") : LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));

                    }
                }
            }.execute(String.valueOf(result));

        } else if (tmpKey.equals("log")) {
            // Any index other than 0 turns log upload on.
            Constants.uploadLogs = result == 0 ? false : true;
            onlinelog.setText(Constants.uploadLogs ? LanguageLoaderSingleton.getStringFromLanguage("lng_On") : LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
        } else if (tmpKey.equals("autostart")) {
            // The stored value is inverted. Index 1, On, saves 0, and index 0, Off, saves 1.
            // setText reads 0 as On.
            if (result == 1) {
                SecurePreferences.savePreferences(SystemSettings.this, "AutoStartApp", 0);
                txtSpinnerAutoStartApp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
            } else {
                SecurePreferences.savePreferences(SystemSettings.this, "AutoStartApp", 1);
                txtSpinnerAutoStartApp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
            }
        } else if (tmpKey.equals("boilerType")) {
            Logs.getInstance().createLog("Setting boilertype to " + result);
            // Index 0 stores blackstar and any other index stores rtb, then the label is
            // refreshed.
            if (result == 0)
                SecurePreferences.savePreferences(this, "boilertype", "blackstar");
            else
                SecurePreferences.savePreferences(this, "boilertype", "rtb");
            setboilertypeText();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * setText runs first so labels and stored values are current. If the parent lock is enabled
     * and has timed out, the screen finishes. The restricted notice is shown only while read-only.
     */
    @Override
    protected void onResume() {
        setText();
        if (ParentLock.getEnabled(this) && ParentLock.getTimeout(this))
            finish();
        if (ControllerConnection.getInstance().getReadOnly())
            restrictedRightsLayout.setVisibility(View.VISIBLE);
        else
            restrictedRightsLayout.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the status loop at once. The null check covers a start before onCreate has built
        // the handler.
        if (statuscheckerHandler != null)
            statuscheckerHandler.post(statuscheckerRunner);
    }

    /**
     * cancel(true) asks running tasks to interrupt their background work. Removing the runner
     * stops the 4000 ms loop while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (languageDownloader != null) {
            languageDownloader.cancel(true);
        }
        if (expModuleSetter != null) expModuleSetter.cancel(true);
        if (setTime != null) setTime.cancel(true);
        if (updateVersionTask != null) updateVersionTask.cancel(true);
        if (sensorTask != null) sensorTask.cancel(true);
        if (statuscheckerHandler != null)
            statuscheckerHandler.removeCallbacks(statuscheckerRunner);
    }

    /**
     * Re-applies every translated label and re-reads the stored and controller values. It runs
     * from onResume and after a successful language download. It ends by recomputing the backup
     * state.
     */
    public void setText() {

        if (Constants.uploadLogs) {
            onlinelog.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
        } else {
            onlinelog.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
        }

        if (!ParentLock.getEnabled(this)) {
            parentLockActive.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_off"));
        } else
            parentLockActive.setText(ParentLock.getTimeoutLength(this) + " " + LanguageLoaderSingleton.getStringFromLanguage("LNG_MIN"));

        txtNBEAuthMode.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_nbe_auth_mode_setting"));
        NBEAuthMode.setText(Authentication.getInstance().getCurrentAuthLevel().equals("nbe") ? LanguageLoaderSingleton.getStringFromLanguage("lng_On") : LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
        restrictedRightsText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connected_with_restricted_rights"));

        txtAuth.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_txt_auth"));
        authButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_txt_auth_button"));
        pushPic.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_pushpic_button"));
        txtPushPic.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_pushpic_txt"));
        txtPushControllerVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_push_controller_text_settings"));
        pushControllerVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_push_controller_text_settings_button"));
        String currentLang = SecurePreferences.getStringPreference(context, Constants.prefLanguage);
        txtSpinnerChangelanguage.setText(Language.getCurrentLangHeader(this, currentLang));
        expModuletxt.setText(LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_EXTENSION_BOARD"));
        mManualTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_manual"));
        advancedtext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_advanced"));
        mScreenTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_screen"));

        txtSetControllerTime.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_set_time"));
        setControllerTime.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_set_time_button"));
        txtCloudconnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_txt_cloudconnect"));
        cloudConnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_cloudconnect"));

        // setChecked fires the checkbox listener when the state changes, so this can save
        // hideAutoUpdate again and schedule the re-enable.
        if (SecurePreferences.getIntPreference(this, "hideAutoUpdate") == 1)
            showUpdateApp.setChecked(false);
        else
            showUpdateApp.setChecked(true);
        btnSave.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_save"));
        btnRefresh.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_refresh"));
        txtAppSettingsHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_app_settings"));
        txtDiscoveryHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_discovery_settings"));
        txtAppVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_version_settings"));
        appVersion.setText(VersionChecker.getAppVersion(this));
        txtStokercloudConnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_cloud_txt"));
        stokercloudConnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_cloud_button"));
        develop.setText("Enter");
        txtdevelop.setText("Enter developer settings");
        txtcontrollerVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_version_settings"));
        // The controller version label is set only when a controller object exists; otherwise it
        // keeps its previous text.
        if (ControllerConnection.getInstance().getController() != null) {
            String versionString = ControllerConnection.getInstance().getController().getVersionString();
            controllerVersion.setText(versionString);
        }
        parentLockPassword.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_setpassword"));
        txtParentLockPassword.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_setpassword_txt"));
        txtCurrentIp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_current_ip"));
        currentIp.setText(ControllerConnection.getInstance().getControllerIp());
        txtSerial.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_serial_settings"));
        serial.setText(ControllerConnection.getInstance().getControllerSerial());
        txtPacketStats.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_packet_info"));
        txtSwitchLayout.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_switch_layout"));
        switchLayout.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_switch_layout_button"));


        // The stored name is looked up only for a non-empty serial, and an empty result falls back
        // to the default button text.
        String serialName = "";
        if (ControllerConnection.getInstance().getControllerSerial() != null && !ControllerConnection.getInstance().getControllerSerial().equals("")) {
            serialName = SecurePreferences.getStringPreference(this, "name" + ControllerConnection.getInstance().getControllerSerial());
        }
        if (!serialName.equals(""))
            nameSerialButton.setText(serialName);
        else
            nameSerialButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_nameserial_button_settings"));
        txtNameSerial.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_nameserial_settings"));
        txtLangdownload.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_language_update"));
        btnLangdown.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_refresh"));
        txtAutoStart.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_autostart_settings"));
        txtLanguage.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_language_settings"));
        txtNewVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_newversion_settings"));
        txtLogs.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_logs_settings"));
        txtConnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_settings"));
        txtCheckUpdates.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_check_updates"));
        checkUpdate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_search"));
        txtHelp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtCheckUpdates.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_check_updates"));
        checkUpdate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_search"));
        newip.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_search"));
        txtHeaderTop.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"));
        aboutAppTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_about_app_txt"));
        aboutAppButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_about_app_button"));
        txtParentLockActive.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_parentlock_active"));
        txtAccessPoint.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_make_access_point"));
        accessPointButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_make_access_point_button"));
        txtSmokeSensor.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_txt"));
        txtShaftSensor.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_txt"));
        // An AutoStartApp value of 0 means On; any other value shows Off.
        if (SecurePreferences.getIntPreference(context, "AutoStartApp") == 0) {
            txtSpinnerAutoStartApp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
        } else
            txtSpinnerAutoStartApp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
        txtPushFirmware.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_push_firmware"));
        pushFirmware.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_push_firmware_button"));

        txtSetControllerRouter.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_set_controller_router"));
        // Resets the router label to its default text. The status runner replaces it with the
        // access point name on its next pass.
        setControllerRouter.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_set_controller_router_button"));

        setCheckBoxText(showUpdateApp);
        setboilertypeText();
        txtBoilerType.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_set_boilertype"));
        resetWifi.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_button"));
        txtResetWifi.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_text"));
        btnRemoteDevices.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_remote_sensor_connect_button"));
        txtRemoteDevices.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_remote_sensor_connect_label"));
        txtBackupButtonLabelView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_label"));
        checkBackupButton();
    }

    /**
     * Enables backup only when the controller is not at the fixed address, its major version is
     * 13, and isUnder86 is false; otherwise it dims the button and records each failing reason.
     * Example for isUnder86: minor 85 gives true, minor 987 gives 87, which is not under, and
     * minor 1285 gives 85 but exceeds 999, so both are false.
     */
    private void checkBackupButton() {
        if (ControllerConnection.getInstance().getController() != null) {
            int type = ControllerConnection.getInstance().getController().getMajorVersion();
            int ver = ControllerConnection.getInstance().getController().getMinorVersion();
            boolean isOnController = ControllerConnection.getInstance().getController().getIp().equals("192.168.4.1");
            boolean isV13 = (type == 13);
            boolean isUnder86 = ver % 100 <= 86 && ver <= 999;
            backupEnabledState.clear();
            if (!isOnController && isV13 && !isUnder86) {
                backupEnabledState.add(BackupState.ENABLED);
                backupButton.setAlpha(1.0f);
                txtBackupButtonLabelView.setAlpha(1.0f);
            } else {
                backupButton.setAlpha(0.3f);
                txtBackupButtonLabelView.setAlpha(0.3f);
                if (isOnController)
                    backupEnabledState.add(BackupState.DISABLED_NETWORK);
                if (isUnder86)
                    backupEnabledState.add(BackupState.DISABLED_OLD);
                if (!isV13)
                    backupEnabledState.add(BackupState.DISABLED_NOT_V13);
            }
        } else {
            backupEnabledState.clear();
            backupEnabledState.add(BackupState.DISABLED_NETWORK);
        }
    }

    /**
     * ENABLED marks a usable backup. Each DISABLED_ value maps to one translated reason in the
     * snackbar text.
     */
    private enum BackupState {
        ENABLED, DISABLED_NETWORK, DISABLED_OLD, DISABLED_NOT_V13
    }

    /**
     * An empty stored boiler type shows the translated "choose" label. Otherwise it shows the
     * label "lng_" plus the stored value, for example lng_rtb.
     */
    public void setboilertypeText() {
        boilerType.setText(SecurePreferences.getStringPreference(this, "boilertype").equals("") ? LanguageLoaderSingleton.getStringFromLanguage("lng_choose") : LanguageLoaderSingleton.getStringFromLanguage("lng_" + SecurePreferences.getStringPreference(this, "boilertype")));
    }

    /**
     * Shows a tip in a title-less custom dialog. It closes on OK, on back, or on a touch outside.
     */
    protected void showTip(String Tip) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dailog_tip);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView txtTip = (TextView) dialog.findViewById(R.id.txtTIP);
        txtTip.setText(Tip);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Matches the view by identity, or by id for the last three views. Only the first pair is an
     * if/else-if; each later check runs independently, and a view matches at most one of them.
     */
    @Override
    public void onClick(View v) {
        if (v == llBack) {
            animateView(v);
            onBackPressed();
        } else if (v == btnSave) {
            // Saves the pending AutoStartApp choice only when one was stored in selectedValues.
            // The toast appears either way.
            for (int i = 0; i < 1; i++)
                if (selectedValues.get("AutoStartApp") != null)
                    SecurePreferences.savePreferences(this, "AutoStartApp", selectedValues.get("AutoStartApp").intValue());
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        }
        if (v == imgHelpAutoStartApp) {
            showTip("User Can Enable/Disable App After During Device Boot");
        }
        if (v == txtSpinnerAutoStartApp) {
            showOnOffDatalist("autostart", "lng_autostart_settings", SecurePreferences.getIntPreference(this, "AutoStartApp") == 0);
        }
        if (v == ImageViewAppLanguageHelp) {
            showTip("User Can Switch Language Between English And Denish");
        }
        // Opens language selection with main set to false.
        if (v == txtSpinnerChangelanguage) {

            Intent i = new Intent(this, LanguageGuideActivity.class);
            i.putExtra("main", false);
            startActivity(i);

        }
        // Opens discovery with is-internal set to true.
        if (v == newip) {
            App.getApp().trackEvent("User Activity", "Discovery");
            Intent intent1 = new Intent(this, DiscoveryActivity.class);
            intent1.putExtra("is-internal", true);
            startActivity(intent1);
        }
        if (v == version) {
            Constants.showUpdateInfo(this, version.getText().toString());
            App.getApp().trackEvent("User Activity", "Version Log - Viewed");
        }
        if (v == checkUpdate) {
            new CheckAppVersion(this).execute();
            App.getApp().trackEvent("User Activity", "Updates - Checked");
        }
        // Same flow as the push controller version button, but driven by the task's listener
        // callback instead of a subclass. The tracking event is sent at once, before the task
        // finishes.
        if (v == pushFirmware) {
            new UpdateVersionTask(this, new UpdateVersionTask.UpdateVersionListener() {
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        final InputStream controllerVersionStream = new ControllerVersionManager(SystemSettings.this).getFileStream(R.raw.version13);
                        new AlertDialog.Builder(SystemSettings.this).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning"))
                                .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                new PushAppTask(SystemSettings.this, getResources().getInteger(R.integer.controller13), getResources().getInteger(R.integer.build),
                                                        new PushAppTask.PushAppTaskListener() {
                                                            @Override
                                                            public void onFinished() {
                                                            }
                                                        }).execute(controllerVersionStream);
                                            }
                                        })
                                .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                                .show();
                    }
                }
            }).execute();
            App.getApp().trackEvent("User Activity", "Push Firmware - Started");
        }
        if (v == accessPointButton) {
            new makeAccessPoint().execute();
        }

        // Manual, advanced and screen settings need a live connection and pass the parent lock
        // check first. Screen settings is started for a result with request code 111.
        if (v.getId() == R.id.img_manual) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent1 = new Intent(this, ManuelActivity.class);
                if (!checkSetupParentLock(intent1))
                    startActivity(intent1);
            }
        }
        if (v.getId() == R.id.Advanced) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent1 = new Intent(this, AdvancedSetupActivity.class);
                if (!checkSetupParentLock(intent1))
                    startActivity(intent1);
            }
        }
        if (v.getId() == R.id.img_screen) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent1 = new Intent(this, ScreenSettings.class);
                if (!checkSetupParentLock(intent1))
                    startActivityForResult(intent1, 111);
            }
        }
    }

    /**
     * Returns true when the lock is enabled and has timed out. In that case it shows the lock
     * warning with a runnable that starts the intent, and the caller must not start it too.
     * Otherwise it returns false and the caller starts the activity itself.
     */
    private boolean checkSetupParentLock(final Intent intent) {
        if (ParentLock.getEnabled(this) && ParentLock.getTimeout(this)) { // parent lock is enabled and has timed out
            ParentLock.makeParentLockWarning(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Public and taking a single View, the signature that a layout onClick attribute needs.
     */
    public void showHelpBox(View v) {
        animateView(v);
        Toast.makeText(this, "Not Implemented", Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onConnectedOnStokerCloudEvent(ConnectedOnStokerCloudEvent event) {
        App.getApp().trackEvent("Communication", "App Relay");
    }


    /**
     * Writes a sensor setting on a background thread. type picks misc.shaft_sensor or
     * misc.smoke_sensor, and value is the chosen index as a string. On success the button shows
     * the label for that value, such as lng_smoke_sensor_1. On failure the label is left
     * unchanged.
     */
    public class SettingsSensorTask extends AsyncTask<Void, Void, Void> {
        int type;
        ProgressDialog diag;
        String value;
        boolean success;

        public SettingsSensorTask(int type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(context);
            diag.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Parse and I/O failures are logged and reported as success false.
            try {
                if (type == SHAFTSENSOR) {
                    success = ControllerConnection.getInstance().requestSet("misc.shaft_sensor", value);
                } else {
                    success = ControllerConnection.getInstance().requestSet("misc.smoke_sensor", value);
                }
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
                success = false;
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (success) {
                if (type == SMOKESENSOR) {
                    smokeSensorButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_" + value));
                } else {
                    shaftSensorButton.setText(
                            LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_" + value));
                }
            }
            diag.dismiss();
        }
    }

    /**
     * Reads every misc.* value in one request and keeps the expansion module and both sensor
     * values. Any exception in the read counts as failure, which leaves the expansion control
     * disabled and the flag false.
     */
    public class setValuesFromUdp extends AsyncTask<Void, Void, Void> {
        boolean success;
        String ControllerRouterSSID;
        String expStatus, smokeSensorStatus, shaftSensorStatus;
        Map<String, String> map;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                map = ControllerConnection.getInstance().requestRead("misc.*");
                expStatus = map.get("expansion_module");
                smokeSensorStatus = map.get("smoke_sensor");
                shaftSensorStatus = map.get("shaft_sensor");
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!success) {
                expansionModuleChecked = false;
            } else {
                // A missing key gives null, so equals throws here. The catch then hides the
                // controller rows instead of showing stale values. A sensor status of "0" shows
                // the label lng_shaft_sensor_0.
                try {
                    expModuleCheckbox.setEnabled(true);
                    expansionModuleChecked = expStatus.equals("1");
                    expModuleCheckbox.setText(expansionModuleChecked ? LanguageLoaderSingleton.getStringFromLanguage("lng_On") : LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                    shaftSensorButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_shaft_sensor_" + shaftSensorStatus));
                    smokeSensorButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_sensor_" + smokeSensorStatus));
                    enableControllerButtons();
                } catch (Exception e) {
                    disableControllerButtons();
                }
            }
        }
    }

    /**
     * Calls programAsAccessPoint off the UI thread and reports no result back to the screen.
     */
    public class makeAccessPoint extends AsyncTask<Void, Void, Void> {

        public makeAccessPoint() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            wnetSettings.programAsAccessPoint();
            return null;
        }
    }

}

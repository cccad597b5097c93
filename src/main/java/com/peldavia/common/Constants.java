package com.peldavia.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Constants implements IControllerConstants {
    public static final String WIFI_PASSWORD = "12345678";
    public static final String CONTROLLER_SSID_PREFIX = "RTB-";
    public static final String SSID_PREFIX = "RTB-";
    public static final String IP_MODULE = "192.168.4.1";
    public static final String URL_CONTROLLER_INFO = "http://updates.heatcloud.example/v13info.php";
    public static final String URL_UPDATE_DOWNLOAD = "http://updates.heatcloud.example/v13download.php?serial=";

    public static String appId = "";

    // Runs on this machine set the system property "server.base" (e.g. http://127.0.0.1:8090): it replaces the scheme and host of each server URL
    public static String url(String url) {
        String base = System.getProperty("server.base");
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }
    public static String language = "lang_uk";
    public static String prefLanguage = "lang";
    public static String prefLanguageChecksum = "checksum";
    public static String languageNameEnglise = "lang_uk";
    public static String currentLang = "";

    public static final String SCREEN_MAIN = "Front";
    public static final String SCREEN_AIRFLOW = "Airflow Setup";
    public static final String SCREEN_BOILER = "Boiler Setup";
    public static final String SCREEN_OXYGEN = "Oxygen Setup";
    public static final String SCREEN_IGNITER = "Igniter";
    public static final String SCREEN_CLEANING = "Cleaning Setup";
    public static final String SCREEN_BOILER_TIMER = "Boiler Timer";
    public static final String SCREEN_DHW_TIMER = "dhw_timer";
    public static final String SCREEN_CLEANING_TIMER = "Compressor Cleaning Timer";
    public static final String SCREEN_HOPPER = "Hopper";
    public static final String SCREEN_FAN = "Fan";
    public static final String SCREEN_PUMP = "Pump";
    public static final String SCREEN_SUN = "Sun";
    public static final String SCREEN_DHW = "dhw";
    public static final String SCREEN_WEATHER = "Weather";
    public static final String SCREEN_WEATHER2 = "Weather Zone 2";
    public static final String SCREEN_REGULATION = "Boiler Regulation";
    public static final String SCREEN_SCREEN = "Settings - Screen";
    public static final String SCREEN_MANUAL = "Settings - Manual";
    public static final String SCREEN_CHARTS = "Charts";
    public static final String SCREEN_CHARTS_WEATHER = "Charts Weather";

    public static final String SCREEN_CONSUMPTION_HOURS = "Consumption Hours";
    public static final String SCREEN_CONSUMPTION_MONTH = "Consumption Months";
    public static final String SCREEN_CONSUMPTION_DAYS = "Consumption Days";
    public static final String SCREEN_CONSUMPTION_YEARS = "Consumption Years";

    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_ADVANCED = "Settings - Advanced";
    public static final String SCREEN_EVENTS = "Events";
    public static final String SCREEN_MAIL = "Notifications";

    public static Boolean GraphDebug = false;
    public static Boolean isInGraphView = false;
    public static boolean uploadLogs = false;
    public AtomicBoolean isDownloadingApk = new AtomicBoolean(false);

    private static long lastTimeStamp = System.nanoTime();
    private static Object graphLock = new Object();

    public static int MIN_RSSI = -100;
    public static int MAX_RSSI = -55;

    public static boolean loggingEnabled = true;

    public static String v7PackageName = "com.peldavia.v7pelletburner";

    public static void setLastTouched(long aLastTouched) {
        lastTouched = aLastTouched;
    }

    public static long lastTouched = new Date().getTime();

    public static synchronized String getCurrentLang() {
        return currentLang;
    }

    public static synchronized void setCurrentLang(String currentLang) {
        Constants.currentLang = currentLang;
    }

    public static boolean getIsInGraphView() {
        synchronized (graphLock){
            return isInGraphView;
        }
    }
    public static void setIsInGraphView(boolean inGraph) {
        synchronized (graphLock){
            isInGraphView = inGraph;
        }
    }

    public static int[] getGraph1Indexes(int lambdaCount) {
        return new int[]{1, 2, 47, 9, 17, 12, 55, 56, 57, 19, 10, 28, 3, 18, 13, 44, 58, 61, 62, 48};
    }

    public static int[] getGraphIndexesBoiler1(){
        return new int[]{17, 18, 13, 1, 2, 10, 3, 4, 19, 12, 59, 29, 101, 60, 61, 44, 28, 9, 48, 5};
    }

    public static int[] getGraphIndexsHopper2(){
        return new int[]{58, 8, 52, 53, 54};
    }

    public static int[] getGraphIndexsWeather3(){
        return new int[]{27, 35, 40, 21, 23, 31, 41, 43, 37, 38, 36};
    }

    public static int[] getGraphIndexsSun4(){
        return new int[]{30, 24, 33, 14, 34, 4, 25};
    }

    public static int [] getAirGraph1Indexes(){
        return new int[]{1, 2, 9, 17, 12, 55, 56, 57, 19, 10, 28, 18, 44, 58};
    }

    public static int [] getGraph2Indexes(){
        return new int[]{42, 43, 23, 37, 40, 41, 31, 38, 21, 36, 32, 39, 30, 24, 14, 33, 34, 25, 27, 35};
    }

    public static int [] getAirGraph2Indexes(){
        return new int[]{5, 27, 35};
    }

    public static String[] getUpdates() {
        return new String[]{
                "Se www.heating.example for information om denne opdatering.",

                "See www.heating-intl.example for information about this update."
        };
    }

    public static long measureTimeSinceLastTimeStamp(){
        long now = System.nanoTime();
        long timeMeasured = now - lastTimeStamp;
        lastTimeStamp = now;
        return timeMeasured / 1000000;
    }

    public static String getAppId() {
        if (appId.equals("")) {
            appId = Utils.createAppId();
        }
        return appId;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void showUpdateInfo(Context context, String version) {
        AlertDialog.Builder versionUpdates = new AlertDialog.Builder(context);
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout updatelayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        updatelayout.setLayoutParams(params);
        updatelayout.setPadding(8,8,8,8);
        updatelayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(updatelayout);

        for (String s : getUpdates()) {
            TextView updateinfo = new TextView(context);
            updateinfo.setText(" - " + s + "\n");
            updatelayout.addView(updateinfo);
        }

        versionUpdates.setView(scroll);
        versionUpdates.setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_version_updates") + "(" + version + ")");
        versionUpdates.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
        versionUpdates.show();
        SecurePreferences.savePreferences(context,"hasRunVersion" + version,1);
    }

    public static void scheduleEnableAutoUpdate(Context context, int daysToSchedule) {
        DateTime hideTimeout = new DateTime().plusDays(daysToSchedule);
        String timeString = hideTimeout.toString(DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ss"));
        Logs.getInstance().createLog("Scheduled reenabling autoupdate on time " + "-- " + timeString, TimeUtils.getNow());
        SecurePreferences.savePreferences(context,"hideAutoUpdateTimeout", timeString);
    }

    public static String[] differenceCovertCelsiusToFahrenheit(){
        return new String[]{
                "boiler.diff_under",
                "boiler.diff_over",
                "boiler.reduction",
                "regulation.dhw_setpoint_addition",
                "hot_water.diff_under",
                "sun.pump_start_diff",
                "sun.pump_stop_diff",
                "boiler.ext_stop_diff"
        };
    }
}

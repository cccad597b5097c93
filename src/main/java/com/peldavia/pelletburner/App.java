package com.peldavia.pelletburner;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.TimeUtils;

/**
 * The Application: holds the application context, whether any screen is visible, and writes
 * screen views and user events to the app's own log.
 */
public class App extends Application {

    private static final String TRACK_TAG = "Tracking";

    private static App app;
    private static volatile boolean appVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        // texts are read statically everywhere, so the language is loaded before any screen starts
        LanguageLoaderSingleton.getInstance(this);
    }

    public static App getApp() {
        return app;
    }

    public static Context getContext() {
        return app.getApplicationContext();
    }

    public static Context getAppContext() {
        return app.getApplicationContext();
    }

    /**
     * @return the screen diagonal in inches
     */
    public static double getScreenSize() {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public static boolean isAppVisible() {
        return appVisible;
    }

    public static void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    public void trackScreenView(String screenName) {
        Logs.getInstance().createLog(TRACK_TAG, "Screen view: " + screenName, TimeUtils.getNow());
    }

    public void trackEvent(String category, String action) {
        Logs.getInstance().createLog(TRACK_TAG, "Event: " + category + " - " + action, TimeUtils.getNow());
    }
}

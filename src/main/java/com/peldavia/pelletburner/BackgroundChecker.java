package com.peldavia.pelletburner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.widget.TextSwitcher;

import com.peldavia.common.Constants;
import com.peldavia.common.events.OnlineUpdateAvailableEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageDownloader;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.networkingrework.core.ControllerConnection;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Runs in the background while mainActivity is running.
 * Every loop it logs the connection state, checks whether a hidden auto update has timed out
 * and switches the info text shown in mainActivity.
 * Every UPDATE_TIME_LOOP_COUNTS loops, when a network is available, it checks for language updates
 * and posts an eventBus event if a newer app version is available online.
 */

public class BackgroundChecker implements Runnable {
    /**
     * Loops every 10 s until interrupted. SystemClock.sleep does not throw on interrupt, so the
     * loop ends at the next check after the current sleep.
     */
    private static final String ChecksumURL = "http://translate.vendor.example/import/getlanguagechecksum.php?languageid=1";
    public static boolean updateActivityIsLoaded = false;
    private final int UPDATE_TIME_LOOP_COUNTS = 180;
    private final int SLEEP_TIME = 10000;
    public static boolean enteredLangMenu = false;
    /**
     * Guards writes to updateActivityIsLoaded through its setter.
     */
    static Object locker = new Object(); //locks for synchronized
    Context context;
    private int infoMessagesNumber = 0;
    private int loopCounter = 0;

    public BackgroundChecker(Context context) {
        this.context = context;
    }

    public static void setUpdateActivityIsLoaded(boolean updateActivityIsLoaded) {
        synchronized (locker) {
            BackgroundChecker.updateActivityIsLoaded = updateActivityIsLoaded;
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Starting at the threshold makes the first loop with a network and a chosen language run
        // the check at once (counter 181 > 180).
        loopCounter = UPDATE_TIME_LOOP_COUNTS;
        while (!Thread.currentThread().isInterrupted()) {
            Logs.getInstance().createLog("Connection Status - " + ControllerConnection.getInstance().getState(), TimeUtils.getNow());

            //Check what the language is set to
            int languageChosen = SecurePreferences.getIntPreference(context, "lng_chosen");
            //If the auto update hide has been enabled we check if it is time to change it back
            if (SecurePreferences.getIntPreference(context, "hideAutoUpdate") == 1) {
                // Runs every loop while hiding is on, so a missing or bad timeout is logged every
                // 10 s.
                checkHideAutoUpdate();
            }

            Logs.getInstance().createLog("New loop", TimeUtils.getNow());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean connected = info != null && info.isConnectedOrConnecting();

                /*If a network is available and a language has been chosen,
                check for updates once the counter has exceeded UPDATE_TIME_LOOP_COUNTS */
                boolean isConnectedToNetwork = connected || cm.getActiveNetworkInfo() != null;
                boolean shouldDoLangCheck = isConnectedToNetwork && languageChosen == 1;
                if (shouldDoLangCheck) {

                    // Only loops with a network and a chosen language count. After a reset the
                    // next check needs 181 of them, about 30 minutes.
                    loopCounter++;
                    if (loopCounter > UPDATE_TIME_LOOP_COUNTS) {
                        Logs.getInstance().createLog("Updating language", TimeUtils.getNow());
                        // English is checked first, then the chosen language, even when they are
                        // the same.
                        LanguageDownloader languageDownloader = new LanguageDownloader(context, Constants.languageNameEnglise);
                        languageDownloader.checkForLanguage();

                        String languageChosenName = SecurePreferences.getStringPreference(context, Constants.prefLanguage);
                        languageDownloader = new LanguageDownloader(context, languageChosenName);
                        languageDownloader.checkForLanguage();

                        //Notify the system when a newer app version is available online
                        try {
                            double onlineVersion = VersionChecker.getOnlineVersion(context);
                            String onlineVersionString = Double.toString(onlineVersion);
                            // Example: online version 2.5 gives the event string "25".
                            onlineVersionString = onlineVersionString.replace(".", "");

                            if (onlineVersion > VersionChecker.getThisVersion(context) && SecurePreferences.getIntPreference(context, "hideAutoUpdate") != 1) {
                                OnlineUpdateAvailableEvent updateEvent = new OnlineUpdateAvailableEvent(onlineVersionString);
                                EventBus.getDefault().post(updateEvent);
                            }
                        } catch (Exception e) {
                            // Failures of the version check are ignored
                        }
                        // Reached even when the version check throws, since that exception is
                        // caught above.
                        loopCounter = 0;
                    }
                }
            }

            this.switchInfoText();
            SystemClock.sleep(SLEEP_TIME);
        }
    }

    /**
     * Checks if a disabled autoupdate has timed out and if it has activate it again
     */
    public void checkHideAutoUpdate() {
        try {
            String hideAutoUpdateTimeout = SecurePreferences.getStringPreference(context, "hideAutoUpdateTimeout");
            // The date part uses colons, such as "2000:01:31 12:00:00". A missing or differently
            // formatted value lands in the catch and hiding stays on.
            DateTime timeout = DateTime.parse(hideAutoUpdateTimeout, DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ss"));
            DateTime now = new DateTime();
            // If the timeout is before now the auto update can be activated again
            if (now.isAfter(timeout)) {
                SecurePreferences.savePreferences(context, "hideAutoUpdate", 0);
                Logs.getInstance().createLog("Disabled the disabled hideAutoUpdate", TimeUtils.getNow());
            }
        } catch (Exception e) {
            Logs.getInstance().createLog("An exception happened during check of autoUpdateTimeout - " + e.toString(), TimeUtils.getNow());
        }
    }

    public void switchInfoText() {

        //Shows the next info message on the main thread, starting over after the last one.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                MainActivity act;
                List<Integer> list;
                TextSwitcher text;
                // The context must be a MainActivity. The cast runs on the main thread and fails
                // there otherwise.
                act = (MainActivity) context;
                list = act.infoMessages;
                text = act.txtInfoMessages;

                if (list != null) {
                    // The index is reset at the start of each run, so a list that shrank since the
                    // last run cannot be overrun.
                    if (infoMessagesNumber >= list.size()) {
                        infoMessagesNumber = 0;
                    }

                    if (list.size() != 0) {
                        String info = LanguageLoaderSingleton.getStringFromLanguage("lng_info_" + String.valueOf(list.get(infoMessagesNumber)));
                        text.setText(info);
                        Logs.getInstance().createLog("Changed the text of infomessage to " + info, TimeUtils.getNow());
                    } else {
                        text.setText("");
                    }
                    // Advances even for an empty list; the reset above covers that.
                    infoMessagesNumber++;
                }
            }
        };

        // Posted to the main looper because the TextSwitcher may only be changed on the UI thread.
        // infoMessagesNumber is only touched there.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(runner);
    }


}

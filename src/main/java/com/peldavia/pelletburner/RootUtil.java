package com.peldavia.pelletburner;

import android.content.Context;
import android.os.AsyncTask;

import com.peldavia.common.logging.Logs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Runs system commands as root ({@code su -c}) on the rooted controller tablet:
 * permission grants, system settings and silent app installs.
 */
public class RootUtil {

    private static final String PACKAGE = BuildConfig.APPLICATION_ID;

    /**
     * Grants an android.permission.* permission to this app, e.g. setPermission("WAKE_LOCK").
     */
    public static void setPermission(String permission) {
        runAsRoot("pm grant " + PACKAGE + " android.permission." + permission);
    }

    public static void setLocationPermission() {
        setPermission("ACCESS_COARSE_LOCATION");
        setPermission("ACCESS_FINE_LOCATION");
    }

    public static void setStoragePermission() {
        setPermission("READ_EXTERNAL_STORAGE");
        setPermission("WRITE_EXTERNAL_STORAGE");
    }

    public static void setConfigurationChangePermission() {
        setPermission("CHANGE_CONFIGURATION");
    }

    /**
     * Turns the network location provider on (Wi-Fi scans need location on).
     */
    public static void setLocationOn() {
        runAsRoot("settings put secure location_providers_allowed +network");
    }

    /**
     * Keeps Wi-Fi on while the screen is off (Settings.Global.WIFI_SLEEP_POLICY_NEVER = 2).
     */
    public static void setNeverSleepPolicy() {
        runAsRoot("settings put global wifi_sleep_policy 2");
    }

    /**
     * Stores the locale as the system locale, so that it survives a reboot.
     */
    public static void changeLanguageSettings(Context context, Locale locale) {
        Logs.getInstance().createLog("Setting the system locale to " + locale);
        runAsRoot("setprop persist.sys.locale " + locale.toString().replace('_', '-'));
        runAsRoot("setprop persist.sys.language " + locale.getLanguage());
        runAsRoot("setprop persist.sys.country " + locale.getCountry());
    }

    /**
     * Installs (replaces) an APK without asking the user. Runs in the background.
     */
    public static void installWithoutPrompt(final String apkPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                installApk(apkPath);
            }
        }, "RootInstall").start();
    }

    private static boolean installApk(String apkPath) {
        return runAsRoot("pm install -r " + apkPath);
    }

    /**
     * @return true when the command ran with exit code 0
     */
    private static boolean runAsRoot(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            int exitCode = process.waitFor();
            Logs.getInstance().createLog("RootUtil: '" + command + "' exited with " + exitCode + " " + output.toString().trim());
            return exitCode == 0;
        } catch (Exception e) {
            Logs.getInstance().createLog("RootUtil: '" + command + "' failed -- " + e.toString());
            return false;
        }
    }

    /**
     * Installs the APK at the given path (params[0]) silently.
     */
    public static class InstallApkTask extends AsyncTask<String, Void, Boolean> {

        private String path;

        @Override
        protected Boolean doInBackground(String... params) {
            path = params[0];
            return installApk(path);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            Logs.getInstance().createLog("Install of " + path + (success ? " succeeded" : " failed"));
        }
    }
}

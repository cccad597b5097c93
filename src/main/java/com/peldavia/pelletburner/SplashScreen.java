/*
 * Startup activity that prepares stored settings and then hands off to either the language guide
 * or the discovery screen, finishing itself so it does not stay in the back stack. onCreate first
 * trims the stored language value. On a matching device model that has not run before, it grants
 * permissions in a background task; otherwise it applies the never-sleep policy if the
 * secure-settings permission is already held. It then sets the application ID, sets a layout
 * default for narrow screens and makes sure the storage folder exists before routing.
 */
package com.peldavia.pelletburner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.connection.DiscoveryActivity;

import java.io.File;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checklanguagefix();
        // Only a stored value of exactly 1 counts as having run before.
        boolean hasRun = SecurePreferences.getIntPreference(this, "hasRunBefore") == 1;
        if (Build.MODEL.toLowerCase().contains("rk312") && !hasRun) {//do it on first boot only

            // The task runs in the background while onCreate goes on and finishes the activity.
            // Its onPostExecute repeats the secure-settings check made in the else branch.
            new setPermissionsTask().execute();
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                //if it detects that it has the permissions
                RootUtil.setNeverSleepPolicy();
            }
        }

        // Create Application ID
        Constants.setAppId(Utils.createAppId(this));

        // Width is in raw pixels, not dp. On a screen narrower than 600, the first check sets
        // tablet_layout to 0 and layout_set to 1, so later launches don't overwrite the layout
        // choice. Wider screens leave both untouched, and the check repeats on every launch.
        if(getScreenWidth(this) < 600 && SecurePreferences.getIntPreference(this, "layout_set") == 0){
            SecurePreferences.savePreferences(this, "tablet_layout", 0);
            SecurePreferences.savePreferences(this, "layout_set", 1);
        }
        // Create the NBE directory if it doesn't exist.
        File f = new File(Environment.getExternalStoragePublicDirectory("NBE").getPath());
        if(!f.exists()) {
            f.mkdirs();
        }

        // No language chosen yet: default to English and show the language guide.
        if(SecurePreferences.getIntPreference(this, "lng_chosen") == 0){
            // The English default is saved before the loader is reset and recreated, so the new
            // instance is built after the preference change. The guide is opened with the extra
            // main set to true.
            SecurePreferences.savePreferences(SplashScreen.this, com.peldavia.common.Constants.prefLanguage,
                    com.peldavia.common.Constants.languageNameEnglise);
            LanguageLoaderSingleton.reset();
            LanguageLoaderSingleton.getInstance(getApplicationContext());
            Intent i = new Intent(this, LanguageGuideActivity.class);
            i.putExtra("main", true);
            startActivity(i);
            finish();
        } else {
            // With a language already chosen, startup goes straight to discovery. In both branches
            // finish() removes the splash from the back stack.
            Intent i = new Intent(this, DiscoveryActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Rewrites the stored language when it contains either marker string, keeping only the first
     * two underscore-separated parts; for example a_b_1652 becomes a_b. The value is then read
     * back and logged.
     */
    private void checklanguagefix(){
        String language=SecurePreferences.getStringPreference(SplashScreen.this, com.peldavia.common.Constants.prefLanguage);
        if (language.contains("1652") || language.contains("1656")) {
            String[] trim= language.split("_");
            String langname = trim[0] + "_" + trim[1];
            SecurePreferences.savePreferences(SplashScreen.this, com.peldavia.common.Constants.prefLanguage, langname);
        }
       String language1= SecurePreferences.getStringPreference(SplashScreen.this, com.peldavia.common.Constants.prefLanguage);
        Log.e("sfsdf", language1);

    }

    /**
     * Returns the default display's width in physical pixels, taken from its DisplayMetrics.
     */
    private int getScreenWidth(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        return width;
    }


    /**
     * Each permission that checkSelfPermission reports as missing gets its own RootUtil call, and
     * permissions already granted are skipped. On an exact model match it also turns location on
     * when the allowed location providers don't include network. doInBackground always returns a
     * true result, and onPostExecute then runs on the UI thread.
     */
    private class setPermissionsTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {

            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setLocationPermission();
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setStoragePermission();
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("INTERNET");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("ACCESS_NETWORK_STATE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("ACCESS_WIFI_STATE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("CHANGE_WIFI_STATE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("CHANGE_NETWORK_STATE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("CHANGE_WIFI_MULTICAST_STATE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("WAKE_LOCK");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED)
            {
                RootUtil.setPermission("RECEIVE_BOOT_COMPLETED");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("READ_EXTERNAL_STORAGE");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("READ_LOGS");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("CHANGE_CONFIGURATION");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("WRITE_SETTINGS");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("INSTALL_PACKAGES");
            }
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                RootUtil.setPermission("WRITE_SECURE_SETTINGS");
            }

            //this is for location:
            if (Build.MODEL.equals("rk312x")) {
                String str = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (!str.contains("network")) {
                    //then set location on
                    RootUtil.setLocationOn();
                }
            }

            return new AsyncTaskResult<Boolean>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // Checked again after the background work, so the never-sleep policy is applied only
            // if the secure-settings permission is now granted.
            if (ContextCompat.checkSelfPermission(SplashScreen.this, android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                //if it detects that it has the permissions
                RootUtil.setNeverSleepPolicy();
            }
        }
    }
}

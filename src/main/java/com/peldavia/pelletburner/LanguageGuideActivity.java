/*
 * Lets the user pick the app language from a grid and apply it. Each tap on an available language
 * stores it in preferences and reloads the language singleton, so the labels update at once.
 * Cancel writes back the language that was stored at creation. Save asks for confirmation and then
 * runs LanguageDownloadTask, which fetches the language files off the UI thread, notifies the
 * static listener, and then either moves on to DiscoveryActivity or closes. When started with the
 * "main" extra, onStart also starts a Wi‑Fi scan and polls every 3 seconds for a fixed test
 * network, where it checks for a newer online version.
 */
package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageDownloader;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.Language;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.pelletburner.adaptors.LanguageArrayAdaptor;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LanguageGuideActivity extends Activity {

    CustomButtonRegularSans btnSave;
    CustomButtonRegularSans btnCancel;
    /**
     * Language preference value read in onCreate; Cancel writes it back to undo the live previews
     * that each grid tap saves.
     */
    String orgLang;
    GridView list;
    TextView header;
    TextView versionNumber;

    /**
     * Static, so other code can set it before this activity exists; both completion paths of
     * LanguageDownloadTask call it.
     */
    private static LanguageChangedListener listener;

    /**
     * Read from the "main" extra, default false; it hides Cancel, turns on the autotest polling in
     * onStart and sends completion to DiscoveryActivity instead of just finishing.
     */
    boolean fromMainActivity;
    WiFiListener wifiListener;
    Handler mHandler;
    Runnable mRunner;
    AsyncTask<Void, Void, Void> languageDownloader;
    /**
     * Language that Save will download and apply; preset from orgLang and replaced by each tap on
     * an available language.
     */
    Language selectedLang;
    ProgressDialog diag;
    AsyncTask<Void, Void, AsyncTaskResult<Boolean>> onlineVersionTask;

    public static void setListener(LanguageChangedListener listener) { 
        LanguageGuideActivity.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout so LanguageDownloadTask and onDestroy can always refer to it.
        diag = new ProgressDialog(this);
        setContentView(getInflatedView());
        fromMainActivity = getIntent().getBooleanExtra("main",false);
        orgLang = SecurePreferences.getStringPreference(this, Constants.prefLanguage);
        header = (TextView) findViewById(R.id.txtHeaderTop);
        list = (GridView) findViewById(R.id.languageList);
        btnSave = (CustomButtonRegularSans) findViewById(R.id.btnSave);
        btnCancel = (CustomButtonRegularSans) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore, reset and getInstance in this order make the singleton reload its
                // strings from the restored file before the screen closes.
                SecurePreferences.savePreferences(LanguageGuideActivity.this,Constants.prefLanguage,orgLang);
                LanguageLoaderSingleton.reset();
                LanguageLoaderSingleton.getInstance(getApplicationContext());
                finish();
            }
        });
        if (fromMainActivity) {
            btnCancel.setVisibility(View.GONE);
        }
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialogBuilder(LanguageGuideActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_lng_warning"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialog.cancel();
                                // With no language selected, confirming only closes the dialog;
                                // otherwise the "lng_chosen" flag is stored as 1 before the
                                // download starts.
                                if (selectedLang != null) {
                                    SecurePreferences.savePreferences(LanguageGuideActivity.this,"lng_chosen",1);
                                    App.getApp().trackEvent("User Activity","Language - " + selectedLang.getName());
                                    languageDownloader = new LanguageDownloadTask().execute();
                                }
                            }
                        })
                        .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });
        // setText reads from the singleton, so it runs here and again after every selection to
        // re-label both buttons.
        setText();
        // getLangAdaptor writes to header, so header must be looked up first, as it is above.
        final LanguageArrayAdaptor adap = getLangAdaptor();
        list.setAdapter(adap);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Language lang = adap.getList().get(position);
                // Only languages whose file already exists can be previewed; others show a toast
                // and leave selectedLang unchanged.
                if (lang.checkExistens()) {
                    selectedLang = lang;
                    // The preference is written at once, so the choice already persists before
                    // Save; reset plus getInstance reloads the strings from the new file.
                    SecurePreferences.savePreferences(LanguageGuideActivity.this,Constants.prefLanguage,lang.getFile());
                    LanguageLoaderSingleton.reset();
                    LanguageLoaderSingleton.getInstance(getApplicationContext());
                    setText();
                    adap.notifyDataSetChanged();
                    header.setText(adap.getCurrentLangHeader());
                } else {
                    Toast.makeText(LanguageGuideActivity.this,"Not available",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Presetting from the stored language lets Save work even when the user taps nothing.
        selectedLang = adap.getLangFileFromName(orgLang);
        versionNumber = (TextView) findViewById(R.id.version_number);
        // If the package lookup fails, the version view keeps its layout text.
        try {
            setVersionNumberText(versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * First-run path moves on to device discovery; finish removes this screen from the back stack.
     */
    private void languageSelectionFinished() {
        Intent intent = new Intent(this, DiscoveryActivity.class);
        startActivity(intent);
        finish();
    }

    private void setVersionNumberText(TextView versionNumber) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String version = pInfo.versionName;
        versionNumber.setText(version);

    }

    /**
     * Inner task that uses the activity's fields; the non-cancelable progress dialog blocks input
     * while it runs.
     */
    class LanguageDownloadTask extends AsyncTask<Void,Void,Void> {
        boolean succes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag.setCancelable(false);
            diag.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // English is checked first, then the file named by the current preference, which the
            // tap handler has already set to the chosen language.
            LanguageDownloader downloader = new LanguageDownloader(getApplicationContext(), Constants.languageNameEnglise);
            succes = downloader.checkForLanguage();
            downloader = new LanguageDownloader(getApplicationContext(),SecurePreferences.getStringPreference(getApplicationContext(),Constants.prefLanguage));
            succes = downloader.checkForLanguage();
            // Locale is derived from selectedLang's short code; the Save handler only starts this
            // task when selectedLang is non-null.
            Locale loc = Language.getLocale(selectedLang.getLangShort());
            systemLanguageHack(loc);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (diag != null) {
                diag.dismiss();
            }
            super.onPostExecute(aVoid);
            if (listener != null) {
                listener.languageChanged();
            }
            if (fromMainActivity) {
                languageSelectionFinished();
            } else {
                finish();
            }
        }

        /**
         * Mirrors onPostExecute, so a cancelled download still dismisses the dialog, notifies the
         * listener and navigates the same way.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (diag != null) {
                diag.dismiss();
            }
            if (listener != null) {
                listener.languageChanged();
            }
            if (fromMainActivity) {
                languageSelectionFinished();
            } else {
                finish();
            }
        }
    }

    /**
     * Layout choice comes from showTabletLayout, which may also store the tablet flag as a side
     * effect.
     */
    protected View getInflatedView() {
        return ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                showTabletLayout() ? R.layout.tablet_activity_language_guide
                        : R.layout.activity_language_guide, null, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs only on the first-run path; post runs the first check on the main thread
        // straight away, and the runnable reschedules itself.
        if (fromMainActivity) {
            makeWifiListener();
            mHandler = new Handler();
            mRunner = new CheckAutotestRunnable();
            mHandler.post(mRunner);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (diag != null) {
            diag.dismiss();
        }
        // cancel(true) also interrupts the background thread of a running download.
        if (languageDownloader != null) {
            languageDownloader.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mHandler is non-null only if onStart took the first-run path; cancelling the version
        // task stops its callbacks from posting the runnable again.
        if (mHandler != null) {
            if (onlineVersionTask != null) {
                onlineVersionTask.cancel(true);
            }
            mHandler.removeCallbacks(mRunner);
        }
        if (wifiListener != null) {
            unregisterReceiver(wifiListener);
        }
    }

    /**
     * Registers for scan-result broadcasts before requesting a scan, so the result of this scan
     * can reach WiFiListener.
     */
    public void makeWifiListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiListener = new WiFiListener();
        registerReceiver(wifiListener, filter);
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    @Override
    public void onBackPressed() {
        // Clears the BackgroundChecker flag before the default back handling closes the screen.
        BackgroundChecker.enteredLangMenu = false;
        super.onBackPressed();
    }

    /**
     * Static and holding only a WeakReference, so a running check does not keep the activity
     * alive; results go to the listener on the main thread.
     */
    private static class CheckOnlineVersionTask extends AsyncTask<Void,Void,AsyncTaskResult<Boolean>> {

        private CheckOnlineVersionListener listener;
        private WeakReference<Context> weakContext;

        CheckOnlineVersionTask(WeakReference<Context> weakContext, CheckOnlineVersionListener listener) {
            this.listener = listener;
            this.weakContext = weakContext;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            boolean newVersion = false;

            try {
                // A newer version means the online number is strictly greater, e.g. 1.3 against
                // 1.2; any exception while fetching or comparing counts as no new version.
                Double onlineVersion = VersionChecker.getOnlineVersion(weakContext.get());
                if (onlineVersion > VersionChecker.getThisVersion(weakContext.get())) {
                    newVersion = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                newVersion = false;
            }
            return new AsyncTaskResult<>(newVersion);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            // On success, true opens the update path and false asks the caller to poll again.
            if (result.getError() == null) {
                if (result.getResult()) {
                    listener.onNewVersionFound();
                } else {
                    listener.onRetry();
                }
            } else {
                result.getError().printStackTrace();
            }
        }

        public interface CheckOnlineVersionListener {
            void onNewVersionFound();
            void onRetry();
        }
    }

    /**
     * One poll step: a non-test network or no newer version reschedules it 3000 ms later, while
     * finding a newer version opens UpdateDialogActivity and posts nothing more, which ends the
     * loop.
     */
    private class CheckAutotestRunnable implements Runnable {

        @Override
        public void run() {
            Logs.getInstance().createLog("checking if on AUTOTEST network and should update");
            // Exact, case-sensitive match against one fixed SSID.
            if (Utils.getCurrentSSID(getApplicationContext()).equals("NBE-AUTOTEST-9350")) {
                Logs.getInstance().createLog("The SSID was AUTOTEST checking online version");
                onlineVersionTask = new CheckOnlineVersionTask(new WeakReference<>(getApplicationContext()), new CheckOnlineVersionTask.CheckOnlineVersionListener() {
                    @Override
                    public void onNewVersionFound() {
                        Intent i = new Intent(LanguageGuideActivity.this,UpdateDialogActivity.class);
                        i.putExtra("autoUpdate",true);
                        startActivity(i);
                    }

                    @Override
                    public void onRetry() {
                        mHandler.postDelayed(mRunner,3000);
                    }
                }).execute();
            } else {
                Logs.getInstance().createLog("The SSID was not not AUTOTEST");
                mHandler.postDelayed(mRunner,3000);
            }
        }
    }

    /**
     * Builds the grid adapter from Language.getLanguages and sets the header for the language
     * currently stored in preferences.
     */
    public LanguageArrayAdaptor getLangAdaptor() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LanguageArrayAdaptor adap = new LanguageArrayAdaptor(this, R.layout.languae_row,Language.getLanguages(this));
        String currentLang = SecurePreferences.getStringPreference(this,Constants.prefLanguage);
        header.setText(Language.getCurrentLangHeader(this,currentLang));
        return adap;
    }

    /**
     * Click hook for a view; it routes through onBackPressed so the BackgroundChecker flag is also
     * cleared.
     */
    public void goBack(View v) {
        onBackPressed();
    }

    public void showHelpBox() {
        Toast.makeText(this, "Not implemented", 0).show();
    }
    public void setText() {
        btnSave.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_choose"));
        btnCancel.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"));
    }

    /**
     * Called from the download task's background thread; other models are left untouched. The
     * reflection steps read the current system configuration, set its locale and userSetLocale,
     * and push it back; any failure is logged with the model name and is not rethrown.
     */
    public void systemLanguageHack(Locale loc) {
        // Only on the rooted controller tablet: changes the system-wide locale via reflection
        try {
            if (android.os.Build.MODEL.toLowerCase().contains("rk312")) {
                RootUtil.setConfigurationChangePermission();
                Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
                Object config = am.getClass().getMethod("getConfiguration").invoke(am);
                config.getClass().getDeclaredField("locale").set(config, loc);
                config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);
                am.getClass().getMethod("updateConfiguration", android.content.res.Configuration.class).invoke(am, config);
                RootUtil.changeLanguageSettings(this, loc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.getInstance().createLog("Error when changing default tablet locale: " + Build.MODEL + " | " + e.getMessage());
        }
    }

    /**
     * If "layout_set" is 0, "tablet_layout" is forced to 1 and saved before it is read. For
     * example, layout_set 0 with tablet_layout 0 returns true, and layout_set 1 with tablet_layout
     * 0 returns false.
     */
    public boolean showTabletLayout(){
        boolean layoutset = (SecurePreferences.getIntPreference(this, "layout_set") == 1);
        boolean showTablet = (SecurePreferences.getIntPreference(this, "tablet_layout") == 1);

        // Logs the values read before the forced default is applied.
        Logs.getInstance().createLog("Layout set was -- " + layoutset + " And show tablet layout was " + showTablet,
                TimeUtils.getNow());

        if(SecurePreferences.getIntPreference(this, "layout_set") == 0){
            SecurePreferences.savePreferences(this, "tablet_layout", 1);
        }
        return (SecurePreferences.getIntPreference(this, "tablet_layout") == 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

/*
 * Builds the app-level system settings screen: localized labels, the app version, the language
 * chooser, controller discovery, developer entries, a Wi-Fi reset and a back control.
 * getInflatedView inflates the tablet or phone layout and stores it in mainView, and onCreate
 * finds every widget in that view after super.onCreate. onCreate therefore relies on the view
 * having been inflated before those lookups. Most rows only set text and start another activity.
 * The Wi-Fi reset removes saved networks with a fixed name prefix, then turns Wi-Fi off and on
 * again through the main thread's handler.
 */
package com.peldavia.pelletburner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Language;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.LanguageGuideActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.VersionChecker;
import com.peldavia.pelletburner.dev.DevListActivity;

import java.io.IOException;
import java.util.List;

public class MiniSettingsActivity extends BaseActivity {

    /**
     * Root of the inflated layout, set in getInflatedView and read throughout onCreate.
     */
    private View mainView;
    /**
     * Taps on the version text; starts at 0 for each new instance of the screen.
     */
    private int developCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mainView must already be set here; if it were still null, every lookup below would
        // throw.
        TextView txtHeaderTop = (TextView) mainView.findViewById(R.id.txtHeaderTop);
        txtHeaderTop.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"));
        TextView txtBack = (TextView) mainView.findViewById(R.id.txtBack);
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));

        TextView txtAppSettingsHeader = (TextView) mainView.findViewById(R.id.txtAppSettings_header);
        txtAppSettingsHeader.setText(LanguageLoaderSingleton.getStringFromLanguage("mini_settings"));

//app version
        TextView txtAppVersion = (TextView) mainView.findViewById(R.id.txt_app_version);
        txtAppVersion.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_version_settings"));

        TextView appVersion = (TextView) mainView.findViewById(R.id.app_version);
        appVersion.setText(VersionChecker.getAppVersion(this));

        appVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                developCounter++;
                // The developer row appears on the eleventh tap, when the counter goes from 10 to
                // 11, and stays visible for the rest of this instance.
                if (developCounter > 10) mainView.findViewById(R.id.developll).setVisibility(View.VISIBLE);
            }
        });

        appVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the developer list with menu_type 0, while the Enter button
                // below uses menu_type 1.
                Intent i = new Intent(MiniSettingsActivity.this, DevListActivity.class);
                i.putExtra("menu_type", 0);
                startActivity(i);
                return true;
            }
        });

//change language button
        String currentLang = SecurePreferences.getStringPreference(this, Constants.prefLanguage);
        TextView txtLanguage = (TextView) mainView.findViewById(R.id.txtLanguage);
        txtLanguage.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_language_settings"));
        Button txtSpinnerChangelanguage = (Button) mainView.findViewById(R.id.txtButtonChangelanguage);
        txtSpinnerChangelanguage.setText(Language.getCurrentLangHeader(this, currentLang));
        txtSpinnerChangelanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MiniSettingsActivity.this, LanguageGuideActivity.class);
                i.putExtra("main", false);
                startActivity(i);
            }
        });
//download more languages
        TextView txtLangdownload = (TextView) mainView.findViewById(R.id.txtLangdownload);
        txtLangdownload.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_language_update"));
        Button btnLangdown = (Button) mainView.findViewById(R.id.langdownloadButton);
        btnLangdown.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_refresh"));

//Connect
        TextView txtConnect = (TextView) mainView.findViewById(R.id.txtConnect);
        txtConnect.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_settings"));
        TextView txtdevelop = (TextView) mainView.findViewById(R.id.txtdevelop);
        txtdevelop.setText("Enter developer settings");

        Button develop = (Button) mainView.findViewById(R.id.develop);
        develop.setText("Enter");
        develop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MiniSettingsActivity.this, DevListActivity.class);
                i.putExtra("menu_type", 1);
                startActivity(i);
            }
        });


        Button newip = (Button) mainView.findViewById(R.id.newip);
        newip.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_search"));
        newip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getApp().trackEvent("User Activity", "Discovery");
                // Opens controller discovery with two boolean extras that mark where it was
                // launched from.
                Intent intent = new Intent(MiniSettingsActivity.this, DiscoveryActivity.class);
                intent.putExtra("is-internal", true);
                intent.putExtra("is-from-mini-settings", true);
                startActivity(intent);
            }
        });


        // Only on the rk312x model is the reset row made visible, though its click handler is
        // attached on every device.
        if (Build.MODEL.equals("rk312x")) {
            mainView.findViewById(R.id.resetWifiLayout).setVisibility(View.VISIBLE);
        }

        TextView resetWifi = (TextView) mainView.findViewById(R.id.resetWifi);
        resetWifi.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_button"));
        resetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MiniSettingsActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_warning_wifi_reset"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The Wi-Fi service is taken from the application context rather
                                // than the activity.
                                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                                // getConfiguredNetworks can return null, in which case no network
                                // is removed but Wi-Fi is still cycled below.
                                if (list != null) {
                                    for (WifiConfiguration i : list) {
                                        // Saved SSIDs keep their surrounding double quotes, so the
                                        // prefix includes the opening quote; a network named
                                        // RTB-1234 is stored as "RTB-1234" and matches.
                                        if (i.SSID.startsWith("\"RTB-")) {
                                            wifiManager.removeNetwork(i.networkId);
                                            // The same network id is also removed directly through
                                            // wpa_cli, run as root via su.
                                            String[] commands = {
                                                    "su",
                                                    "-c",
                                                    "wpa_cli remove_network " + i.networkId
                                            };
                                            try {
                                                Process process = Runtime.getRuntime().exec(commands);
                                                // Waits for the shell command to exit and logs its
                                                // exit code; if the command fails to start or the
                                                // wait is interrupted, the trace is printed and the
                                                // loop moves on to the next network.
                                                int result = process.waitFor();
                                                Logs.getInstance().createLog("Result was " + result);
                                            } catch (IOException | InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Persists the removals before Wi-Fi is switched off.
                                wifiManager.saveConfiguration();

                                wifiManager.setWifiEnabled(false);

                                final Handler handler = new Handler();

                                // After a 200 ms delay, the runnable checks whether Wi-Fi is off.
                                // If not, it re-posts itself with no delay, polling on each
                                // main-loop pass until Wi-Fi reads as disabled, and then switches
                                // it back on.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(true);
                                        } else {
                                            handler.post(this);
                                        }
                                    }
                                }, 200L);

                                // The completion toast is shown straight away, before the delayed
                                // re-enable has run.
                                Toast.makeText(MiniSettingsActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_complete"), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null).show();
            }
        });


        TextView txtResetWifi = (TextView) mainView.findViewById(R.id.txtResetWifi);
        txtResetWifi.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_system_reset_wifi_text"));

        RelativeLayout llBack = (RelativeLayout) mainView.findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the tap animation on the back row before leaving through the normal back
                // handling.
                animateView(v);
                onBackPressed();
            }
        });
    }

    @Override
    protected View getInflatedView() {
        // Inflates without a parent and keeps the result in mainView so onCreate can look up its
        // children.
        if (showTabletLayout()) {
            mainView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.tablet_activity_mini_settings, null, false);
        } else
            mainView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_mini_settings, null, false);

        return mainView;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}

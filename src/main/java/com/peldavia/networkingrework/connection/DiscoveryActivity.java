package com.peldavia.networkingrework.connection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.ControllerAccessPoint;
import com.peldavia.networkingrework.R;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.util.NetworkUtils;
import com.peldavia.pelletburner.MainActivity;
import com.peldavia.pelletburner.activities.MiniSettingsActivity;

/**
 * Connect screen: the found and saved controllers (DiscoveryFragment) and the serial/password form
 * (ConnectionFragment). Connects with ConnectionTask and then opens MainActivity, which exchanges the keys.
 * Extras: "is-internal" (opened from inside the app: no automatic connect to the last controller, no settings
 * button) and "is-from-mini-settings" (MainActivity then starts a new task, closing the mini settings).
 */
public class DiscoveryActivity extends AppCompatActivity implements ConnectionFragment.OnConnectionFragmentListener,
        DiscoveryFragment.OnListFragmentInteractionListener {

    public static final String EXTRA_IS_INTERNAL = "is-internal";
    public static final String EXTRA_IS_FROM_MINI_SETTINGS = "is-from-mini-settings";

    private boolean isInternal;
    private boolean isFromMiniSettings;
    private ConnectionFragment connectionFragment;
    private DiscoveryFragment discoveryFragment;
    private boolean showsSelectedController;
    private Controller selectedAccessPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        isInternal = getIntent().getBooleanExtra(EXTRA_IS_INTERNAL, false);
        isFromMiniSettings = getIntent().getBooleanExtra(EXTRA_IS_FROM_MINI_SETTINGS, false);

        Button settingsButton = (Button) findViewById(R.id.discovery_settings_button);
        settingsButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"));
        settingsButton.setVisibility(isInternal ? View.GONE : View.VISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DiscoveryActivity.this, MiniSettingsActivity.class));
            }
        });

        if (savedInstanceState != null) {
            connectionFragment = (ConnectionFragment) getSupportFragmentManager().findFragmentById(R.id.discovery_connection_container);
            discoveryFragment = (DiscoveryFragment) getSupportFragmentManager().findFragmentById(R.id.discovery_list_container);
            return;
        }
        Controller last = isInternal ? null : lastControllerWithSavedPassword();
        connectionFragment = last != null ? ConnectionFragment.newInstance(last, true) : ConnectionFragment.newInstance(true);
        discoveryFragment = new DiscoveryFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.discovery_connection_container, connectionFragment)
                .add(R.id.discovery_list_container, discoveryFragment)
                .commit();
    }

    private Controller lastControllerWithSavedPassword() {
        String json = SecurePreferences.getStringPreference(this, SecurePreferences.KEY_LAST_CONNECTED);
        if (json.equals("")) {
            return null;
        }
        Controller controller = GsonHelper.getInstance().fromJson(json, Controller.class);
        String password = SecurePreferences.getStringPreference(this, SecurePreferences.KEY_CONTROLLER_PREFIX + controller.getSerial());
        if (password.equals("")) {
            return null;
        }
        controller.setPassword(password);
        return controller;
    }

    private void showConnection(ConnectionFragment fragment, boolean selected) {
        connectionFragment = fragment;
        showsSelectedController = selected;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.discovery_connection_container, fragment)
                .commit();
    }

    @Override
    public void onDiscoveryListFragmentInteraction(Controller controller) {
        selectedAccessPoint = controller instanceof ControllerAccessPoint ? controller : null;
        showConnection(ConnectionFragment.newInstance(controller), true);
    }

    @Override
    public void onRemoveDiscoverySavedItem(String serial) {
        SecurePreferences.remove(this, SecurePreferences.KEY_CONTROLLER_PREFIX + serial);
        discoveryFragment.reload();
    }

    @Override
    public void onConnectClicked(final Controller controller, final boolean saveController) {
        connectionFragment.startConnectionAttempt();

        // A controller found as access point is reached on its own Wi-Fi: join it first
        if (selectedAccessPoint != null && selectedAccessPoint.getSerial().equals(controller.getSerial())
                && !Utils.getCurrentSSID(this).contains(controller.getAccessPoint())) {
            connectionFragment.setConnectionStatus("Swap " + controller.getAccessPoint());
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            new NetworkUtils.SwapWifiTask(wifiManager, new NetworkUtils.SwapWifiTask.OnTaskCompletedListener() {
                @Override
                public void onSuccess() {
                    connect(controller, saveController);
                }

                @Override
                public void onNotFound() {
                    onConnectFailed(null);
                }

                @Override
                public void onFailed(Exception e) {
                    onConnectFailed(e == null ? null : e.getMessage());
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, controller.getAccessPoint());
        } else {
            connect(controller, saveController);
        }
    }

    private void connect(final Controller controller, final boolean savePassword) {
        // ConnectionTask resumes the communication when it ends
        ControllerConnection.getInstance().pauseCommunication.set(true);
        new ConnectionTask(this, ConnectionTask.TYPE_V13, new ConnectionTask.ConnectionListener() {
            @Override
            public void onProgress(int stage) {
                connectionFragment.setConnectionStatus(stage == ConnectionTask.STAGE_1_STARTING ? "lng_connect_stage_0" : "STAGE " + stage);
            }

            @Override
            public void onSuccess() {
                if (savePassword) {
                    SecurePreferences.savePreferences(DiscoveryActivity.this,
                            SecurePreferences.KEY_CONTROLLER_PREFIX + controller.getSerial(), controller.getPassword());
                }
                Intent intent = new Intent(DiscoveryActivity.this, MainActivity.class);
                intent.addFlags(isFromMiniSettings ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailed(String message) {
                onConnectFailed(message);
            }

            @Override
            public void onNotV13() {
                onConnectFailed(null);
            }
        }).execute(controller);
    }

    private void onConnectFailed(String message) {
        connectionFragment.setConnectionStatus(message == null ? "" : message);
        connectionFragment.resetConnectionAttempt();
    }

    @Override
    public void onBackClicked() {
        if (showsSelectedController) {
            selectedAccessPoint = null;
            showConnection(ConnectionFragment.newInstance(true), false);
        } else {
            finish();
        }
    }
}

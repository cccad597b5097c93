package com.peldavia.pelletburner;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.helper.StokerCloudService;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The "mail" screen: the cloud notification settings of the connected controller.
 * On/off settings are check boxes; other settings (e.g. an address) are edited in a dialog.
 */
public class NotificationsActivity extends AppCompatActivity {

    private StokerCloudService cloudService;

    private LinearLayout list;
    private ProgressBar progressBar;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        cloudService = new StokerCloudService(ControllerConnection.getInstance());

        list = (LinearLayout) findViewById(R.id.notifications_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        status = (TextView) findViewById(R.id.notifications_status);

        ((TextView) findViewById(R.id.txtHeaderTop)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_mail"));
        ((TextView) findViewById(R.id.txtBack)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        App.getApp().trackScreenView(Constants.SCREEN_MAIL);

        new FetchNotificationsTask().execute();
    }

    private void showNotifications(JSONObject notifications) {
        list.removeAllViews();
        Iterator<String> keys = notifications.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject notification = notifications.optJSONObject(key);
            if (notification == null || !notification.has("val")) {
                continue;
            }
            String value = notification.optString("val");
            if (value.equals(StokerCloudService.NOTIFICATIONS_ENABLED) || value.equals(StokerCloudService.NOTIFICATIONS_DISABLED)) {
                list.addView(makeSwitchRow(key, value.equals(StokerCloudService.NOTIFICATIONS_ENABLED)));
            } else {
                list.addView(makeValueRow(key, value));
            }
        }
        if (list.getChildCount() == 0) {
            status.setText("-");
            status.setVisibility(View.VISIBLE);
        }
    }

    private View makeSwitchRow(final String key, boolean enabled) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(LanguageLoaderSingleton.getStringFromLanguage(key));
        checkBox.setChecked(enabled);
        checkBox.setOnCheckedChangeListener(new SwitchListener(key));
        return checkBox;
    }

    private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final String key;

        SwitchListener(String key) {
            this.key = key;
        }

        @Override
        public void onCheckedChanged(final CompoundButton checkBox, boolean isChecked) {
            new SetNotificationTask(key, isChecked ? StokerCloudService.NOTIFICATIONS_ENABLED : StokerCloudService.NOTIFICATIONS_DISABLED) {
                @Override
                protected void onFailed() {
                    // show the setting as it still is in the cloud
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(!checkBox.isChecked());
                    checkBox.setOnCheckedChangeListener(SwitchListener.this);
                }
            }.execute();
        }
    }

    private View makeValueRow(final String key, String value) {
        final TextView row = new TextView(this);
        final String label = LanguageLoaderSingleton.getStringFromLanguage(key);
        row.setText(label + ": " + value);
        row.setPadding(0, 16, 0, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(NotificationsActivity.this);
                input.setText(StokerCloudService.currentNotificationsStatus.optJSONObject(key).optString("val"));
                new AlertDialog.Builder(NotificationsActivity.this)
                        .setTitle(label)
                        .setView(input)
                        .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_save"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String newValue = input.getText().toString();
                                new SetNotificationTask(key, newValue) {
                                    @Override
                                    protected void onSaved() {
                                        row.setText(label + ": " + newValue);
                                    }
                                }.execute();
                            }
                        })
                        .show();
            }
        });
        return row;
    }

    private class FetchNotificationsTask extends AsyncTask<Void, Void, AsyncTaskResult<JSONObject>> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
        }

        @Override
        protected AsyncTaskResult<JSONObject> doInBackground(Void... params) {
            try {
                cloudService.fetchNotificationsOnline();
                return new AsyncTaskResult<>(StokerCloudService.currentNotificationsStatus);
            } catch (Exception e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<JSONObject> result) {
            progressBar.setVisibility(View.GONE);
            if (result.getError() != null || result.getResult() == null) {
                Logs.getInstance().createLog("Could not fetch notifications -- " + result.getError());
                status.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_error"));
                status.setVisibility(View.VISIBLE);
            } else {
                showNotifications(result.getResult());
            }
        }
    }

    /**
     * Saves one notification setting in the cloud.
     */
    private class SetNotificationTask extends AsyncTask<Void, Void, Exception> {
        private final String key;
        private final String value;

        SetNotificationTask(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                cloudService.setNotifications(key, value);
                JSONObject notification = StokerCloudService.currentNotificationsStatus != null
                        ? StokerCloudService.currentNotificationsStatus.optJSONObject(key) : null;
                if (notification != null) {
                    notification.put("val", value);
                }
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            progressBar.setVisibility(View.GONE);
            if (error == null) {
                onSaved();
            } else {
                Logs.getInstance().createLog("Could not save notification " + key + " -- " + error);
                Toast.makeText(NotificationsActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error_saving_setting"), Toast.LENGTH_SHORT).show();
                onFailed();
            }
        }

        protected void onSaved() {
        }

        protected void onFailed() {
        }
    }
}

/*
 * Shows a dialog that lists the WiFi networks the controller reports and sends the chosen SSID and
 * password to the controller. It can also reset the controller's router setting. The constructor
 * runs init, which wires the list and buttons and starts populateList. populateList asks the
 * controller to scan, waits ten seconds, then reads the results into the list shared with the
 * adapter. The isRefreshing flag keeps refresh from starting a second fetch. show() must be called
 * before a list row is clicked, because the click handler dismisses the dialog that show() stores.
 */
package com.peldavia.pelletburner.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldavia.common.CustomPasswordEditText;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.model.entities.WifiNetworkAdaptorItem;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.WifiPasswordManager;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.ReadValueTask;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.networkingrework.util.SetupWifiInControllerTask;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.WifiListAdaptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog builder that configures itself in the constructor. Callers only need show(), and may call
 * setOnUpdatedSSIDListener and refresh.
 */
public class ControllerNetworkList extends AlertDialog.Builder {
    private ProgressBar progressBar;
    private ResetWifi rw;
    private Boolean showTabletLayout;
    /**
     * Stays null until show() runs. The row click handler dismisses it once the password prompt is
     * open.
     */
    private AlertDialog ad;
    private WifiListAdaptor adap;
    private ListView wifiListView;
    /**
     * The same list instance is handed to the adapter, so every clear or add must be followed by
     * adap.notifyDataSetChanged() to reach the screen.
     */
    private List<WifiNetworkAdaptorItem> wifiNetworkList;
    /**
     * The last clicked row. The password OK handler and setupWifiInController read it later, so a
     * later click changes what they send.
     */
    private WifiNetworkAdaptorItem selectedNetwork;
    private OnUpdatedSSIDListener onUpdatedSSIDListener;
    private Context context;

    /**
     * Stores passwords per SSID. populateList uses them to prefill items, and
     * setupWifiInController saves the password entered.
     */
    private WifiPasswordManager passwordManager;
    /**
     * Set to true when populateList starts and back to false at the end of the read callback.
     * refresh returns without action while it is true.
     */
    private boolean isRefreshing = false;

    public ControllerNetworkList(Context context, boolean showTabletLayout) {
        super(context);
        this.showTabletLayout = showTabletLayout;
        passwordManager = new WifiPasswordManager(context);

        this.context = context;

        init();
    }

    @Override
    public AlertDialog show() {
        ad = super.show();

        return ad;
    }

    public void init() {
        // With cancel disabled, back press and outside taps do not close the dialog; only its
        // buttons do.
        setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;

        if (showTabletLayout) {
            view = inflater.inflate(R.layout.wifi_list_view, null);

        } else {
            view = inflater.inflate(R.layout.wifi_list_view, null);

        }

        setIcon(R.drawable.network_wifi);
        setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_router_connect_title"));

        wifiListView = (ListView) view.findViewById(R.id.dialoglist);
        wifiNetworkList = new ArrayList<WifiNetworkAdaptorItem>();
        // The row layout depends on Utils.isTabletLayout(context), not on the showTabletLayout
        // field.
        adap = new WifiListAdaptor(this.context, wifiNetworkList, (Utils.isTabletLayout(this.context))?R.layout.tab_wifi_list_item:R.layout.wifi_list_item);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        wifiListView.setAdapter(adap);




        wifiListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    View view, int position, long id) {
                // A row position indexes wifiNetworkList directly, because the adapter is backed
                // by that list.
                selectedNetwork = wifiNetworkList.get(position);
                adap.setSelected(position);

                // Choosing an SSID that starts with "RTB-" runs ResetWifi instead of opening a
                // password prompt.
                if (selectedNetwork.getSSID().startsWith("RTB-")) {


                    rw = new ResetWifi();
                    rw.execute();

                } else {

                    // A row view the adapter left disabled only shows a low-signal toast, and the
                    // list dialog stays open.
                    if (!view.isEnabled()){
                        Toast.makeText(getContext(), LanguageLoaderSingleton
                                .getStringFromLanguage("lng_wifi_connect_signal_strength_too_low"),
                                Toast.LENGTH_SHORT).show();

                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        final CustomPasswordEditText input = new CustomPasswordEditText(context);
                        input.toggleShowPassword(true);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        // Prefills the field with the password stored for this SSID when the list
                        // was built.
                        input.setText(selectedNetwork.getPassword());
                        alert.setView(input);

                        input.setHint(LanguageLoaderSingleton
                                .getStringFromLanguage("lng_enter_ssid_passeword_here"));
                        alert.setTitle(LanguageLoaderSingleton
                                .getStringFromLanguage("lng_security"));
                        alert.setMessage(LanguageLoaderSingleton
                                .getStringFromLanguage("lng_password_ssid_edt"));

                        alert.setNegativeButton(LanguageLoaderSingleton
                                .getStringFromLanguage("lng_cancel"), null);

                        alert.setPositiveButton(LanguageLoaderSingleton
                                .getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The password and the SSID must each be at most 29 characters. A
                                // 30-character password goes to the else branch, and both listener
                                // callbacks fire when both values are too long.
                                if ((input.getText().toString().length() <= 29 && selectedNetwork
                                        .getSSID().length() <= 29)) {
                                    String value = input.getText().toString();


                                    setupWifiInController(value);
                                    removeKeyborad(input);


                                } else {


                                    if (input.getText().toString().length() > 29) {
                                        onUpdatedSSIDListener
                                                .onPasswordTooLong();
                                    }

                                    if (selectedNetwork.getSSID().length() > 29) {
                                        onUpdatedSSIDListener.onSsidTooLong();
                                    }

                                }

                            }
                        });

                        // Keeps the shown prompt so that pressing Enter in the field can click its
                        // OK button.
                        final AlertDialog al = alert.show();
                        input.setOnKeyListener(new View.OnKeyListener() {

                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {

                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    al.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                    // Returns false so the key event is not consumed after the OK
                                    // click runs.
                                    return false;
                                }

                                return false;
                            }
                        });

                        // Closes the list dialog as soon as the prompt is shown. The prompt is a
                        // separate dialog, so it stays open.
                        ad.dismiss();

                    }



                }

            }

        });

        setNegativeButton(
                LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Hides the spinner. The dialog itself closes through the default
                        // AlertDialog button behaviour.
                        progressBar.setVisibility(View.GONE);

                    }
                });

        setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_wifi"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rw = new ResetWifi();
                rw.execute();

            }
        });

        // AlertDialog.Builder keeps only the last neutral button set. This "scan again" button
        // with no listener remains only when the phone's current SSID starts with "RTB-".
        setNeutralButton(
                LanguageLoaderSingleton.getStringFromLanguage("lng_scan_again"),
                null);

        if (!Utils.getCurrentSSID(context).startsWith("RTB-")) {
            setNeutralButton(
                    LanguageLoaderSingleton
                            .getStringFromLanguage("lng_connect_direct_to_ap"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Revert to access point
                            resvertToAccessPoint();
                        }
                    });
        }


        setView(view);

        // The fetch starts from the constructor, so the scan is already running before the dialog
        // is shown.
        populateList();

    }

    /**
     * Writes "1" to "wifi.networklist" to ask the controller to scan. After the write finishes, it
     * waits 10000 ms and then reads the same key, which gives a map from SSID to signal strength
     * as text.
     */
    private void populateList() {
        progressBar.setVisibility(View.VISIBLE);
        isRefreshing = true;
        ControllerSetRequest setRequest = new ControllerSetRequest("wifi.networklist", "1");
        new SetValueTask(new SetValueTask.SetControllerValueListener() {
            @Override
            public void onFinished(ArrayList<ControllerSetResult> results) {
                // The Handler is bound to the looper of the thread that delivers onFinished. The
                // 10 second delay gives the controller time to finish scanning before the read.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReadValueTask rvt = new ReadValueTask(new ReadValueTask.ReadControllerValueListener() {
                            @Override
                            public void onFinished(AsyncTaskResult<Map<String, String>> results) {
                                if (results.getError() == null) {
                                    // The list is cleared only on a successful read, so a failed
                                    // read leaves the previous rows in place.
                                    wifiNetworkList.clear();
                                    for (Map.Entry<String, String> entry : results.getResult().entrySet()) {
                                        String SSID = entry.getKey();
                                        // Each value must be a decimal integer, for example "-67"
                                        // becomes -67, which is passed to the item as its signal
                                        // strength.
                                        int signalStrength = Integer.parseInt(entry.getValue());
                                        // SSIDs starting with "RTB-" are left out of the list.
                                        if (!SSID.startsWith("RTB-")) {
                                            wifiNetworkList.add(new WifiNetworkAdaptorItem(
                                                    SSID,
                                                    passwordManager.getPassword(SSID),
                                                    signalStrength));
                                            adap.notifyDataSetChanged();
                                        }
                                    }
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    results.getError().printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                }
                                // Cleared on both branches so a later refresh() can start a new
                                // fetch.
                                isRefreshing = false;
                            }
                        });
                        rvt.execute(new String[]{"wifi.networklist"});
                    }
                }, 10000);
            }
        }).execute(setRequest);
    }

    /**
     * Stores the password on the selected item and starts SetupWifiInControllerTask with that SSID
     * and password. Failure shows an alert with the text from mapCodeToMessage; success shows a
     * toast.
     */
    private void setupWifiInController(String password) {
        selectedNetwork.setPassword(password);

        SetupWifiInControllerTask setupWifiInController
                = new SetupWifiInControllerTask(selectedNetwork.getSSID(),
                selectedNetwork.getPassword(),
                getContext(),
                new SetupWifiInControllerTask.OnControllerWifiSetTaskListener() {
                    @Override
                    public void onControllerWifiSetFail(int statusCode) {
                        String message = SetupWifiInControllerTask.mapCodeToMessage(statusCode);
                        AlertDialog.Builder builder
                                = new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_warning_white_24dp)
                                .setMessage(message)
                                .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
                        builder.show();
                    }

                    @Override
                    public void onControllerWifiSetSuccess() {
                        Toast.makeText(context,
                                LanguageLoaderSingleton.getStringFromLanguage("lng_connecting_wifi_success"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        setupWifiInController.execute();
        // Runs right after execute(), before the task reports back, so the password is saved
        // whatever the outcome.
        passwordManager.savePassword(selectedNetwork.getSSID(), password);
    }


    /**
     * Does nothing while a fetch is in progress. Otherwise it empties the list on screen right
     * away, then starts a new scan-and-read cycle.
     */
    public void refresh() {
        if (!isRefreshing) {
            wifiNetworkList.clear();
            adap.notifyDataSetChanged();
            populateList();
        }
    }

    public void resvertToAccessPoint() {

    }

    private void removeKeyborad(View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the given view, here the password
        // field.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    public void setOnUpdatedSSIDListener(OnUpdatedSSIDListener onUpdatedSSIDListener) {
        this.onUpdatedSSIDListener = onUpdatedSSIDListener;
    }

    /**
     * onSsidTooLong and onPasswordTooLong come from the 29-character check. onUpdated receives an
     * empty string after a successful ResetWifi.
     */
    public interface OnUpdatedSSIDListener {

        void onSsidTooLong();
        void onPasswordTooLong();

        void onUpdated(String ssid);

    }

    /**
     * Sends the router reset off the UI thread. success is written in doInBackground and read in
     * onPostExecute; AsyncTask runs those in that order, so the value is ready when read.
     */
    public class ResetWifi extends AsyncTask<Void, Void, Void> {
        boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // success holds the result of requestSet. A ParseException or IOException is
                // logged and counts as failure.
                success = ControllerConnection.getInstance().requestSet("wifi.router", "NBE-,");

            } catch (ParseException e) {
                success = false;
                Logs.getInstance().createLog(e.toString());
            } catch (IOException e) {
                success = false;
                Logs.getInstance().createLog(e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On success it notifies the listener if one is set and shows a toast. If the phone's
            // current SSID does not start with "RTB-", it calls resvertToAccessPoint after 5000
            // ms.
            if (success) {
                if (onUpdatedSSIDListener != null)
                    onUpdatedSSIDListener.onUpdated("");

                Toast.makeText(
                        context,
                        LanguageLoaderSingleton
                                .getStringFromLanguage("lng_reset_wifi_success"),
                        Toast.LENGTH_SHORT).show();

                // Revert to access point if not already connected to it
                if (!Utils.getCurrentSSID(context).startsWith("RTB-")) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            resvertToAccessPoint();
                        }
                    }, 5000);
                }

            } else {
                Toast.makeText(
                        context,
                        LanguageLoaderSingleton
                                .getStringFromLanguage("lng_reset_wifi_fail"),
                        Toast.LENGTH_SHORT).show();
            }

        }

    }
}

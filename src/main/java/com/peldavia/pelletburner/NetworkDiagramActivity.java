/*
 * Shows a diagram of the device's network connection state and opens related screens when parts of
 * it are touched. The state comes from NetworkDiagramController: UpdateNetworkStateTask fetches it
 * once in the background at creation and again after a ControllerFoundEvent, and between onResume
 * and onPause the controller pushes changes through onStateChanged. Touching the cloud opens the
 * controller's web page, and touching the router opens the system Wi-Fi settings.
 */
package com.peldavia.pelletburner;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.common.events.ControllerFoundEvent;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.NetworkConnectionState;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.controllers.NetworkDiagramController;
import com.peldavia.pelletburner.views.NetworkDiagramView;

import org.greenrobot.eventbus.Subscribe;

public class NetworkDiagramActivity extends BaseActivity implements NetworkDiagramView.OnNetworkDiagramTouched, NetworkDiagramController.NetworkStateChangedListener {

    private NetworkDiagramView networkDiagramView;
    private ProgressBar progressBar;
    private NetworkDiagramController controller;
    private ConnectivityManager connManager;
    private NetworkInfo mWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tablet network diagram layout is set directly; getInflatedView also returns this
        // same layout in both branches.
        setContentView(R.layout.tablet_activity_network_diagram);

        TextView txtheadertop = (TextView)findViewById(R.id.txtHeaderTop);
        TextView txtback = (TextView)findViewById(R.id.txtBack);
        txtback.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtheadertop.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_network_diagram_title"));
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        networkDiagramView = (NetworkDiagramView) findViewById(R.id.network_diagram);
        progressBar = (ProgressBar) findViewById(R.id.network_diagram_progress);

        controller = new NetworkDiagramController(this);
        // The activity receives state updates from the controller through onStateChanged.
        controller.setStateChangedListener(this);

        // First state fetch, run before listening starts in onResume; the progress bar stays
        // visible until it finishes.
        new UpdateNetworkStateTask().execute();

        networkDiagramView.setOnNetworkDiagramTouched(this);

        findViewById(R.id.llBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected View getInflatedView() {
        if (showTabletLayout()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.tablet_activity_network_diagram, null, false);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.tablet_activity_network_diagram, null, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are only received while the activity is in the foreground; onPause stops them.
        controller.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.stopUpdating();
    }

    @Override
    public void onCloudTouched(String link) {
        String address = link;
        // For a link L and serial S the URI is L + "v3/#/" + S + "/main-page", so L must already
        // end with a slash.
        String target = address + "v3/#/" + ControllerConnection.getInstance().getControllerSerial()+ "/main-page" ;

        Intent register = new Intent(Intent.ACTION_VIEW);
        register.setData(Uri.parse(target));
        // The intent is started only if some app can handle it; otherwise the touch does nothing.
        if (register.resolveActivity(getPackageManager()) != null) {
            startActivity(register);
        }
    }

    @Override
    public void onRouterTouched() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void onStateChanged(NetworkConnectionState state) {
        networkDiagramView.setNetworkConnectionState(state);
    }

    @Subscribe
    public void onControllerIpChanged(ControllerFoundEvent e) {
        // The shared connection is pointed at the newly found controller before the refresh, so
        // getState queries it.
        ControllerConnection.getInstance().setController(e.getContoller());
        new UpdateNetworkStateTask().execute();
    }

    private class UpdateNetworkStateTask extends AsyncTask<Void, Void, NetworkConnectionState> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkConnectionState doInBackground(Void... params) {

            // getState runs off the main thread; its result is applied to the view in
            // onPostExecute.
            return controller.getState();
        }

        @Override
        protected void onPostExecute(NetworkConnectionState networkConnectionState) {
            super.onPostExecute(networkConnectionState);

            // The progress bar is hidden before the new state is drawn.
            progressBar.setVisibility(View.GONE);
            networkDiagramView.setNetworkConnectionState(networkConnectionState);
        }
    }
}

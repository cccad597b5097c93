/*
 * Runs a developer screen that shows the connected controller's serial and times a discovery
 * request for a chosen serial. onCreate resolves the option from DevOptionsContent.ITEM_MAP and
 * titles the toolbar, and onCreateView fills in the widgets only when the option was found. The
 * ping button chooses a serial and starts PingStokerCloudTask. That task runs requestDiscovery on
 * a background thread and returns the elapsed milliseconds, or -1 on a parse or IO error. Its
 * onPostExecute hides the progress bar and prints the time or a failure message.
 */
package com.peldavia.pelletburner.dev;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.R;

import java.io.IOException;

public class DevInfoFragment extends Fragment {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The option this fragment is presenting.
     */
    private DevOptionsContent.DevOption mItem;

    /**
     * These views are assigned only when mItem is non-null, and the click listener and the task
     * both rely on them.
     */
    private LinearLayout mainView;
    private EditText etKnownSerial;
    private Button bPingStokerCloud;
    private TextView tPingTime;
    private ProgressBar progressBar;

    /**
     * This is the last fallback serial, used when the input field is empty and the connection
     * reports an empty serial.
     */
    private final int DEFAULT_SERIAL = 32097;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument or unknown id leaves mItem null, so no widgets or listener get set
        // up.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                appBarLayout.setTitle(mItem.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devoperation_info, container, false);

        if (mItem != null) {

            // The serial is read once, when the view is created, and is not refreshed afterwards.
            String controllerSerial = ControllerConnection.getInstance().getControllerSerial();

            ((TextView) rootView.findViewById(R.id.dev_info_controller_serial)).setText(controllerSerial);

            mainView = (LinearLayout) rootView.findViewById(R.id.devoperation_detail);

            bPingStokerCloud = (Button) rootView.findViewById(R.id.dev_ping_stoker);
            etKnownSerial = (EditText) rootView.findViewById(R.id.input_serial);
            tPingTime = (TextView) rootView.findViewById(R.id.dev_ping_time);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

            bPingStokerCloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String knownSerial = etKnownSerial.getText().toString();
                    // The controller IP is only carried along to the task for its failure message;
                    // the request itself is keyed by the serial.
                    String appRelay = ControllerConnection.getInstance().getController().getIp();

                    // The serial is chosen in this order: typed text, then the connection's
                    // serial, then DEFAULT_SERIAL. With an empty field and an empty connection
                    // serial, "32097" is sent.
                    if (knownSerial.equals("")) {
                        if (!ControllerConnection.getInstance().getControllerSerial().equals("")) {
                            knownSerial = ControllerConnection.getInstance().getControllerSerial();
                        } else {
                            knownSerial = String.valueOf(DEFAULT_SERIAL);
                        }
                        Snackbar.make(mainView, "Pinging Default (" + knownSerial + ")", Snackbar.LENGTH_LONG).show();
                        // Both branches start the task with the same argument order, and only the
                        // Snackbar text differs.
                        new PingStokerCloudTask().execute(appRelay, knownSerial);
                    } else {
                        Snackbar.make(mainView, "Pinging " + knownSerial, Snackbar.LENGTH_LONG).show();
                        new PingStokerCloudTask().execute(appRelay, knownSerial);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * The task takes two strings, the address and then the serial, and returns the elapsed time as
     * a Long.
     */
    private class PingStokerCloudTask extends AsyncTask<String, Void, Long> {

        String controllerAddress;
        String serial;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Long doInBackground(String... voids) {

            // The index order has to match the execute calls above: address first, serial second.
            controllerAddress = voids[0];
            serial = voids[1];

            try {
                // Only the requestDiscovery call is timed, using wall-clock milliseconds, so a
                // begin of 1000 and an end of 1042 returns 42.
                long executionBegin = System.currentTimeMillis();
                ControllerConnection.getInstance().requestDiscovery(serial);
                long executionEnd = System.currentTimeMillis();

                return executionEnd - executionBegin;
            } catch (ParseException e) {
                e.printStackTrace();
                // -1 signals failure to onPostExecute, which checks for exactly this value.
                return -1l;
            } catch (IOException e) {
                e.printStackTrace();
                return -1l;
            }
        }

        @Override
        protected void onPostExecute(Long integer) {
            super.onPostExecute(integer);

            // The progress bar is hidden on both outcomes, before the result is shown.
            progressBar.setVisibility(View.GONE);

            if (integer == -1) {
                tPingTime.setText("Could not connect to " + controllerAddress + " (Possible packet loss)");
            } else {
                // A result of 42 is shown as "42ms".
                tPingTime.setText(integer + "ms");
            }
        }
    }
}

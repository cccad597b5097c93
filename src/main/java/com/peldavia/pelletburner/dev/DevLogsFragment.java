package com.peldavia.pelletburner.dev;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.peldavia.pelletburner.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

/**
 * Shows the app's log (logcat, newest lines last), with refresh and clear.
 */
public class DevLogsFragment extends Fragment {

    public static final String ARG_ITEM_ID = "item_id";

    private static final int MAX_LINES = 500;

    private DevOptionsContent.DevOption mItem;

    private TextView logText;
    private ProgressBar progressBar;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevLogsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
            if (appBarLayout != null && mItem != null) {
                appBarLayout.setTitle(mItem.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devoperation_logs, container, false);

        logText = (TextView) rootView.findViewById(R.id.dev_logs_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        Button refresh = (Button) rootView.findViewById(R.id.dev_logs_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadLogTask(false).execute();
            }
        });
        Button clear = (Button) rootView.findViewById(R.id.dev_logs_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadLogTask(true).execute();
            }
        });

        new LoadLogTask(false).execute();
        return rootView;
    }

    private class LoadLogTask extends AsyncTask<Void, Void, String> {
        private final boolean clearFirst;

        LoadLogTask(boolean clearFirst) {
            this.clearFirst = clearFirst;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (clearFirst) {
                    Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
                }
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                ArrayDeque<String> lines = new ArrayDeque<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (lines.size() == MAX_LINES) {
                        lines.removeFirst();
                    }
                    lines.addLast(line);
                }
                reader.close();

                StringBuilder sb = new StringBuilder();
                for (String l : lines) {
                    sb.append(l).append('\n');
                }
                return sb.toString();
            } catch (IOException | InterruptedException e) {
                return "Could not read the log: " + e;
            }
        }

        @Override
        protected void onPostExecute(String log) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            logText.setText(log);
        }
    }
}

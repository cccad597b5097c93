package com.peldavia.pelletburner.dev;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.BackdoorPackage;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.RootUtil;
import com.peldavia.pelletburner.utils.PackageInstaller;

import java.util.ArrayList;

/**
 * Lists the extra packages offered on the vendor server; a tap downloads a package and installs it silently.
 */
public class DevPackageFragment extends Fragment {

    public static final String ARG_ITEM_ID = "item_id";

    private DevOptionsContent.DevOption mItem;

    private final PackageInstaller installer = new PackageInstaller(new String[0]);
    private final ArrayList<BackdoorPackage> packages = new ArrayList<>();
    private PackageAdapter adapter;

    private ListView list;
    private ProgressBar progressBar;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevPackageFragment() {
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            onDownloadComplete(context, id);
        }
    };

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
        View rootView = inflater.inflate(R.layout.devoperation_packages, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        list = (ListView) rootView.findViewById(R.id.dev_package_list);

        adapter = new PackageAdapter(getActivity(), R.layout.devoperation_package_list_item, packages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BackdoorPackage backdoorPackage = adapter.getItem(position);
                int status = backdoorPackage.getStatus();
                if (status == BackdoorPackage.STATUS_NOT_INSTALLED || status == BackdoorPackage.STATUS_ERROR) {
                    installer.startInstall(getActivity(), backdoorPackage);
                    adapter.updateStatus(position, BackdoorPackage.STATUS_DOWNLOADING);
                }
            }
        });

        new FetchPackagesTask().execute();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the broadcast comes from the download provider, another app
            getActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    /**
     * Finds the package of a finished download (PackageInstaller describes it as "Downloading " + file name)
     * and installs it.
     */
    private void onDownloadComplete(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            for (int i = 0; i < packages.size(); i++) {
                final int position = i;
                BackdoorPackage backdoorPackage = packages.get(i);
                if (!("Downloading " + backdoorPackage.getFileName()).equals(description)) {
                    continue;
                }
                if (status != DownloadManager.STATUS_SUCCESSFUL || localUri == null) {
                    adapter.updateStatus(position, BackdoorPackage.STATUS_ERROR);
                    return;
                }
                adapter.updateStatus(position, BackdoorPackage.STATUS_INSTALLING);
                new RootUtil.InstallApkTask() {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        adapter.updateStatus(position, success ? BackdoorPackage.STATUS_INSTALLED : BackdoorPackage.STATUS_ERROR);
                    }
                }.execute(Uri.parse(localUri).getPath());
                return;
            }
        } finally {
            cursor.close();
        }
    }

    private class FetchPackagesTask extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<BackdoorPackage>>> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected AsyncTaskResult<ArrayList<BackdoorPackage>> doInBackground(Void... params) {
            try {
                ArrayList<BackdoorPackage> fetched = installer.fetchPackageList();
                PackageManager pm = getActivity().getPackageManager();
                for (BackdoorPackage p : fetched) {
                    p.setStatus(isInstalled(pm, p.getPackageName()) ? BackdoorPackage.STATUS_INSTALLED : BackdoorPackage.STATUS_NOT_INSTALLED);
                }
                return new AsyncTaskResult<>(fetched);
            } catch (Exception e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<BackdoorPackage>> result) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (result.getError() != null || result.getResult() == null) {
                Logs.getInstance().createLog("Could not fetch the package list -- " + result.getError());
                Snackbar.make(list, "Could not fetch the package list", Snackbar.LENGTH_LONG).show();
                return;
            }
            packages.clear();
            packages.addAll(result.getResult());
            adapter.notifyDataSetChanged();
        }
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

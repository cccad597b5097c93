/*
 * Lists controller software versions and lets the user pick one to install. onCreate labels the
 * screen from the language loader and starts getVersionList, which fetches the list from the
 * ControllerConnection singleton off the UI thread and binds it to a VersionListAdaptor. Tapping a
 * row calls downloadVersion, which asks for confirmation while the connection is CONNECTED and
 * otherwise closes the screen. Confirming runs a VersionDownloader, whose progress dialog and
 * final toast depend on its status field. onStop cancels any downloader that was started.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.core.VersionUDPHelper;
import com.peldavia.pelletburner.adaptors.VersionListAdaptor;
import com.peldavia.pelletburner.utils.VersionFetcher;

import java.util.List;

public class DownloadActivity extends ParentLockBase implements VersionFetcher.VersionListener
{
    LinearLayout main_container;
    TextView txtBack;
    TextView txtHelp;
    VersionUDPHelper helper;
    ListView versionList;
    TextView title;
    TextView layoutTitle;
    TextView version;
    TextView date;
    TextView download;
    VersionDownloader downloader;
    VersionListAdaptor adaptor;

    /**
     * Status codes compared against VersionDownloader.status; only IDLE and FINISHED count as
     * success.
     */
    private final int IDLE = 0;
    private final int IN_PROGRESS = 1;
    private final int FINISHED = 2;
    private final int ERROR_TIMEOUT = 3;
    private final int ERROR_CHECKSUM = 4;
    private final int NO_ACTION_DONE = 5;
    private final int ERROR_ON_INSTALL = 6;
    private final int INSTALL_MAX_TIME = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        txtBack = (TextView) v.findViewById(R.id.txtBack);
        txtHelp = (TextView) v.findViewById(R.id.txtHelp);

        helper = new VersionUDPHelper();
        versionList = (ListView) v.findViewById(R.id.version_list);
        title = (TextView) v.findViewById(R.id.txtHeaderTop);
        layoutTitle = (TextView) v.findViewById(R.id.txtTItle);
        version = (TextView) v.findViewById(R.id.version);
        date = (TextView) v.findViewById(R.id.date);
        download = (TextView) v.findViewById(R.id.download);

        // Labels come from language keys, so the screen follows the loaded language.
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtHelp.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_help"));
        date.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_date"));
        download.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_download"));
        layoutTitle.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_available_versions"));
        title.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_download"));

        // Started after the views are bound, because onPostExecute writes into versionList.
        new getVersionList().execute();
    }

    @Override
    protected View getInflatedView()
    {
        // Picks the tablet or phone layout; it is inflated without a parent.
        if(showTabletLayout())
        {
            return ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_activity_download, null, false);
        }
        else
        {
            return ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_download, null, false);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // downloader stays null until the first confirmed install; cancel(true) may interrupt its
        // background thread when the screen stops.
        if (downloader != null)
        {
            downloader.cancel(true);
        }
    }

    public class getVersionList extends AsyncTask<Void, Void, List<ControllerVersion>>
    {
        public ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The indeterminate progress dialog stays up until onPostExecute dismisses it, which
            // happens on both the success and the failure branch.
            pDialog = ProgressDialog.show(DownloadActivity.this, "", LanguageLoaderSingleton.getStringFromLanguage("lng_getting_download_list"), true);
        }

        @Override
        protected List<ControllerVersion> doInBackground(Void... params)
        {
            try
            {
                return ControllerConnection.getInstance().requestVersionList();
            }
            catch (Exception e)
            {
                // Any failure becomes null, which onPostExecute reports as not connected.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<ControllerVersion> versions)
        {
            // Only null takes the toast branch; an empty list still gets an adapter and simply
            // shows no rows.
            if (versions != null)
            {
                if(showTabletLayout())
                {
                    adaptor = new VersionListAdaptor(DownloadActivity.this, R.layout.tablet_controller_version_layout, versions);
                }
                else
                {
                    adaptor = new VersionListAdaptor(DownloadActivity.this, R.layout.controller_version_layout, versions);
                }
                
                versionList.setAdapter(adaptor);

                versionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        // The adapter is built from the same list, so the row position indexes
                        // versions directly.
                        downloadVersion(versions.get(position));
                    }
                });
                versionList.invalidate();
            }
            else
            {
                Toast.makeText(DownloadActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            }

            pDialog.dismiss();
        }
    }

    /**
     * Takes one ControllerVersion and reports Integer progress as a percentage; the outcome is
     * read from the status field, not from the returned result.
     */
    public class VersionDownloader extends AsyncTask<ControllerVersion, Integer, Integer>
    {
        ProgressDialog bar;
        ControllerVersion version;
        boolean error = false;
        Integer status;

        @Override
        protected Integer doInBackground(ControllerVersion... params)
        {
            // status becomes NO_ACTION_DONE (5) and the task returns null, so onPostExecute takes
            // the error-toast branch.
            status = NO_ACTION_DONE;
            version = params[0];

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            bar = new ProgressDialog(DownloadActivity.this);
            bar.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_downloading_version", true));
            bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the user cannot dismiss it while the task runs; a maximum of 100
            // makes progress values percentages.
            bar.setCancelable(false);
            bar.setMax(100);
            bar.setProgress(0);
            bar.show();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            bar.dismiss();

            // The exit status is logged with a timestamp before the user is told the result.
            Logs.getInstance().createLog("DownloadActivity -- VersionDownloader -- on exit status was " + status, TimeUtils.getNow());

            // status is an Integer that is unboxed here; for example 2 (FINISHED) shows the
            // success toast, and 3 or 5 show the error toast.
            if (status == IDLE || status == FINISHED)
            {
                Toast.makeText(DownloadActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_on_download_succes"), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(DownloadActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error_on_download"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            // At exactly 100 the bar turns indeterminate and the message switches to installing;
            // lower values only move the bar.
            if (values[0] == 100)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bar.setIndeterminate(true);
                        bar.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_installing_version", true));
                    }
                });
            }

            bar.setProgress(values[0]);
        }
    }

    public void downloadVersion(final ControllerVersion version)
    {
        // The confirmation is offered only while the controller connection is CONNECTED; otherwise
        // the activity just closes.
        if (ControllerConnection.getInstance().getState() == State.CONNECTED)
        {
            AlertDialog.Builder diag = new AlertDialog.Builder(this);
            String promptstring = LanguageLoaderSingleton.getStringFromLanguage("lng_downloading_version_prompt", true);
            // The prompt ends with the version and a question mark, so version "X" gives "<prompt>
            // X?".
            promptstring += " " + version.getVersion() + "?";
            diag.setMessage(promptstring);
            diag.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_install"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // A fresh task is created on each confirmation because an AsyncTask can run
                    // only once, and it is kept in the field so onStop can cancel it.
                    downloader = new VersionDownloader();
                    downloader.execute(version);
                }
            });
            diag.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            diag.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * VersionListener callback that writes the label as "<version> (<current version> - <full
     * controller version string>)", using ControllerVersionManager.
     */
    @Override
    public void newVersion()
    {
        ControllerVersionManager man = new ControllerVersionManager(DownloadActivity.this);
        version.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_version") + " (" + LanguageLoaderSingleton.getStringFromLanguage("lng_current_version") + " - " + man.getFullControllerVersionString() + ")");
    }

    public void showHelpBox(View v)
    {
        // Animates the tapped view, then shows a short toast.
        animateView(v);
        Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
    }

    public void goBack(View v)
    {
        // Animates the tapped view, then closes the activity.
        animateView(v);
        finish();
    }
}

package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.peldavia.common.events.ApkDownloadStateUpdatedEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.drawerItem;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.DataFetching.ApkRunnable;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.adaptors.DrawerListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private boolean isInstallingUpdate = false;

    private void showUpdateAppProgress() {
        isInstallingUpdate = true;

        String waitText = LanguageLoaderSingleton.getStringFromLanguage("lng_installing_update");
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(waitText + " " + updateFileVersion);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }


    @Subscribe
    public void onApkDownloadStateChanged(ApkDownloadStateUpdatedEvent event) {
        event.getState();
    }

    private void startApkDownloader() {

        boolean baseThreadExists = false;
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
        for (int index = 0; index < threadArray.length; index++) {
            if (threadArray[index].getName().equals("BaseActivityThread")) {
                baseThreadExists = true;
                break;
            }
        }

        if ((handlerThread == null && apkDownloaderHandler == null && apkRunnable == null) && !baseThreadExists) {
            Log.d(TAG, "Start Apk Downloader");
            handlerThread = new HandlerThread("BaseActivityThread");
            handlerThread.start();
            apkDownloaderHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 202:
                            if (msg.getData().containsKey("path")) {
                                String path = msg.getData().getString("path");
                                if (path != null) {
                                    updateFileVersion = path.split("-")[2].split("\\.")[0];
                                    updateFile = new File(path);
                                    showUpdateDialog();
                                }
                            }
                            break;
                    }
                }
            };
            apkRunnable = new ApkRunnable(apkDownloaderHandler);
            apkDownloaderHandler.post(apkRunnable);
        }
    }

    private void showUpdateDialog() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isTablet) {
                    mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_download_ready"),
                            R.drawable.btndownload, img_update));
                    drawerAdapter.notifyDataSetChanged();
                } else {
                    if (updateAvailableView != null) {
                        updateAvailableView.setVisibility(View.GONE);
                        updateAvailableView.setVisibility(View.VISIBLE);
                        updateAvailableView.invalidate();
                    }
                    if (rootView != null){
                        rootView.invalidate();
                    }
                }
                long currentTime = new Date().getTime();
                long updateDismissedTime = SecurePreferences.getLongPreference(MainActivity.this, "apk_install_dialog_dismissed_time");
                if (currentTime > updateDismissedTime || updateDismissedTime == 0) {
                    showUpdateAppDialog();
                }
            }
        });
    }

    private Handler apkDownloaderHandler;
    private HandlerThread handlerThread;
    private ApkRunnable apkRunnable;
    private DrawerListAdapter drawerAdapter;
    RelativeLayout screen;
    RelativeLayout updateAvailableView;
    ArrayList<drawerItem> mDrawerItems;
    ImageView img_update;
    File updateFile;
    String updateFileVersion;
    private RelativeLayout rootView;

    public class getAlarmStatus extends AsyncTask<String, String, String> {
        AlertDialog diag;
        boolean notConnected = false;
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(MainActivity.this);
            diag.setCancelable(false);
            diag.show();

        }

        @Override
        protected String doInBackground(String... voids) {

            String status = null;
            try {
                Map<String, String> resp = ControllerConnection.getInstance().requestOperation("off_on_alarm");
                status = resp.get("off_on_alarm");
                Logs.getInstance().createLog("On/off status was " + status);
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
                notConnected = true;
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
                notConnected = true;
            }
            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                if (diag != null && diag.isShowing()) {
                    diag.dismiss();
                }
            } catch (IllegalArgumentException ignored) {

            } catch (Exception ignored) {

            } finally {
                diag = null;
            }
            if (notConnected) {
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            }
            else if (s.equals("0")) {
                makeDiag("lng_start_controller", "misc.start");
            }
            else if (s.equals("1")) {
                makeDiag("lng_stop_controller", "misc.stop");
            }
            else if (s.equals("2")){
                makeDiag("lng_reset_alarm", "misc.reset_alarm");
            }
            else if (s.equals("3")) {
                //Notify the user that there is an unrecoverable error.

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_unrecoverable_error_warning"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
        }

        private void makeDiag(String title, final String udp) {
            AlertDialog.Builder diag = new AlertDialog.Builder(MainActivity.this);
            diag.setTitle(LanguageLoaderSingleton.getStringFromLanguage(title));
            diag.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new setAlarmStatus().execute(udp);
                }
            });
            diag.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            diag.show();
        }
    }

    public class setAlarmStatus extends AsyncTask<String, String, Integer> {
        ProgressDialog diag;
        boolean success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            diag = new ProgressDialog(MainActivity.this);
            diag.setCancelable(false);
            diag.show();

        }

        @Override
        protected Integer doInBackground(String... str) {
            try {
                success = ControllerConnection.getInstance().requestSet(str[0], "1");
                Log.e("operation", String.valueOf(ControllerConnection.getInstance().requestOperation("*")));
            } catch (ParseException e) {
                Logs.getInstance().createLog(e.toString());
            } catch (IOException e) {
                Logs.getInstance().createLog(e.toString());
            }
            if (str[0].equals("misc.reset_alarm")) {
                Logs.getInstance().createLog("Alarm was reset");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer resp) {
            diag.dismiss();
            if (!success) {
                Log.e(TAG, "Setting disconnected from setAlarmStatus");
                ControllerConnection.getInstance().setState(State.DISCONNECTED);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"))
                        .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null)
                        .show();
            }
            else {
                handleState();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ControllerAlarm.setAlarm(false);
                        ControllerAlarm.setAlarmJustReset(true);
                    }
                }, 1000);
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();
                screen.setBackground(getResources().getDrawable(R.drawable.main_panel_warning_transition));

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            diag.dismiss();
        }
    }

    private class ResetWarning extends AsyncTask<String, Void, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... params) {
            try {
                boolean success = ControllerConnection.getInstance().requestSet(params[0], "1");
                return new AsyncTaskResult<Boolean>(success);
            } catch (ParseException e) {
                return new AsyncTaskResult<Boolean>(e);
            } catch (IOException e) {
                return new AsyncTaskResult<Boolean>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.getError() != null) {
                result.getError().printStackTrace();
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_failed"), Toast.LENGTH_SHORT).show();
            } else {
                clearWarning();
                Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();

            }

        }
    }

    private class SetBaseBoilerTypeTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            if (Utils.getCurrentSSID(MainActivity.this).equals("NBE-AUTOTEST-9350")) {
                try {
                    if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                        String result = (String) ControllerConnection.getInstance().requestRead("oxygen.regulation").get("regulation");
                        if (result.equals("0")) {
                            return 1;
                        } else if (result.equals("1")) {
                            return 0;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer regulation) {
            super.onPostExecute(regulation);
            switch (regulation) {
                case 0:
                    SecurePreferences.savePreferences(MainActivity.this, "boilertype", "rtb");
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
                case 1:
                    SecurePreferences.savePreferences(MainActivity.this, "boilertype", "blackstar");
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
                default:
                    SecurePreferences.savePreferences(MainActivity.this, "factory_base_type_set", true);
                    break;
            }

        }
    }
}

package com.peldavia.pelletburner;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.peldavia.common.events.SetLoggedInEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.task.FunctionZeroTask;
import com.peldavia.networkingrework.task.KeyExchangeTask;
import com.peldavia.pelletburner.DataFetching.ApkRunnable;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.format.DateTimeFormat;

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener,
        LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {
    private final static String TAG = MainActivity.class.getSimpleName();

    ProgressDialog LastUsedControllerDialog;
    private Handler apkDownloaderHandler;
    private ApkRunnable apkRunnable;
    private boolean isInstallingUpdate = false; // Whether an apk update is being installed
    private KeyExchangeTask keyExchangeTask;
    TextView clock;
    ProgressDialog diag;
    ImageView img_login;
    RelativeLayout loginView;
    Handler networkHandler;
    Runnable networkRunnable;
    boolean showLayoutPopUp;
    RelativeLayout updateAvailableView;
    BroadcastReceiver wifiReciever;

    private void exchangeKeys() {
        ControllerConnection.getInstance().setReadOnly(true);
        if (ControllerConnection.getInstance().getController() == null
                || ControllerConnection.getInstance().getController().getPassword().equals("")
                || ControllerConnection.getInstance().getState() != State.CONNECTED) {
            setNotLoggedIn();
            return;
        }

        if (keyExchangeTask == null || keyExchangeTask.getStatus() == AsyncTask.Status.FINISHED) {
            keyExchangeTask = new KeyExchangeTask(new KeyExchangeTask.KeyExchangeListener() {

                @Override
                public void onSuccess() {
                    Log.e(TAG, "KEY EXCHANGE SUCCESSFUL");
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setLoggedIn();
                }

                @Override
                public void onFail(int reason) {
                    switch (reason) {
                        case 2:
                            Log.e(TAG, "KEY EXCHANGE FAILED - Failed Connection");
                            keyExchangeTask = null;
                            // TODO: Add a counter to this cycle so that there is a limit as to how many times we attempt to connect
                            exchangeKeys();
                            break;
                        case 1:
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_Invalid_Password"), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "KEY EXCHANGE FAILED - Bad Password");
                            break;
                    }
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setNotLoggedIn();
                }

                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "KEY EXCHANGE FAILED - Connection Failure");
                    ControllerConnection.getInstance().getControllerDataRunner().start();
                    ControllerConnection.getInstance().getLocalDataRunner().start();
                    setNotLoggedIn();
                }
            });
        }
        if (keyExchangeTask.getStatus() != AsyncTask.Status.RUNNING)
            keyExchangeTask.execute();
    }

    private void setNotLoggedIn() {
        if (loginView != null)
            loginView.setVisibility(View.VISIBLE);

        // Disable altering controller settings
        ControllerConnection.getInstance().setReadOnly(true);

        if (img_login != null) {
            img_login.setColorFilter(ContextCompat.getColor(this, R.color.lightGreen), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setLoggedIn() {
        loginView.setVisibility(View.GONE);

        ControllerConnection.getInstance().setReadOnly(false);

        img_login.clearColorFilter();

        checkFirmware();
    }

    @Subscribe
    public void onSetLoggedIn(SetLoggedInEvent evt) {
        setLoggedIn();
    }

    private void checkFirmware() {
        new FunctionZeroTask(new FunctionZeroTask.FunctionZeroTaskListener() {
            @Override
            public void onFinished(Controller controller) {
                ControllerConnection.getInstance().getController().setMinorVersion(controller.getMinorVersion());
                ControllerConnection.getInstance().getController().setBuild(controller.getBuild());
                ControllerVersionManager man = new ControllerVersionManager(MainActivity.this);
                boolean shouldInstall = man.checkIfShouldInstallControllerVersion(
                        getResources().getInteger(R.integer.controller13), getResources().getInteger(R.integer.build));

                if (shouldInstall) {
                    promptUserUpdateController(man);
                }
            }

            @Override
            public void onError(Exception e) {
                setNotLoggedIn();
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInstallingUpdate = false;
        if (isTablet) {
            updateAvailableView.setVisibility(View.GONE);
        }
        setMainActivityVisible(true);
        WiFiListener.setLoadingWiFiSettings(false);
        setControllerName();
        changeLanguage();

        if (controllerClock.getTime() != null)
            clock.setText(controllerClock.getTime().toString(DateTimeFormat.forPattern("HH:mm")));

        if (ScreenSettings.changedScreenSettings) {
            hidingViews();
            displayData();
            ScreenSettings.changedScreenSettings = false;
        }

        if (showLayoutPopUp) {
            showLayoutDialog();
            showLayoutPopUp = false;
        }
        setBoilerImages();

        App.getApp().trackScreenView("Front");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logs.getInstance().createLog("Onpause was called");
        {
            boolean finishing = isFinishing();
            Logs.getInstance().createLog("isFinishing() is: " + finishing);
            if (isFinishing()
                    && SecurePreferences.getIntPreference(this, "intended_app_kill") == 0) {
                // The app is closing without an intended kill, so log resource usage and schedule a relaunch
                LogResourceUsage();
                scheduleReLaunchApp();
            }
        }
        setMainActivityVisible(false);
        if (diag != null && diag.isShowing())
            diag.dismiss();
    }

    @Override
    protected void onStop() {
        if (networkHandler != null)
            networkHandler.removeCallbacks(networkRunnable);
        if (apkDownloaderHandler != null)
            apkDownloaderHandler.removeCallbacks(apkRunnable);

        if (wifiReciever != null) {
            try {
                unregisterReceiver(wifiReciever);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        Logs.getInstance().createLog("onStop() was called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logs.getInstance().createLog("onDestroy called in main activity!!!");
        if (Logs.reporter != null)
            Logs.reporter.interrupt(); // Stops the reporting thread
        stopThreads();
        stopStatusHandler();
        if (LastUsedControllerDialog != null
                && LastUsedControllerDialog.isShowing()) {
            LastUsedControllerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void LoadBeforeContentView() {
        super.LoadBeforeContentView();

    }

    @Override
    protected View getInflatedView() {
        return ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tablet_mainview, null, false);
    }

    public void checkForPAckageChange() {
        if (isPackageExisted("com.kat.udpapp")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("OBS!!");
            alert.setMessage(
                    "The current version of the app needs to delete the previous version. "
                            + "By pressing 'Ok' you will be prompted to uninstall the old version of the app, "
                            + "press accept. " + "When done the title of the app will be 'NBE v13' instead of 'RTB v13'.");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Uri packageURI = Uri.parse("package:com.kat.udpapp");
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });
            alert.show();

        }
    }

    public boolean isPackageExisted(String targetPackage) {
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

}

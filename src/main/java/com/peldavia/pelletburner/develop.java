/*
 * Gives developers a screen for working with the pellet burner controller directly. It shows the
 * device and controller IP addresses, sends a single request picked by a radio group and prints
 * the result, and pushes the bundled controller version after an update check. It also runs
 * repeated key-exchange tests in the background. Static flags (inDevelopMode, showLogs,
 * recordLogToFile, recordNetWorkStats) are shared with the rest of the app: onStart switches
 * develop mode and logs on, and onStop switches them off and cancels any running test. Network
 * work runs in AsyncTask background threads, which write into the shared responseText field; the
 * UI thread then shows that text in the response view.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.StorageManager;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.PushAppTask;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.core.XTEAHelper;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.utils.UpdateVersionTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class develop extends AppCompatActivity {
    private static final int READ_REQUEST = 0;
    private static final int WRIGHT_REQUEST = 1;
    /**
     * Process-wide flag read through isInDevelopMode; this screen sets it through setInDevelopMode
     * so that the app's visibility changes together with it.
     */
    public static boolean inDevelopMode;
    public static boolean showLogs;
    private static final int OPERATION_REQUEST = 2;
    CheckBox noAutoInstall;
    Button pushControllerVersion;
    Button pushPic;
    /**
     * Shared between background tasks and the UI thread: each request or test round resets it to
     * empty, and onPostExecute or the progress messages read it afterwards.
     */
    String responseText = "";
    TextView response;
    RadioGroup typeGroup;
    EditText value;
    EditText udpValue;
    Button sendValue;
    ImageView download;
    int currentUdpSelection;
    /**
     * Holds the running test task from testxtea or wierdTest so that a new test, stopxtea or
     * onStop can cancel it. testxtea cancels the previous task before replacing it, while
     * wierdTest replaces the reference directly.
     */
    AsyncTask xteaTask;
    /**
     * Static so the choice outlives this activity instance; onCreate copies it back into the
     * recordLog checkbox.
     */
    public static boolean recordLogToFile;
    CheckBox recordLog;
    private TextView tIp;
    private TextView tControllerIp;
    private TextView tControllerResponseLog;
    private CheckBox bToggleCollectControllerLog;
    private Button bClearLog;
    private StringBuilder logBuilder;

    public static boolean isInDevelopMode() {
        return inDevelopMode;
    }

    public static void setShowLogs(boolean showLogs) {
        develop.showLogs = showLogs;
    }

    public static boolean isShowLogs() {
        return showLogs;
    }

    /**
     * While develop mode is on the app is marked not visible through App.setAppVisible(false), and
     * turning it off marks it visible again before the flag is stored.
     */
    public static void setInDevelopMode(boolean inDevelopMode) {
        if (inDevelopMode) {
            App.setAppVisible(false);
        } else {
            App.setAppVisible(true);
        }
        develop.inDevelopMode = inDevelopMode;
    }

    public ImageView getDownload() {
        return this.download;
    }

    /**
     * Driven by the checkbox handled in recordNetworkStats; it starts as false in every new
     * process.
     */
    public static boolean recordNetWorkStats = false;

    /**
     * Binds the views, fills the two IP labels and attaches every listener. The ordering matters
     * for the checkboxes, because a listener attached after setChecked does not fire for the
     * restored value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_develop);
        tIp = (TextView) findViewById(R.id.dev_ip);
        tControllerIp = (TextView) findViewById(R.id.dev_controller_ip);
        // WifiManager reports the IPv4 address as an int, and formatIpAddress turns it into dotted
        // form. With no Wi-Fi connection the int is 0, which is shown as 0.0.0.0.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        String ipLabelText = "Device ip: " + ip;
        tIp.setText(ipLabelText);
        // The controller IP is read once from the connection singleton, so the label does not
        // follow later reconnects while the screen stays open.
        String controllerIpLabel = "Controller Ip: " + ControllerConnection.getInstance().getController().getIp();
        tControllerIp.setText(controllerIpLabel);
        tControllerResponseLog = (TextView) findViewById(R.id.dev_controller_response);
        bToggleCollectControllerLog = (CheckBox) findViewById(R.id.dev_controller_toggle_collect);
        bClearLog = (Button) findViewById(R.id.dev_controller_clear_log);

        // Has to come after the collect toggle is bound just above, since initControllerLogging
        // attaches a listener to that checkbox.
        initControllerLogging();

        this.download = (ImageView) findViewById(R.id.img_download);
        this.noAutoInstall = (CheckBox) findViewById(R.id.noAutoInstall);

        this.udpValue = (EditText) findViewById(R.id.udpvalue);
        this.value = (EditText) findViewById(R.id.value);
        this.sendValue = (Button) findViewById(R.id.sendValue);
        this.response = (TextView) findViewById(R.id.response);
        this.typeGroup = (RadioGroup) findViewById(R.id.radioGroup);

        this.pushControllerVersion = (Button) findViewById(R.id.push_controller_version);

        this.pushPic = (Button) findViewById(R.id.pushPic);

        recordLog = (CheckBox) findViewById(R.id.recordlog);
        // Restoring the checked state before the listener is set means the restore itself does not
        // write the flag again.
        recordLog.setChecked(recordLogToFile);
        recordLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                develop.recordLogToFile = isChecked;
            }
        });

        this.noAutoInstall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The preference noControllerPush is stored as 1 when checked and 0 when
                // unchecked, and each change is also written to the app log.
                if (b) {
                    Logs.getInstance().createLog("No controller push enabled", TimeUtils.getNow());
                    SecurePreferences.savePreferences(develop.this, "noControllerPush", 1);
                } else {
                    Logs.getInstance().createLog("No controller push disabled", TimeUtils.getNow());
                    SecurePreferences.savePreferences(develop.this, "noControllerPush", 0);
                }
            }
        });

        this.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the DISCONNECTED state blocks the download screen; any other connection
                // state opens DownloadActivity.
                if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                    Toast.makeText(develop.this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(develop.this, DownloadActivity.class);
                    develop.this.startActivity(intent);
                }
            }
        });

        this.typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only a write request needs a value to send, so the value field is visible only
                // while wright_setup is selected and is removed from the layout for every other
                // type.
                if (checkedId == R.id.wright_setup) {
                    develop.this.value.setVisibility(View.VISIBLE);
                } else
                    develop.this.value.setVisibility(View.GONE);
            }
        });

        this.sendValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the old output first means a request that fails leaves an empty view
                // rather than the previous result.
                develop.this.response.setText("");
                develop.this.responseText = "";
                // The checked type and both texts are read on the UI thread before the task
                // starts, and they are final so the background code can capture them without
                // touching the views.
                final int requsetType = develop.this.typeGroup.getCheckedRadioButtonId();
                final String udpv = develop.this.udpValue.getText().toString();
                final String v = develop.this.value.getText().toString();
                View current = getCurrentFocus();
                if (current != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                }
                // The chain of ifs picks the call by the checked radio id, and each id matches at
                // most one branch. If no button is checked, getCheckedRadioButtonId returns -1, so
                // nothing is sent and the view ends up empty.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (requsetType == R.id.wright_setup) {
                                // requestSet returns a boolean here, so a write shows only true or
                                // false; the read-style calls show the text form of whatever they
                                // return.
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestSet(udpv, v));
                            }

                            if (requsetType == R.id.read_setup) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestRead(udpv));
                            }

                            if (requsetType == R.id.read_operation) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestOperation(udpv));
                            }

                            if (requsetType == R.id.advanced) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestAdvanced(udpv));
                            }

                            if (requsetType == R.id.consumption) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestConsumption(udpv));
                            }

                            if (requsetType == R.id.event) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestEvents(udpv));
                            }

                            if (requsetType == R.id.graph) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestGraph(udpv));
                            }

                            if (requsetType == R.id.info) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestInfo());
                            }

                            if (requsetType == R.id.minmax_setup) {
                                develop.this.responseText = String.valueOf(ControllerConnection.getInstance().requestMinMax(udpv));
                            }
                            if (requsetType == R.id.f11call) {
                                // readF11 returns an array, and Arrays.toString prints its
                                // elements, such as [1, 2], instead of the array's identity.
                                develop.this.responseText = Arrays.toString(ControllerConnection.getInstance().readF11());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        develop.this.response.setText(responseText);
                    }
                }.execute();
            }
        });

        this.pushControllerVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UpdateVersionTask is subclassed inline so that its success flag can gate the
                // push: the warning dialog appears only after a successful check.
                UpdateVersionTask updateVersionTask = new UpdateVersionTask(develop.this) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (this.success) {
                            // The bundled version stream is opened when the check finishes and is
                            // handed to PushAppTask only if OK is pressed in the dialog.
                            final InputStream controllerVersionStream = new ControllerVersionManager(develop.this).getFileStream(R.raw.version13);
                            new AlertDialog.Builder(develop.this).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning")).setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The controller and build numbers come from integer
                                    // resources. The listener's onFinished is empty, so the screen
                                    // shows nothing when the push ends.
                                    PushAppTask pushAppTask = new PushAppTask(develop.this, develop.this.getResources().getInteger(R.integer.controller13), develop.this.getResources().getInteger(R.integer.build), new PushAppTask.PushAppTaskListener() {
                                        @Override
                                        public void onFinished() {

                                        }
                                    });
                                    pushAppTask.execute(controllerVersionStream);
                                }
                            }).setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null).show();
                        }
                    }
                };
                updateVersionTask.execute();
            }
        });

        // Called once at the end of setup, so it only hides the keyboard if some view already has
        // focus at that moment.
        hideKeybord();
    }

    /**
     * Creates a fresh logBuilder every time the activity is created, so nothing collected survives
     * recreation.
     */
    private void initControllerLogging() {
        this.logBuilder = new StringBuilder();
        this.bToggleCollectControllerLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        develop.setInDevelopMode(true);
        develop.setShowLogs(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the worker, but SystemClock.sleep ignores interrupts, so a test
        // stops only at its next isCancelled check.
        if (this.xteaTask != null)
            this.xteaTask.cancel(true);

        develop.setInDevelopMode(false);
        develop.setShowLogs(false);
    }

    /**
     * Each round renews the key with exchangeKeys(true), reads boiler.temp and writes the same
     * value back. A successful write therefore shows that the new key works without changing the
     * setting. Output goes through publishProgress, so appending to the view happens on the UI
     * thread.
     */
    public void testxtea(View v) {
        Logs.getInstance().createLog("Running xteatest", TimeUtils.getNow());
        if (this.xteaTask != null)
            this.xteaTask.cancel(true);
        // Old output is removed first so that the appended progress lines start from an empty
        // view.
        if (!response.getText().equals(""))
            response.setText("");
        this.xteaTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // the counter is never advanced, so this runs until the task is cancelled
                int i = 0;
                while (i < 1000) {
                    if (this.isCancelled())
                        return null;
                    develop.this.responseText = "";
                    try {
                        String appid = Utils.createAppId(develop.this.getApplicationContext());
                        ControllerConnection.getInstance().exchangeKeys(true);
                        String xtea = XTEAHelper.getKey();
                        // The app id and the current XTEAHelper key are printed before the test
                        // request, so each result line can be matched to the key it used.
                        this.publishProgress("\nTrying with - appid: " + appid + " xtea: " + xtea);

                        String boilertemp = ControllerConnection.getInstance().requestRead("boiler.temp").get("temp");
                        boolean success = ControllerConnection.getInstance().requestSet("boiler.temp", boilertemp);

                        if (success) {
                            this.publishProgress("\n Succes on setting the boiler temp to " + boilertemp);
                        } else
                            this.publishProgress("\n Failed to setting the boiler temp to " + boilertemp + "\n" + develop.this.responseText);

                    } catch (Exception e) {

                        this.publishProgress("\n Failed to setting the boiler temp with exception " + e.toString() + "\n" + develop.this.responseText);
                    }
                    // Waits 3 s between rounds. Since cancellation is checked only at the top of
                    // the loop, stopping can take up to this pause plus one round's requests.
                    SystemClock.sleep(3000);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                develop.this.response.append(values[0]);
            }
        };
        this.xteaTask.execute();
    }

    /**
     * Cancels whatever task xteaTask currently holds, which also covers a running wierdTest.
     */
    public void stopxtea(View v) {
        if (this.xteaTask != null)
            this.xteaTask.cancel(true);
    }

    /**
     * Runs as many key exchanges as number_of_keys asks for and tests each new key with the same
     * read-and-write-back as testxtea, storing each key under its session index. Afterwards it
     * does one more read and sets the stored keys back into XTEAHelper in order. For 3 sessions,
     * keys 0 to 2 are stored, and at the end XTEAHelper holds session 3's key again.
     */
    public void wierdTest(View v) {
        hideKeybord();
        response.setText("");
        final int numberOfSessions;
        try {
            EditText number_edittext = (EditText) findViewById(R.id.number_of_keys);
            String getxt = number_edittext.getText().toString();
            // parseInt throws on empty or non-numeric text, which shows the dialog and aborts. A
            // value of 0 or less passes the parse but makes both loops run zero times.
            numberOfSessions = Integer.parseInt(getxt);
        } catch (Exception e) {
            new AlertDialog.Builder(this).setMessage("Enter a valid number of sessions").show();
            return;
        }
        Logs.getInstance().createLog("Running wird test", TimeUtils.getNow());
        this.xteaTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Keys are stored only after a successful exchange, so a session whose
                // exchangeKeys threw has no entry, and keyMap.get returns null for that index
                // later.
                Map<Integer, String> keyMap = new HashMap<>();
                Map<Integer, String> responseMap = new HashMap<>();

                for (int i = 0; i < numberOfSessions; i++) {
                    if (this.isCancelled())
                        return null;
                    develop.this.responseText = "";
                    // Session numbers are shown from 1, while the maps use the zero-based loop
                    // index.
                    this.publishProgress("Setting key and testing for session " + (i + 1) + " -----");
                    try {
                        ControllerConnection.getInstance().exchangeKeys(true);
                        String xtea = XTEAHelper.getKey();
                        keyMap.put(i, xtea);

                        String boilertemp = ControllerConnection.getInstance().requestRead("boiler.temp").get("temp");
                        boolean success = ControllerConnection.getInstance().requestSet("boiler.temp", boilertemp);

                        if (success) {
                            this.publishProgress("\n Succes on setting the boiler temp to " + boilertemp + "\n\n");
                        } else
                            this.publishProgress("\n Failed to setting the boiler temp to " + boilertemp + "\n\n" + develop.this.responseText);

                    } catch (Exception e) {

                        this.publishProgress("\n Failed to setting the boiler temp with exception " + e.toString() + "\n\n" + develop.this.responseText);
                    }
                    // A shorter 500 ms pause than testxtea, since this loop has a fixed count
                    // instead of running until cancelled.
                    SystemClock.sleep(500);
                }
                // This read uses whichever key the last exchange left in place; failures are only
                // printed to the stack trace.
                try {
                    String test = ControllerConnection.getInstance().requestRead("boiler.temp").get("temp");
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < numberOfSessions; i++) {
                    if (this.isCancelled())
                        return null;
                    develop.this.responseText = "";
                    this.publishProgress("Reusing key for session " + (i + 1) + " -----\n");
                    // Setting the keys in session order leaves the last session's key active when
                    // the loop ends.
                    XTEAHelper.setKey(keyMap.get(i));

                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                develop.this.response.append(values[0]);
            }
        };
        this.xteaTask.execute();
    }

    /**
     * Does nothing when no view has focus, because the window token needed to hide the keyboard
     * comes from the focused view.
     */
    public void hideKeybord() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens communicationlog.txt through the URI from StorageManager with an app that handles
     * text/plain. startActivity throws ActivityNotFoundException if no such app exists.
     */
    public void loadComLog(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(new StorageManager().getFileUri("communicationlog.txt"), "text/plain");
        startActivity(i);

    }

    /**
     * Erases the same file name that loadComLog opens, in the external directory handled by
     * StorageManager.
     */
    public void eraseComLog(View v) {
        new StorageManager().eraseFileOnExternalDir("communicationlog.txt");
    }

    public void recordNetworkStats(View v) {
        // The cast requires the clicked view to be a CheckBox, and the static flag copies its
        // checked state on every click.
        CheckBox chb = (CheckBox) v;
        recordNetWorkStats = chb.isChecked();
    }
}

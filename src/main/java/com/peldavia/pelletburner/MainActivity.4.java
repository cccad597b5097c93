package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.activities.BoilerSetupActivity;
import com.peldavia.pelletburner.activities.CleaningSetupActivity;
import com.peldavia.pelletburner.activities.FanSetupActivity;
import com.peldavia.pelletburner.activities.HopperSetupActivity;
import com.peldavia.pelletburner.activities.HotWaterSetupActivity;
import com.peldavia.pelletburner.activities.IgnitionSetupActivity;
import com.peldavia.pelletburner.activities.OxygenSetupActivity;
import com.peldavia.pelletburner.activities.PumpSetupActivity;
import com.peldavia.pelletburner.activities.RegulationSetupActivity;
import com.peldavia.pelletburner.activities.SunSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity2;
import com.peldavia.pelletburner.helper.GetTimeTask;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import com.peldavia.pelletburner.views.HopperImageView;
import com.peldavia.pelletburner.views.NetworkStateView;
import java.util.ArrayList;
import org.joda.time.format.DateTimeFormat;

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {

    TextView temp,clock;


    TextView[] llabels;
    String boiler = "";

    ImageView onoff;

    public CustomButtonRegularSans pauseVacuumButton;
    private TextView pauseVacuumReadout;
    private CountDownTimer vacuumPausedTimer;


    ImageView img_hooper, img_compustion, img_dhw, img_boiler, img_fan, img_cleaning, img_pump, img_regulation, img_suncontrol, img_weather,
            img_weather2, img_ignition, img_charts, img_o2, img_log, img_mail, img_login, img_download, img_screen, img_manual, img_system, img_update;


    GetTimeTask timeTask;

    HopperImageView hopperImage;

    ImageView boilerImage;
    ImageView adddhw,addboiler,addhopper,addweather;
    ImageView DHWImage;
    View[] boilerViews, hopperViews, vvbViews, weatherViews;
    String tempKey;

    NetworkStateView networkStateView;

    public CustomButtonRegularSans alarmResetButton;
    public CustomButtonRegularSans warningResetButton;
    public CustomButtonRegularSans warningIgnoreButton;


    public void setDefaultScreenSettings() {
        SecurePreferences.savePreferences(this, "kedel1", "boiler_temp");
        SecurePreferences.savePreferences(this, "kedel2", "smoke_temp");
        SecurePreferences.savePreferences(this, "kedel3", "power_kw");
        SecurePreferences.savePreferences(this, "kedel4", "power_pct");
        SecurePreferences.savePreferences(this, "kedel5", "photo_level");
        SecurePreferences.savePreferences(this, "kedel6", "oxygen");
        SecurePreferences.savePreferences(this, "kedel7", "corr_low");
        SecurePreferences.savePreferences(this, "kedel8", "corr_medium");
        SecurePreferences.savePreferences(this, "kedel9", "corr_high");
        SecurePreferences.savePreferences(this, "kedel10", "internet_uptime");
        SecurePreferences.savePreferences(this, "silo1", "content");
        SecurePreferences.savePreferences(this, "silo2", "auger.auger_capacity");
        SecurePreferences.savePreferences(this, "silo3", "consumption");
        SecurePreferences.savePreferences(this, "silo4", "consumption_total");
        SecurePreferences.savePreferences(this, "silo5", "kw_min");
        SecurePreferences.savePreferences(this, "silo6", "kw_max");
        SecurePreferences.savePreferences(this, "vvb1", "dhw_temp");
        SecurePreferences.savePreferences(this, "vvb2", "diff_under");
        SecurePreferences.savePreferences(this, "vvb3", "consumption_heat_vvb");
        SecurePreferences.savePreferences(this, "vejr1", "outdoor_temp");
        SecurePreferences.savePreferences(this, "vejr2", "wind_speed");
        SecurePreferences.savePreferences(this, "vejr3", "wind_direction");
        SecurePreferences.savePreferences(this, "vejr4", "clouds");

        SecurePreferences.savePreferences(this, "graphCheckBox1", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox2", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox4", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox9", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox5", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox6", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox23", 1);
        SecurePreferences.savePreferences(this, "graphCheckBox38", 1);
    }

    /**
     * checks if setup screen navigation is allowed
     * if the parent lock is enabled and its timeout applies, a parent lock warning is shown
     * which opens the setup activity (as given in the parameter) once passed
     * otherwise the caller opens it as usual
     *
     * @param intent - activity to navigate to after leaving the gate
     * @return - whether the setup activity has been postponed by gating form,
     * true if gate is visible
     * false if setup screen is allowed without a gate
     */
    private boolean checkSetupParentLock(final Intent intent){
        if(ParentLock.getEnabled(this) && ParentLock.getTimeout(this)){
            // send parent lock response as runnable to open setup activity
            ParentLock.makeParentLockWarning(MainActivity.this, new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
            return true;

        } // if parent lock is enabled && timeout

        // if parent lock off
        // continue to the setup activity
        return false;
    } // checkSetupParentLock()


    /**
     * stops status polling and opens the discovery screen, closing this activity
     */
    private void launchDiscovery() {
        SecurePreferences.savePreferences(this, "intended_app_kill", 1);
        stopStatusHandler();
        Intent intent = new Intent(this, DiscoveryActivity.class);
        intent.putExtra("is-internal", true);
        startActivity(intent);
        finish();
    } // launchDiscovery()



    /**
     * dispatches clicks on the main screen's buttons and views
     *
     * @param v View of Button touched
     */
    @Override
    public void onClick(View v) {
        // open discovery screen
        if(v.getId() == R.id.img_login){
            Intent intent = new Intent(this,DiscoveryActivity.class);
            intent.putExtra("is-internal", true);
            startActivity(intent);
        }

        if (v.getId() == R.id.img_update_available) {
            showUpdateAppDialog();
        }

        if (v == img_update) {
            showUpdateAppDialog();
        }

        if (v.getId() == R.id.img_mail) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, NotificationsActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_boiler||v==boilerImage||v.getId()==R.id.linearBoiler) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, BoilerSetupActivity.class);
                intent.putExtra("xmlFile", "boiler.xml");
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_hooper||v==hopperImage ) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, HopperSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_dhw||v==DHWImage) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, HotWaterSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_weather) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, WeatherSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_weather2) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, WeatherSetupActivity2.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_suncontrol) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, SunSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }


        if (v.getId() == R.id.img_compustion) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, ConsumptionActivity.class);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_charts) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, GraphActivity.class);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_download) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, DownloadActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_log) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, EventsViewPage.class);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.img_system) {
            Intent intent = new Intent(this, SystemSettings.class);
            if (!checkSetupParentLock(intent))
                startActivity(intent);
        }

        if (v.getId() == R.id.img_screen) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {

                Intent intent = new Intent(this, ScreenSettings.class);
                startActivityForResult(intent, 111);
            }
        }
        if (v.getId() == R.id.img_manual) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED)
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, ManuelActivity.class);
                startActivity(intent);
            }
        }
        if(v == onoff){
        	if(ControllerConnection.getInstance().getReadOnly()){
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();

        	} else if(ParentLock.getEnabled(this) && ParentLock.getTimeout(this)){
                ParentLock.makeParentLockWarning(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        new getAlarmStatus().execute();
                    }
                });
        	} else {
                        new getAlarmStatus().execute();
        	}
        }

        if (v == alarmResetButton ){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_alarm_warning"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    new setAlarmStatus().execute("misc.reset_alarm");
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }

        if( v == warningResetButton){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_warning"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    new ResetWarning().execute("vacuum.clear_alarm");
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }

        if( v == warningIgnoreButton){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore_warning_message"));
            alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    ignoreWarning();
                }
            });
            alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
            alert.show();
        }


        if( v == pauseVacuumButton) {
            ControllerSetRequest request = new ControllerSetRequest(
                    "cleaning.vacuum_timer",
                    "3600"
            );

            new SetValueTask(new SetValueTask.SetControllerValueListener() {
                @Override
                public void onFinished(ArrayList<ControllerSetResult> list) {
                    if(list.size() > 0) {
                        if(list.get(0).getException() == null) {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();

                            pauseVacuumReadout.setVisibility(View.VISIBLE);
                            pauseVacuumButton.setVisibility(View.GONE);

                            final String readoutPrefix = LanguageLoaderSingleton.getStringFromLanguage("lng_vacuum_paused_prefix");

                            pauseVacuumReadout.setText(readoutPrefix + " " + "60:00");

                            // one hour countdown, updated every second
                            vacuumPausedTimer = new CountDownTimer(1 * 3600 * 1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    int sec = (int)(millisUntilFinished / 1000) % 60;
                                    int min = (int)((millisUntilFinished / (1000 * 60)) % 60);

                                    pauseVacuumReadout.setText(readoutPrefix + " " + Utils.twoDigitString(min) + ":" + Utils.twoDigitString(sec));
                                }

                                public void onFinish() {
                                    pauseVacuumReadout.setVisibility(View.GONE);
                                }
                            };

                            vacuumPausedTimer.start();

                        } else {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // no result returned, so we just display a generic error message
                        Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(request);
        }

        if( v == pauseVacuumReadout) {
            ControllerSetRequest request = new ControllerSetRequest(
                    "cleaning.vacuum_timer",
                    "0"
            );

            new SetValueTask(new SetValueTask.SetControllerValueListener() {
                @Override
                public void onFinished(ArrayList<ControllerSetResult> list) {
                    if(list.size() > 0) {
                        if(list.get(0).getException() == null) {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Toast.LENGTH_SHORT).show();
                            if(vacuumPausedTimer != null) {
                                vacuumPausedTimer.cancel();
                                pauseVacuumReadout.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // no result returned, so we just display a generic error message
                        Toast.makeText(MainActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(request);
        }

        if (v == img_o2) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, OxygenSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_cleaning) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, CleaningSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_regulation) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, RegulationSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_fan) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, FanSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_ignition) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, IgnitionSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }

        if (v == img_pump) {
            if (ControllerConnection.getInstance().getState() == State.DISCONNECTED) {
                Toast.makeText(this, LanguageLoaderSingleton.getStringFromLanguage("lng_btn_not_connected"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, PumpSetupActivity.class);
                if (!checkSetupParentLock(intent))
                    startActivity(intent);
            }
        }
        if (v == clock) {
            timeTask = new GetTimeTask(this) {
                @Override
                public void clockUpdated() {
                    super.clockUpdated();


                    clock.setText(ControllerConnection.getInstance().getControllerClock().getTime().toString(DateTimeFormat.forPattern("hh:mm")));
                }
            };
            timeTask.execute();
        }
        if (v == addboiler) {
            for (int i = 0; i < boilerViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"kedel"+(i+1)).equals("")) {
                    tempKey = "kedel" + (i + 1);
                    temp = llabels[i];
                    showDataListDialog(Parameter.boiler, tempKey, temp);
                    break;
                }
            }
        }
        if (v == addhopper) {
            for (int i = 0; i < hopperViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"silo"+(i+1)).equals("")) {
                    tempKey = "silo" + (i + 1);
                    temp = llabels[i];
                    showDataListDialog(Parameter.Hopper, tempKey, temp);
                    break;
                }
            }
        }
        if (v == adddhw) {
            for (int i = 0; i < vvbViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"vvb"+(i+1)).equals("")) {
                    tempKey = "vvb" + (i + 1);
                    temp = llabels[i];
                    showDataListDialog(Parameter.DHW, tempKey, temp);
                    break;
                }
            }
        }
        if (v == addweather){
            for (int i = 0; i < weatherViews.length; i++) {
                if (SecurePreferences.getStringPreference(this,"vejr"+(i+1)).equals("")) {
                    tempKey = "vejr" + (i + 1);
                    temp = llabels[i];
                    showDataListDialog(Parameter.weather,tempKey,temp);
                    break;
                }
            }
        }

        if (networkStateView != null && v == networkStateView) {
            Intent intent = new Intent(this, NetworkDiagramActivity.class);
            startActivity(intent);
        }
    }

}

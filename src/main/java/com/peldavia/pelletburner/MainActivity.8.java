package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.peldavia.common.events.ConnectedOnStokerCloudEvent;
import com.peldavia.common.events.FrontDataUpdatedEvent;
import com.peldavia.common.events.InfoDataUpdatedEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import com.peldavia.pelletburner.views.HopperImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {

    HashMap<String, String> LeftGridValues, RightGridValues;
    HopperImageView hopperImage;
    public List<Integer> infoMessages;
    private AlertDialog newVersionReadyAlert;

    public CustomButtonRegularSans pauseVacuumButton;

    ArrayList<View> viewList = new ArrayList<>();
    TextView txtDisconnected;
    private RelativeLayout rootView;
    private boolean bgTransitionFlip = true;
    private boolean isInstallingUpdate = false;

    File updateFile;
    String updateFileVersion;

    String boiler = "", boilerWanted = "", hopperContent = "", dhwTemp = "", dhwTempWanted = "";
    String output_ash = "", state = "", subState = "", sub_state_sec = "",
            output_burner = "", output_boiler1 = "", output_boiler2 = "", pump_output = "";
    String weather_active = "", exhaust_fan = "", output_up = "", output_up2 = "";
    String output_down = "", output_down2 = "", weather_out_pump = "", weather_out_pump2 = "", weather_active2;
    String DHWTimerActive = "";
    String exhaust10 = "", exhaust50 = "", exhaust100 = "",
            city = "", cityTemp = "", ash_clean = "", compressor_clean = "", boiler_pump_state = "",
            house_valve_state = "", house_valve_state2 = "", house_pump_state = "", house_pump_state2 = "", exhaust_speed = "", dhw_valve_state = "",
            vac_min = "", vac_max = "", distance = "", empty_distance = "";

    int controllerRssi;

    protected Double calculateTotalConsumption(String consumption) {
        Double totalConsumptionKg = 0.0;

        String[] split_consumption = consumption.split("\\,");

        for (String s : split_consumption) {
            totalConsumptionKg += Double.parseDouble(s);
        }
        return totalConsumptionKg;
    }

    protected Double calculateVvPercent(String vvbData, Double totalConsumption) {
        DateTime time = controllerClock.getTime();
        int dayOfMonth = time.getDayOfMonth();
        dayOfMonth--; // array index starts from 0
        if (dayOfMonth < 0) {
            dayOfMonth = 31;
        }

        String[] dailyVvDataArr = vvbData.split("\\,");

        Double procentDaily = ((Double.parseDouble(dailyVvDataArr[dayOfMonth]) / totalConsumption) * 100);

        return ((double)Math.round(procentDaily * 100)) / 100;
    }

    public void setBoilerImages() {
        if (showTabletLayout()) {
            final String boilertype = SecurePreferences.getStringPreference(this, "boilertype");

            // Initialize the boiler type if the factory did not set it.
            boolean factoryBaseTypeSet = SecurePreferences.getBooleanPreference(this, "factory_base_type_set");
            if (!factoryBaseTypeSet && boilertype == null) {
                new SetBaseBoilerTypeTask().execute();
            }

            if (boilertype != null) {
                switch (boilertype) {
                    case "blackstar":
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.bs_boiler_selector);
                        selectSiloDrawable(1);
                        break;
                    case "rtb":
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                        selectSiloDrawable(0);
                        break;
                    default:
                        ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                        (((ImageView) findViewById(R.id.hopperImage))).setImageResource(R.drawable.rtb_silo_selector);
                        break;
                }
            } else {
                ((ImageView) findViewById(R.id.boilerimage)).setImageResource(R.drawable.rtb_boiler_selector);
                (((ImageView) findViewById(R.id.hopperImage))).setImageResource(R.drawable.rtb_silo_selector);

            }

            ((ImageView) findViewById(R.id.DHWImage)).setImageResource(R.drawable.vvb_pic_selector);
        }
    }

    /**
     * Selects a silo icon for our device to represent the silo.
     */
    private void selectSiloDrawable(int drawableId) {

        int selection;

        if (vac_min == null || vac_max == null || distance == null) {
            selection = selectSiloDrawable(0, 0, 999, drawableId);
            if (hopperImage != null) {
                hopperImage.setImageResource(selection);
            }
        } else if (vac_min.equals("") || vac_max.equals("") || distance.equals("")) {
            if (hopperImage != null) {
                hopperImage.setShouldDraw(false);
                if (drawableId == 0) {
                    hopperImage.setImageResource(R.drawable.rtb_silo);
                }
                if (drawableId == 1) hopperImage.setImageResource(R.drawable.bs_silo);
            }

            return;
        } else {
            try {
                final int vacuum_min = Integer.parseInt(this.vac_min);
                final int vacuum_max = Integer.parseInt(this.vac_max);
                final int distance_sensor = Integer.parseInt(this.distance);
                final int empty_distance = Integer.parseInt(this.empty_distance);

                if (hopperImage != null) {
                    hopperImage.setUnitString(LanguageLoaderSingleton.getStringFromLanguage("LNG_CM"));
                    hopperImage.setMaxDesiredCm(vacuum_min);
                    hopperImage.setMinDesiredCm(vacuum_max);
                    hopperImage.setDistanceSensorValue(distance_sensor);
                    hopperImage.setShouldDraw(true);
                }
                selection = selectSiloDrawable(vacuum_min, empty_distance, distance_sensor, drawableId);
                if (hopperImage != null) {
                    hopperImage.setImageResource(selection);
                }
            } catch (NumberFormatException ex) {
                if (hopperImage != null) {
                    hopperImage.setShouldDraw(false);
                    if (drawableId == 0) hopperImage.setImageResource(R.drawable.rtb_silo);
                    if (drawableId == 1) hopperImage.setImageResource(R.drawable.bs_silo);
                }
                return;
            }
        }
    }

    /**
     * Picks the silo drawable matching how full the silo is.
     *
     * @param vac_min        distance value of a full silo
     * @param vac_max        distance value of an empty silo
     * @param distance       current distance value
     * @param siloResourceId 0 for rtb silo or 1 for blackstar silo
     * @return selected drawable resource to which the silo drawable should be changed
     */
    private int selectSiloDrawable(int vac_min, int vac_max, int distance, int siloResourceId) {
        int range = vac_max - vac_min;
        double percent = ((double) (vac_max - distance) / (double) range) * 100;

        int res;
        if (siloResourceId == 0) {
            if (Utils.isBetween((percent), 00, 13))
                res = R.drawable.rtb_silo_0;
            else if (Utils.isBetween((percent), 14, 26))
                res = R.drawable.rtb_silo_1;
            else if (Utils.isBetween((percent), 27, 40))
                res = R.drawable.rtb_silo_2;
            else if (Utils.isBetween((percent), 41, 54))
                res = R.drawable.rtb_silo_3;
            else if (Utils.isBetween((percent), 55, 68))
                res = R.drawable.rtb_silo_4;
            else if (Utils.isBetween((percent), 69, 85))
                res = R.drawable.rtb_silo_5;
            else if (Utils.isBetween((percent), 86, 100))
                res = R.drawable.rtb_silo_6;
            else
                res = Utils.isBetween((percent), 100, 250) ? R.drawable.rtb_silo_6 : (distance > 400) ? R.drawable.rtb_silo : R.drawable.rtb_silo;
        } else if (siloResourceId == 1) {
            if (Utils.isBetween((percent), 00, 13))
                res = R.drawable.bs_silo_0;
            else if (Utils.isBetween((percent), 14, 26))
                res = R.drawable.bs_silo_1;
            else if (Utils.isBetween((percent), 27, 40))
                res = R.drawable.bs_silo_2;
            else if (Utils.isBetween((percent), 41, 54))
                res = R.drawable.bs_silo_3;
            else if (Utils.isBetween((percent), 55, 68))
                res = R.drawable.bs_silo_4;
            else if (Utils.isBetween((percent), 69, 85))
                res = R.drawable.bs_silo_5;
            else if (Utils.isBetween((percent), 86, 100))
                res = R.drawable.bs_silo_6;
            else
                res = Utils.isBetween((percent), 100, 250) ? R.drawable.bs_silo_6 : (distance > 400) ? R.drawable.bs_silo : R.drawable.bs_silo;
        } else res = R.drawable.bs_silo;
        return res;
    }
    @Subscribe
    public void onConnectedOnStokerCloudEvent(ConnectedOnStokerCloudEvent event) {
        App.getApp().trackEvent("Communication", "App Relay");
    }
    @Subscribe
    public void onFrontDataUpdated(FrontDataUpdatedEvent ev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = LocalDataModel.getInstance().getFrontData();
                if (map.size() == 0) // the front data can be empty
                    return;

                Map<String, Parameter>[] tables;
                for (Map.Entry<String, String> pair : map.entrySet()) {
                    tables = Parameter.parameterMaps.get(pair.getKey().split("\\.")[0]);
                    if (tables != null)
                        for (Map<String, Parameter> table : tables)
                            assignValuesFromMapToParameter(map, table);
                }

                Parameter.Hopper.get("consumption").setValue(map.get("consumption"));
                Parameter.Hopper.get("consumption_total").setValue(map.get("consumption_total"));

                Parameter.DHW.get("consumption_heat_vvb").setValue(map.get("consumption_heat_vvb"));

                LeftGridValues.put("DHWdata3", map.get("diff_under"));
                LeftGridValues.put("DHWdata6", map.get("output"));
                LeftGridValues.put("DHWTimerActive", map.get("hot_water.timer"));
                String DHWTimerLangreflanRef = "1".equals(map.get("hot_water.timer")) ? "setup_yes" : "setup_no";
                DHWTimerActive = LanguageLoaderSingleton.getStringFromLanguage(DHWTimerLangreflanRef);

                output_ash = map.get("cleaning.output_ash");
                LeftGridValues.put("output_ash", output_ash);

                output_burner = map.get("cleaning.output_burner");
                LeftGridValues.put("output_burner", output_burner);

                output_boiler1 = map.get("cleaning.output_boiler1");
                LeftGridValues.put("output_boiler1", output_boiler1);

                output_boiler2 = map.get("cleaning.output_boiler2");
                LeftGridValues.put("output_boiler2", output_boiler2);

                LeftGridValues.put("pressure_t7", map.get("cleaning.pressure_t7"));

                pump_output = map.get("pump.output");
                LeftGridValues.put("pump_output", map.get("pump.output"));
                LeftGridValues.put("pumpStart", map.get("pump.start_temp_run"));
                LeftGridValues.put("pumpStop", map.get("pump.start_temp_idle"));

                weather_active = map.get("weather.active");
                LeftGridValues.put("weather_active", (weather_active));

                weather_out_pump = map.get("weather.output_pump");
                LeftGridValues.put("weather_out_pump", (weather_out_pump));

                output_up = map.get("weather.output_up");
                LeftGridValues.put("output_up", (output_up));

                output_down = map.get("weather.output_down");
                LeftGridValues.put("output_down", (output_down));

                weather_active2 = map.get("weather2.active");
                LeftGridValues.put("weather_active2", (weather_active2));

                weather_out_pump2 = map.get("weather2.output_pump");
                LeftGridValues.put("weather_out_pump2", (weather_out_pump2));

                output_up2 = map.get("weather2.output_up");
                LeftGridValues.put("output_up2", (output_up2));

                output_down2 = map.get("weather2.output_down");
                LeftGridValues.put("output_down2", (output_down2));

                exhaust_fan = map.get("fan.output_exhaust");
                LeftGridValues.put("exhaust_fan", (exhaust_fan));

                exhaust10 = map.get("fan.exhaust_10");
                LeftGridValues.put("exhaust10", (exhaust10));

                exhaust50 = map.get("fan.exhaust_50");
                LeftGridValues.put("exhaust50", (exhaust50));

                exhaust100 = map.get("fan.exhaust_100");
                LeftGridValues.put("exhaust100", (exhaust100));

                RightGridValues.put("output_pump", map.get("sun.output_pump"));
                RightGridValues.put("output_excess", map.get("sun.output_excess"));

                Logs.getInstance().createLog("Data for wifi " + map.get("wifi.router"));
                vac_min = map.get("vac.vacuum_min");
                vac_max = map.get("vac.vacuum_max");
                empty_distance = map.get("hopper.distance_max");
                controllerClock.setTime(map.get("time"));

                Parameter.weather.get("external_temp").setValue(map.get("external_temp"));
                ControllerAlarm.checkAlarmStatus(map.get("off_on_alarm"));

                assignValuesFromMapToParameter(map, Parameter.weather);
                assignValuesFromMapToParameter(map, Parameter.Hopper);
                assignValuesFromMapToParameter(map, Parameter.boiler);
                assignValuesFromMapToParameter(map, Parameter.DHW);
                assignValuesFromMapToParameter(map, Parameter.zoneTableParams);

                boiler = map.get("boiler_temp");
                boilerWanted = map.get("boiler_ref");
                hopperContent = map.get("content");
                dhwTemp = map.get("dhw_temp");
                dhwTempWanted = map.get("dhw_ref");

                LeftGridValues.put("WeatherData10", map.get("forward_temp"));
                dhw_valve_state = map.get("dhw_valve_state");
                LeftGridValues.put("dhw_valve_state", dhw_valve_state);

                LeftGridValues.put("DHWdata2", dhwTempWanted);
                state = map.get("state");
                subState = map.get("substate");
                sub_state_sec = map.get("substate_sec");
                ash_clean = map.get("ash_clean");
                LeftGridValues.put("ash_clean", (ash_clean));

                compressor_clean = map.get("compressor_clean");
                LeftGridValues.put("compressor_clean", (compressor_clean));

                boiler_pump_state = map.get("boiler_pump_state");
                LeftGridValues.put("boiler_pump_state", (boiler_pump_state));

                house_valve_state = map.get("house_valve_state");
                house_valve_state2 = map.get("house2_valve_state");

                LeftGridValues.put("house_valve_state", house_valve_state);
                LeftGridValues.put("house2_valve_state", house_valve_state2);

                house_pump_state = map.get("house_pump_state");
                house_pump_state2 = map.get("house2_pump_state");
                LeftGridValues.put("house_pump_state", house_pump_state);
                LeftGridValues.put("house2_pump_state", house_pump_state2);

                exhaust_speed = map.get("exhaust_speed");
                LeftGridValues.put("exhaust_speed", (exhaust_speed));

                RightGridValues.put("sun_pump_state", map.get("sun_pump_state"));
                RightGridValues.put("sun_surplus_state", map.get("sun_surplus_state"));
                RightGridValues.put("sun_temp", map.get("sun_temp"));
                RightGridValues.put("sun2_temp", map.get("sun2_temp"));
                RightGridValues.put("sun_dhw_temp", map.get("sun_dhw_temp"));
                controllerClock.setTime(map.get("time"));
                distance = map.get("distance");

                assignValuesFromMapToParameter(map, Parameter.weather);

                cityTemp = makeCityString(map.get("outdoor_temp"));
                LeftGridValues.put("WeatherData10_2", map.get("forward2_temp"));
                city = map.get("city");
                if (city == null || !city.equals(""))
                    ControllerConnection.getInstance().controllerHasInternet = true;
                else
                    ControllerConnection.getInstance().controllerHasInternet = false;
                Parameter direction = Parameter.weather.get("wind_direction");
                direction.setValue(makeWindDirection(direction.getValue()));

                if (map.get("rssi") != null)
                    controllerRssi = Integer.parseInt(map.get("rssi"));

                // Show vacuum control button if vacuum is active on drift mode.
                String aktivValue = LocalDataModel.getInstance().getFrontData().get("drift.vacuum_aktiv");
                if (aktivValue != null) {
                    boolean aktiv = LocalDataModel.getInstance().getFrontData().get("drift.vacuum_aktiv").equals("1");
                    if (aktiv)
                        pauseVacuumButton.setVisibility(View.VISIBLE);
                    else
                        pauseVacuumButton.setVisibility(View.GONE);
                }

                updateView();
            }
        });
    }

    @Subscribe
    public void onInfoDataUpdated(InfoDataUpdatedEvent ev) {
        infoMessages = ControllerDataModel.getInstance().getInfoData();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    private void setDisconnectedView() {
        // Animate View background
        TransitionDrawable transition = (TransitionDrawable) rootView.getBackground();
        if (bgTransitionFlip) {
            transition.startTransition(1000);
            bgTransitionFlip = false;
        } else {
            transition.reverseTransition(1000);
            bgTransitionFlip = true;
        }

        // Show text
        if (txtDisconnected != null) txtDisconnected.setVisibility(View.VISIBLE);

        // Dim and disable all views in list
        for (View v : viewList) {
            if (v != null) {
                v.setAlpha(0.6f);
                v.setEnabled(false);
                v.setClickable(false);
            }
        }
    }

    private void setConnectedView() {
        // Reset View background
        TransitionDrawable transition = (TransitionDrawable) rootView.getBackground();
        transition.resetTransition();

        // Hide text
        if (txtDisconnected != null) txtDisconnected.setVisibility(View.GONE);

        // Show all views in list
        for (View v : viewList) {
            if (v != null) {
                v.setAlpha(1.0f);
                v.setEnabled(true);
                v.setClickable(true);
            }
        }
    }

    private void showUpdateAppDialog() {
        String title = LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_available_title");
        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_ready");

        if (updateFileVersion == null || updateFile == null)
            return;

        // Insert a dot after the first digit of the version, e.g. `1810` to `1.810`.
        String oldVersionName = "1.757";
        String newVersionName = updateFileVersion.substring(0, 1) + "." + updateFileVersion.substring(1, updateFileVersion.length());
        message = String.format(message, newVersionName, oldVersionName);

        if (newVersionReadyAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showUpdateAppProgress();
                    new RootUtil.InstallApkTask().execute(updateFile.getPath());
                }
            });
            builder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Remember a time two days from now.
                    Date now = new Date();
                    Calendar c = Calendar.getInstance();
                    c.setTime(now);
                    c.add(Calendar.DAY_OF_YEAR, 2);
                    long after2days = c.getTime().getTime();
                    SecurePreferences.savePreferences(MainActivity.this, "apk_install_dialog_dismissed_time", after2days);
                }
            });

            newVersionReadyAlert = builder.create();
        }

        if (!newVersionReadyAlert.isShowing() && !isInstallingUpdate) {
            newVersionReadyAlert.show();
        }
    }
}

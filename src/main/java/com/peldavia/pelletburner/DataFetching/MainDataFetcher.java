/*
 * Polls a pellet burner controller on a background loop and hands the results to the
 * OnDataFetchedListener of its base class. getRunner builds the runner, and startFetching stores
 * and starts it. Each runner pass goes down one of two paths. The packet path, always taken here
 * because hasCustomRequestProtocol returns true, asks for one identified packet and sorts its keys
 * into operation, setup and consumption maps. The fallback path issues one request per group.
 * These three maps persist and build up from pass to pass. quickUpdate reuses the stored runner on
 * a thread of its own, so startFetching has to be called first.
 */
package com.peldavia.pelletburner.DataFetching;

import android.content.Context;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.Utils;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.MainActivity;
import com.peldavia.pelletburner.develop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainDataFetcher extends ControllerDataFetcher {

    public static final String[] customIdentifiers = new String[] {"boiler_temp", "boiler_ref", "content", "dhw_temp",
            "dhw_ref", "dhw_valve_state", "state", "substate_sec", "substate", "ash_clean", "compressor_clean",
            "boiler_pump_state", "house_valve_state", "house_pump_state", "house2_pump_state", "exhaust_speed", "off_on_alarm",
            "chill_out", "external_temp", "forward_temp", "forward_ref", "mean_out_temp", "distance", "pressure",
            "feed_high", "feed_low", "oxygen", "oxygen_ref", "photo_level", "corr_low", "corr_high", "power_kw",
            "return_temp", "flow1", "corr_medium", "shaft_temp", "power_pct", "smoke_temp", "internet_uptime",
            "sun_pumpspeed", "sun_temp", "sun2_temp", "sun_power_kw", "sun_dhw_temp", "city", "outdoor_temp", "house2_valve_state",
            "clouds", "mean2_out_temp", "humidity", "wind_direction", "chill2_out", "air_pressure", "wind_speed",
            "forward2_temp", "forward2_ref","boiler.diff_over", "auger.kw_min", "auger.kw_max", "auger.auger_capacity",
            "hot_water.diff_under", "hot_water.output", "hot_water.timer", "regulation.boiler_gain_i", "regulation.boiler_gain_p",
            "hopper.trip1", "hopper.trip2", "hopper.auger_capacity",
            "wifi.router", "cleaning.output_ash", "cleaning.output_burner", "cleaning.output_boiler1", "cleaning.output_boiler2",
            "cleaning.pressure_t7", "pump.output", "pump.start_temp_run", "pump.start_temp_idle", "weather.active",
            "weather.output_pump", "weather.output_up", "weather.output_down",
            "weather2.active", "weather2.output_pump", "weather2.output_up", "weather2.output_down",
            "fan.output_exhaust", "fan.exhaust_10", "fan.exhaust_50", "fan.exhaust_100",
            "sun.output_pump", "sun.output_excess",
            "consumption_midnight", "consumption_total", "consumption_heat_vvb",
            "time",
            "sun_pump_state", "sun_surplus_state",
            "weather1_out", "weather2_out", "forbrug_trip_ned", "calorifere.exhaust_temp", "co_level",
            "inlet_speed",
            "t1_temp", "wifi_load", "air_quality",
            "hopper_min",
            "compressor_countdown", "drift.vacuum_aktiv", "asd", "drift.askeskuffekontakt", "drift.askeskuffe_minutter",
            "boiler.timer", "vac.vacuum_min", "vac.vacuum_max", "hopper.distance_max", "wanted_temp",
            "boiler.reduction", "reduction", "rssi", "room_sensor_selected", "boiler.boost_period", "boiler.boost_temp", "airflow",
            "fan_speed_percent", "airflow_max_percent", "boiler_vacuum"};

    /**
     * Setup group prefixes. On the fallback path each one is requested as "prefix.*".
     */
    public static final String[] setupParams = new String[]
            {"boiler", "auger", "hot_water", "regulation", "hopper", "cleaning", "pump", "weather", "weather2", "fan", "sun"};

    /**
     * Consumption request names, passed one at a time to fetchConsumptionData.
     */
    public static final String[] consumptionParams = new String[]{"total_days", "total_years", "dhw_days"};

    /**
     * The timestamps feed the timing log lines. counter makes the fetchOperaionData override act
     * only on every other call.
     */
    long operationTimeStart = 0, allDataFetchTime = 0;
    int counter = 0;
    /**
     * Counts runner passes. The packet path reads it to fetch info items on every third pass.
     */
    private int loopCounter = 0;
    quickUpdateListener quickUpdateListener;
    ControllerVersionManager verMan ;

    /**
     * Filled by parseCustomPacketAndNotify and never cleared. Keys missing from a later packet
     * keep their old values. The same map instances are handed to the listener each pass.
     */
    private Map<String, String> operationMap;
    private Map<String, Map<String, String>> setupMaps;
    private Map<String, String> consumptionMap;

    public MainDataFetcher(Context context) {
        super();
        initMaps();
        verMan = new ControllerVersionManager(context);
    }

    public void setQuickUpdateListener(MainDataFetcher.quickUpdateListener quickUpdateListener) {
        this.quickUpdateListener = quickUpdateListener;
    }

    public boolean hasCustomRequestProtocol() {
        return true;
    }

    private void initMaps() {
        operationMap = new HashMap<String, String>();
        setupMaps = new HashMap<String, Map<String, String>>();
        consumptionMap = new HashMap<String, String>();
    }

    @Override
    public DataFetcherRunner getRunner() {
        DataFetcherRunner runner = new DataFetcherRunner(this) {
            // Pauses when the base pause flag is set, when the main activity is not visible, when
            // develop mode is on, or when the connection is disconnected.
            @Override
            boolean shouldPauseCommunication() {
                return super.shouldPauseCommunication()
                        || !MainActivity.getMainActivityVisible()
                        || develop.isInDevelopMode()
                        || ControllerConnection.getInstance().getState() == State.DISCONNECTED;
            }

            // run() calls this in a loop for as long as the fetcher is running. The 3000 ms pause
            // on the packet path is the only thing that paces that loop.
            @Override
            void doFetches() {
                if (hasCustomRequestProtocol()) {
                    pause(3000);
                    parseCustomPacketAndNotify();
                } else {
                    fetchWithoutCustomMainViewPacket();
                }
                // Wraps to 0 once the count passes 100000 so it stays bounded. The modulo-3 check
                // in parseCustomPacketAndNotify keeps working after the wrap.
                loopCounter++;
                if (loopCounter > 100000) {
                    loopCounter = 0;
                }
            }

            // Times one full cycle. Connected, visible and unpaused: advanced data, then one setup
            // group per param with an operation request before each, then the consumption groups,
            // info items, the wifi router value and finally the all-fetched notice. Otherwise it
            // falls back to a lighter path or a wait.
            public void fetchWithoutCustomMainViewPacket() {
                try {
                    allDataFetchTime = System.nanoTime();
                    if (!shouldPauseCommunication()
                            && ControllerConnection.getInstance().getState() == State.CONNECTED
                            && App.isAppVisible()) {
                        fetchAdvancedOperaionData("*");
                        pause(200);
                        // Requests operation data before every group so state stays fresh during
                        // the long cycle. Because of the every-other-call override, only half of
                        // these calls actually reach the controller.
                        for (String param : setupParams) {
                            if (!shouldPauseCommunication()) {
                                fetchOperaionData("*");
                                pause(200);
                                fetchSetupData(param, "*");
                            }
                        }
                        for (String param : consumptionParams) {
                            if (!shouldPauseCommunication()) {
                                pause(200);
                                fetchOperaionData("*");
                                pause(200);
                                fetchConsumptionData(param);
                            }
                        }
                        if (!shouldPauseCommunication()) {
                            pause(200);
                            fetchInfoItems();
                        }
                        if (!shouldPauseCommunication()) {
                            pause(200);
                            checkV13Wifi();
                        }
                        notififyAllDatafethced();
                    } else {
                        // Paused but still connected and visible: only the wifi value and
                        // operation data are fetched, then the 8000 ms wait slows polling. Not
                        // connected or not visible: the loop just idles for 1000 ms.
                        if (ControllerConnection.getInstance().getState() == State.CONNECTED
                                && App.isAppVisible()) {
                            checkV13Wifi();
                            pause(200);
                            fetchOperaionData("*");
                            pause(8000);
                        } else {
                            pause(1000);
                        }
                    }
                    Logs.getInstance().createLog("main timelog", "All data fetched after " + Utils.logTimeSpan("", allDataFetchTime, System.nanoTime()) + "ms");
                } catch (Exception e) {
                    // Any exception ends this cycle. The 1000 ms pause keeps the outer loop from
                    // spinning fast on a repeated error.
                    Logs.getInstance().createLog("An exception happened in the MainDataFetcher " + e.toString());
                    pause(1000);
                }
            }

            // Does nothing while disconnected or while the app is not visible. It also returns
            // early if the connection's own pauseCommunication flag is set.
            public void parseCustomPacketAndNotify() {
                try {
                    if (ControllerConnection.getInstance().getState() != State.DISCONNECTED && App.isAppVisible()) {
                        if (ControllerConnection.getInstance().pauseCommunication.get()) {
                            return;
                        }
                        Map<String, String> map = ControllerConnection.getInstance().requestF11Identified();
                        for (Map.Entry<String, String> m : map.entrySet()) {
                            String udpValue = m.getKey();
                            String value = m.getValue();
                            // The checks run in order. A dotted key such as "boiler.diff_over" is
                            // a setup value. Otherwise a key starting with "consumption", such as
                            // "consumption_total", goes to the consumption map. Anything else,
                            // such as "boiler_temp", is operation data.
                            if (udpValue.contains(".")) {
                                addSetupValue(udpValue, value);
                            } else if (udpValue.startsWith("consumption")) {
                                consumptionMap.put(udpValue, value);
                            } else {
                                operationMap.put(udpValue, value);
                            }
                        }
                        // The same operationMap serves both the advanced and the plain operation
                        // callbacks. Each setup prefix gets its own callback, keyed by that
                        // prefix.
                        if (onDataFetchedListener != null) {
                            onDataFetchedListener.onAdvancedOperationDataFethced(operationMap);
                            onDataFetchedListener.onOperationDataFethced(operationMap);
                            for (Map.Entry<String, Map<String, String>> m : setupMaps.entrySet()) {
                                onDataFetchedListener.onSetupValuesFethced(m.getValue(), m.getKey());
                            }
                            onDataFetchedListener.onConsumptionDataFetchedFromCustumPacket(consumptionMap);
                        }

                        if (!shouldPauseCommunication()) {
                            // Info items are fetched on passes 0, 3, 6 and so on, because
                            // loopCounter is incremented only after this pass ends.
                            if (loopCounter % 3 == 0) {
                                pause(1000);
                                fetchInfoItems();
                            }
                        }
                    }

                } catch (ParseException e) {
                    Logs.getInstance().createLog(e.toString());
                } catch (IOException e) {
                    Logs.getInstance().createLog(e.toString());
                }
            }

            // Stores a dotted value under its prefix, creating the inner map on first use. For
            // example, "hot_water.output" goes to setupMaps["hot_water"]["output"].
            public void addSetupValue(String udpValue, String value) {
                if (needsToMapOutputs(udpValue)) {
                    try {
                        // The raw value is used as an index into outputMappings. For example, "2"
                        // becomes outputMappings[2] = 6, so "6" is stored. A value that is not a
                        // number, or that is outside 0–33, is logged and stored unchanged.
                        value = String.valueOf(outputMappings[Integer.parseInt(value)]);
                    } catch (Exception e) {
                        Logs.getInstance().createLog("Could not map output -- " + e.toString());
                    }
                }
                // Only the first two dot-separated parts are used. For "a.b.c", the prefix is "a"
                // and the id is "b".
                String prefix = udpValue.split("\\.")[0];
                String id = udpValue.split("\\.")[1];
                Map<String, String> setupMap = setupMaps.get(prefix);
                if (setupMap == null) {
                    setupMaps.put(prefix, new HashMap<String, String>());
                    setupMap = setupMaps.get(prefix);
                }

                setupMap.put(id, value);
            }

            // Exact string match against outputSetupValues. Only those keys are remapped.
            public boolean needsToMapOutputs(String udpValue) {
                for (String output : outputSetupValues) {
                    if (udpValue.equals(output)) {
                        return true;
                    }
                }
                return false;
            }
        };
        return runner;
    }

    /**
     * Reads the wifi router setup value from the controller.
     */
    public void checkV13Wifi() {
        fetchSetupData("wifi", "router");
    }

    /**
     * Only even counts fetch, so call 0 fetches, call 1 is skipped and call 2 fetches. The log
     * shows the time since the last real fetch. On the first call the start time is still 0.
     */
    @Override
    protected void fetchOperaionData(String values) {
        if (counter++ % 2 == 0) {
            Logs.getInstance().createLog("main timelog", "State updated after " + Utils.logTimeSpan("", operationTimeStart, System.nanoTime()) + "ms");
            super.fetchOperaionData(values);
            operationTimeStart = System.nanoTime();
        }
    }

    /**
     * Adds a 200 ms gap after every setup read. This also holds in quickUpdate, which has no
     * pauses of its own between requests.
     */
    @Override
    protected void fetchSetupData(String prefix, String values) {
        super.fetchSetupData(prefix, values);
        pause(200);
    }

    /**
     * Runs one fetch cycle at once on a new thread, with the listener called before and after. On
     * the packet path this calls doFetches on the stored runner, which is null until startFetching
     * has run, and it still includes the 3000 ms pause. That cycle can overlap with the runner
     * thread, and both write the same maps.
     */
    public void quickUpdate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long start = System.nanoTime();
                if (quickUpdateListener != null) {
                    quickUpdateListener.onStartetQuickUpdate();
                }
                Logs.getInstance().createLog("Started the quickupdate");
                if (hasCustomRequestProtocol()) {
                    runner.doFetches();
                } else {
                    fetchAdvancedOperaionData("*");
                    for (String param : setupParams) {
                        fetchSetupData(param, "*");
                    }
                    for (String param : consumptionParams) {
                        fetchConsumptionData(param);
                    }
                    fetchInfoItems();
                    notififyAllDatafethced();
                }

                if (quickUpdateListener != null) {
                    quickUpdateListener.onEndedQuickUpdate();
                }
                Logs.getInstance().createLog("ended the quickupdate");
                Logs.getInstance().createLog("quickupdate took : " + Utils.logTimeSpan("", start, System.nanoTime()));

            }
        }).start();
    }


    /**EVENT INTERFACES**/


    public interface quickUpdateListener {
        public void onStartetQuickUpdate();

        public void onEndedQuickUpdate();
    }

    /**
     * Setup keys whose values are output numbers that addSetupValue translates through
     * outputMappings.
     */
    public static final String[] outputSetupValues = new String[] {
            "hot_water.output",
            "cleaning.output_ash",
            "cleaning.output_burner",
            "cleaning.output_boiler1",
            "cleaning.output_boiler2",
            "pump.output",
            "weather.output_pump",
            "weather.output_up",
            "weather.output_down",
            "weather2.output_pump",
            "weather2.output_up",
            "weather2.output_down",
            "fan.output_exhaust",
            "sun.output_pump",
            "sun.output_excess",
    };
    /**
     * Lookup table with 34 entries, indexed by the raw output value. A raw value outside 0–33 is
     * left untranslated.
     */
    public static final int[] outputMappings = new int[] {
            0, 5,
            6, 0,
            0, 7,
            0, 8,
            0, 9,
            0, 10,
            0, 11,
            0, 12,
            0, 13,
            0, 14,
            0, 15,
            0, 16,
            0, 17,
            0, 18,
            0, 19,
            0, 20,
            0, 0,
    };
}

/*
 * Declares what both controller data models offer: replace one menu value, load menu fields, read
 * the front data map and list one menu's fields. It also holds constant name lists, which are
 * implicitly public static final as interface fields. f11Identifiers names the front data keys;
 * some are flat, like "boiler_temp", and others carry a menu prefix with a dot, like
 * "pump.output". The other arrays list menu names: a full set, a smaller airMenus set, and min/max
 * variants of each.
 */
package com.peldavia.pelletburner.datamodel;

import java.util.ArrayList;
import java.util.Map;

/**
 * Common contract for controller data models, with the known front data identifiers and menu names.
 */
public interface IControllerDataModel {

    //@formatter:off
    String[] f11Identifiers = {
        "boiler_temp",
        "boiler_ref",
        "content",
        "dhw_temp",
        "dhw_ref",
        "dhw_valve_state",
        "state",
        "substate_sec",
        "substate",
        "ash_clean",
        "compressor_clean",
        "boiler_pump_state",
        "house_valve_state",
        "house_pump_state",
        "house2_pump_state",
        "exhaust_speed",
        "off_on_alarm",
        "chill_out",
        "external_temp",
        "forward_temp",
        "forward_ref",
        "mean_out_temp",
        "distance",
        "pressure",
        "feed_high",
        "feed_low",
        "oxygen",
        "oxygen_ref",
        "photo_level",
        "corr_low",
        "corr_high",
        "power_kw",
        "return_temp",
        "flow1",
        "corr_medium",
        "shaft_temp",
        "power_pct",
        "smoke_temp",
        "internet_uptime",
        "sun_pumpspeed",
        "sun_temp",
        "sun2_temp",
        "sun_power_kw",
        "sun_dhw_temp",
        "city",
        "outdoor_temp",
        "house2_valve_state",
        "clouds",
        "mean2_out_temp",
        "humidity",
        "wind_direction",
        "chill2_out",
        "air_pressure",
        "wind_speed",
        "forward2_temp",
        "forward2_ref",
        "diff_over",
        "kw_min",
        "kw_max",
        "auger.auger_capacity",
        "diff_under",
        "output",
        "hot_water.timer",
        "boiler_gain_i",
        "boiler_gain_p",
        "trip1",
        "trip2",
        "auger_capacity",
        "wifi.router",
        "cleaning.output_ash",
        "cleaning.output_burner",
        "cleaning.output_boiler1",
        "cleaning.output_boiler2",
        "cleaning.pressure_t7",
        "pump.output",
        "pump.start_temp_run",
        "pump.start_temp_idle",
        "weather.active",
        "weather.output_pump",
        "weather.output_up",
        "weather.output_down",
        "weather2.active",
        "weather2.output_pump",
        "weather2.output_up",
        "weather2.output_down",
        "fan.output_exhaust",
        "fan.exhaust_10",
        "fan.exhaust_50",
        "fan.exhaust_100",
        "sun.output_pump",
        "sun.output_excess",
        "consumption",
        "consumption_total",
        "consumption_heat_vvb",
        "time",
        "sun_pump_state",
        "sun_surplus_state",
        "weather1_out",
        "weather2_out",
        "forbrug_trip_ned",
        "calorifere.exhaust_temp",
        "co_level",
        "inlet_speed",
        "t1_temp",
        "wifi_load",
        "air_quality",
        "hopper_min",
        "compressor_countdown",
        "drift.vacuum_aktiv",
        "asd",
        "drift.askeskuffekontakt",
        "drift.askeskuffe_minutter",
        "boiler.timer",
        "vac.vacuum_min",
        "vac.vacuum_max",
        "hopper.distance_max",
        "wanted_temp",
        "boiler.reduction",
        "reduction",
        "rssi",
        "room_sensor_selected",
        "boiler.boost_period",
        "boiler.boost_temp",
        "airflow",
        "fan_speed_percent",
        "airflow_max_percent",
        "boiler_vacuum",
        "apk_version",
        "apk_filesize",
        "upload_busy",
        "download_busy",
        "output_test_flag",
        "networkstatus",
        "airref"
    };

    /**
     * Holds every name in controllerMenus except "calorifere", with "hot_water" placed right after
     * "boiler".
     */
    String[] minMaxMenus = {
        "boiler",
        "hot_water",
        "regulation",
        "oxygen",
        "cleaning",
        "hopper",
        "fan",
        "auger",
        "ignition",
        "pump",
        "vacuum",
        "weather",
        "weather2",
        "sun",
        "alarm"
    };

    /**
     * Holds the same eleven names, in the same order, as airMenus.
     */
    String[] minMaxAirMenus = {
        "boiler",
        "alarm",
        "calorifere",
        "regulation",
        "oxygen",
        "cleaning",
        "hopper",
        "fan",
        "auger",
        "ignition",
        "vacuum"
    };

    /**
     * The widest menu list; every name in the other three menu arrays appears here.
     */
    String[] controllerMenus = {
        "boiler",
        "alarm",
        "calorifere",
        "hot_water",
        "regulation",
        "oxygen",
        "cleaning",
        "hopper",
        "fan",
        "auger",
        "ignition",
        "pump",
        "vacuum",
        "weather",
        "weather2",
        "sun",
        "alarm"
    };

    /**
     * Contains the names of controllerMenus without hot_water, pump, weather, weather2 and sun.
     */
    String[] airMenus = {
        "boiler",
        "alarm",
        "calorifere",
        "regulation",
        "oxygen",
        "cleaning",
        "hopper",
        "fan",
        "auger",
        "ignition",
        "vacuum"
    };

    /**
     * Update a single field
     * @param field field key (menu.name)
     * @param value field value
     */
    void updateSingle(String field, String value);

    /**
     * Both implementations store each field under its menu.name key, so a field with the same menu
     * and name replaces the stored object, along with its value and read time.
     */
    void updateMenus(ArrayList<MenuField> fields);

    /**
     * Both implementations return their live map, and updateFrontData merges new entries into that
     * same map.
     */
    Map<String, String> getFrontData();

    /**
     * Both implementations return a new list of the fields whose key starts with the menu name
     * plus a dot, in hash map order, or an empty list when none match.
     */
    ArrayList<MenuField> getMenu(String menu);

}

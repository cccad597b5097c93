/*
 * Holds display data for named readings: a language reference for the title, a unit reference, an
 * optional decimal count and the latest value. It also keeps static lookup tables of these
 * readings, grouped by area and filled once by the static initializer. Getters translate the title
 * and unit through LanguageLoaderSingleton. Values pass through checkRoundOfAndNA, which turns
 * null into an empty string, shows two fixed degree readings as N/A and cuts off extra decimals. A
 * Parameter can also carry a second key, unit and value for a wanted reading. checkAllPreferences
 * uses the tables to clear stored selections whose key no longer names a known parameter.
 */
package com.peldavia.common.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Parameter {
	private static final String TAG = Parameter.class.getSimpleName();
	public static Map<String, Parameter> boiler = null;
	public static Map<String, Parameter> weather = null;
	public static Map<String, Parameter> DHW = null;
	public static Map<String, Parameter> Hopper = null;
    public static Map<String, Parameter> rtb_air = null;
	public static Map<String, Parameter> zoneTableParams = null;
	/**
	 * Maps a group name to one or more of the tables above. The "regulation" group spans two
	 * tables, so a lookup by key has to search each element of the array.
	 */
	public static Map<String, Map<String, Parameter>[] > parameterMaps = null;
	
	/**
	 * -1 means no decimal count was given, so values are shown as stored. Only the three-argument
	 * constructor changes it.
	 */
	int NumberOfDecimals = -1;
	/**
	 * Raw string as set from outside. Formatting is applied only on read, so the stored value
	 * keeps all its digits.
	 */
	String value;
	String unit;
	String langRef;
	String wantedKey;
	String wantedValue;
    String wantedUnit;
	
	/**
	 * Truncates rather than rounds: "45.678" with 1 gives "45.6", and with 0 gives "45". A value
	 * without a dot is returned unchanged. Only the first two dot-separated parts are used.
	 */
	public String getStringWithNumberOfDecimals(String value, int numberOfDecimals) {
		String[] split = value.split("\\.");
		if(split.length <= 1) return value;
		if(numberOfDecimals == 0) return split[0];
		String decimalPart = split[1].substring(0, numberOfDecimals);
		return split[0] + "." + decimalPart;
	}
	
	/**
	 * Decimals only affect display. For example, 0 makes "123.7" show as "123".
	 */
	public Parameter(String langRef, String unit, int decimals) {
		this(langRef, unit);
		NumberOfDecimals = decimals;
	};

	public Parameter(String langRef, String unit) {
		this.langRef = langRef;
		this.unit = unit;
	}

	/**
	 * Translates on every call, so a change of language shows up without rebuilding the tables.
	 */
	public String getLangRef() {
		return LanguageLoaderSingleton.getStringFromLanguage(langRef);
	}

	public void setLangRef(String langRef) {
		this.langRef = langRef;
	}

	public String getValue() {
		return checkRoundOfAndNA(value);
	}
	
	/**
	 * Shared by getValue and getWantedValue, so the main parameter's unit and decimal count also
	 * govern the wanted value. The N/A check compares exact strings, so "999.90" is not matched
	 * and is truncated like any other value.
	 */
	public String checkRoundOfAndNA(String value) {
		if(value == null) return "";
		if((value.equals("999.9") || value.equals("999.8")) && (unit.equals("LNG_DEGREE"))) return "N/A"; // FORMAT IS ONLY JUST HARDCODED WITHOUT LANGUAGE!
		if (NumberOfDecimals != -1) {  
			return getStringWithNumberOfDecimals(value, NumberOfDecimals);
		}
		return  value;
	}
	
	/**
	 * Keeps the translated title up to its first "(" and appends the unit in parentheses only when
	 * the unit is non-empty. For example, title "Name (x)" with unit "kg" gives "Name  (kg)",
	 * because the space before "(" is kept.
	 */
	public String getTitleAndUnit() {
		return getLangRef().split("\\(")[0]+(getUnit().equals("") ? "" : " ("+getUnit()+")");
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A lookup result equal to the text "null" becomes an empty string. Any other result has its
	 * parentheses stripped, so "(kg)" becomes "kg".
	 */
	public String getUnit() {
		String str = LanguageLoaderSingleton.getStringFromLanguage(unit);
		return !str.equals("null") ? str.replace("(", "").replace(")", "") : "";
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getRawUnitLangRef() {
		return unit;
	}

	public String getWanted() {
		return wantedKey;
	}

	/**
	 * Stores only the key and unit of the wanted reading. Its value arrives separately through
	 * setWantedValue.
	 */
	public void setWanted(String wanted, String unit) {
		this.wantedKey = wanted;
		this.wantedUnit = unit;
	}

	/**
	 * returns the key for the wanted parameter
	 * @return key
	 */
	public String getWantedKey() {
		return wantedKey;
	}

	/**
	 * returns the set wanted parameter value
	 * @return parameter value
	 */
	public String getWantedValue() {
		return checkRoundOfAndNA(wantedValue);
	}

	/**
	 * sets a new value for the wanted parameter
	 * @param wantedValue a string containing the new value for the wanted parameter
	 */
	public void setWantedValue(String wantedValue) {
		this.wantedValue = wantedValue;
	}

	/**
	 * returns the unit for the parameter in normal readable form and not hashed to some langref-key!
	 * @return unit of the parameter
	 */
	public String getWantedUnit() {
		return LanguageLoaderSingleton.getStringFromLanguage(unit).replace("(", "").replace(")", "");
	}

	public String getRawWantedUnit() {
		return unit;
	}

    /**
     * Checks preference slots named like "kedel1" to "kedel10" against the matching table. rtb_air
     * and zoneTableParams are not checked here.
     */
    public static void checkAllPreferences(Context context) {
        checkPreferences(context, "kedel", boiler);
        checkPreferences(context, "vvb", DHW);
        checkPreferences(context, "silo", Hopper);
        checkPreferences(context, "vejr", weather);
    }

    /**
     * Clears every saved parameter selection that is not among the possible parameters
     * in the given parameter set.
     * @param context
     * @param prefString
     * @param map
     */
    private static void checkPreferences(Context context, String prefString, Map<String, Parameter> map) {
        // Slot names are 1-based: i = 0 gives the suffix "1".
        for(int i = 0; i < 10; i++){
            String pref = prefString+(i+1);
            try{
                String s = SecurePreferences.getStringPreference(context, pref);
                // An empty string is both the default for a missing key and the marker for a
                // cleared slot, so such slots are skipped without a lookup.
                if(s.equals("")){
                    continue;
                }

                Parameter p = map.get(s);

                if(p == null){ // p is null because s is not a known parameter key
                    SecurePreferences.savePreferences(context, pref, "");
                }
            }catch (Exception e){
                SecurePreferences.savePreferences(context, pref, "");
            }
        }
    }

	@Override
	public String toString() {
		// Uses the raw langRef, not the translation, cut at its first "(". Value and unit are
		// joined without a space: "12" and "kg" give "12kg".
		return langRef.split("\\(")[0] + " " + getValue() + getUnit();
	}

	/**
	 * returns the value and unit correctly formatted
	 * @return value and unit able to display to for example the user
	 */
	public String getValueAndUnit() {
		return getValue() + getUnit();
	}

    static {
        // The static block runs once when the class is loaded, so the tables are created and
        // filled before any static method or constructor call can use them.
        boiler = new HashMap<>();
        weather = new HashMap<>();
        DHW = new HashMap<>();
        Hopper = new HashMap<>();
        rtb_air = new HashMap<>();
        zoneTableParams = new HashMap<>();

        // Entries built with 0 decimals show whole numbers, and those built with 1 show one digit
        // after the dot.
        boiler.put("smoke_temp", new Parameter("lng_boil_3", "LNG_DEGREE",0));
        boiler.put("power_pct", new Parameter("lng_boil_4", "LNG_PERCENT"));
        boiler.put("power_kw", new Parameter("lng_boil_5", "LNG_KW",1));
        boiler.put("photo_level", new Parameter("lng_boil_6", "LNG_LUX"));
        boiler.put("shaft_temp", new Parameter("lng_boil_7", "LNG_DEGREE"));
        boiler.put("internet_uptime", new Parameter("lng_boil_9", "LNG_PERCENT"));
        boiler.put("flow1", new Parameter("lng_boil_10", "LNG_LITER"));
        boiler.put("", new Parameter("lng_boil_11", "LNG_DEGREE"));
        boiler.put("oxygen", new Parameter("lng_boil_12", "LNG_PERCENT"));
        boiler.put("corr_low", new Parameter("lng_boil_14", "LNG_GRAM"));
        boiler.put("corr_medium", new Parameter("lng_boil_15", "LNG_GRAM"));
        boiler.put("corr_high", new Parameter("lng_boil_16", "LNG_GRAM"));
        boiler.put("return_temp", new Parameter("lng_boil_17", "LNG_DEGREE"));
        boiler.put("boiler_gain_p", new Parameter("lng_boil_18", ""));
        boiler.put("boiler_gain_i", new Parameter("lng_boil_19", ""));
        boiler.put("", new Parameter("lng_boil_20", "LNG_DEGREE"));
        boiler.put("diff_over", new Parameter("lng_boil_21", "LNG_DEGREE"));
        boiler.put("co_level", new Parameter("lng_boil_23", "lng_bp"));
        boiler.put("", new Parameter("lng_boil_0", ""));
        boiler.put("fan_speed_percent", new Parameter("LNG_SETUP_KOMP_RENS_EFFEKT", "LNG_PERCENT"));
        boiler.put("airflow", new Parameter("LNG_AIR_FLOW", "LNG_CUBIT_METER_HOUR"));
        boiler.put("boiler_vacuum", new Parameter("drift_boiler_vacuum", "LNG_PA"));
        // get() depends on the oxygen and airflow entries having been put above, and attaches a
        // second key and unit to each.
        boiler.get("oxygen").setWanted("oxygen_ref", "LNG_PERCENT");
        boiler.get("airflow").setWanted("airref", "LNG_CUBIT_METER_HOUR");

        Hopper.put("auger_capacity", new Parameter("lng_hopper_2", "LNG_GRAM"));
        Hopper.put("consumption", new Parameter("lng_hopper_3", "LNG_KG"));
        Hopper.put("consumption_total", new Parameter("lng_hopper_4", "LNG_KG"));
        Hopper.put("trip1", new Parameter("lng_hopper_5", "LNG_KG"));
        Hopper.put("", new Parameter("lng_hopper_6", "LNG_DEGREE"));
        Hopper.put("kw_min", new Parameter("lng_hopper_7", "LNG_KW"));
        Hopper.put("kw_max", new Parameter("lng_hopper_8", "LNG_KW"));
        Hopper.put("feed_low", new Parameter("lng_hopper_9", "LNG_PERCENT"));
        Hopper.put("feed_high", new Parameter("lng_hopper_10", "LNG_PERCENT"));
        Hopper.put("", new Parameter("lng_hopper_11", "LNG_DEGREE"));
        Hopper.put("", new Parameter("lng_hopper_12", "LNG_DEGREE"));
        Hopper.put("trip2", new Parameter("lng_hopper_13", "LNG_KG"));
        Hopper.put("distance", new Parameter("lng_hopper_14", "LNG_CM"));
        Hopper.put("", new Parameter("lng_hopper_15", "LNG_DEGREE"));
        Hopper.put("", new Parameter("lng_hopper_16", "LNG_DEGREE"));
        Hopper.put("", new Parameter("lng_hopper_17", "LNG_DEGREE"));
        Hopper.put("", new Parameter("lng_hopper_18", "LNG_DEGREE"));
        Hopper.put("", new Parameter("lng_hopper_0", ""));
        Hopper.put("pressure", new Parameter("lng_pressure", "LNG_BAR"));

        DHW.put("diff_under", new Parameter("lng_dhw_3", "LNG_DEGREE"));
        DHW.put("consumption_heat_vvb", new Parameter("lng_dhw_4", "LNG_PERCENT"));
        DHW.put("", new Parameter("lng_dhw_5", "LNG_DEGREE"));
        DHW.put("output", new Parameter("lng_dhw_6", ""));
        DHW.put("sun_temp", new Parameter("lng_dhw_7", "LNG_DEGREE"));
        DHW.put("sun_dhw_temp", new Parameter("lng_dhw_8", "LNG_DEGREE"));
        DHW.put("sun2_temp", new Parameter("lng_dhw_9", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_10", "LNG_DEGREE"));
        DHW.put("sun_pumpspeed", new Parameter("lng_dhw_11", "LNG_PERCENT"));
        DHW.put("sun_power_kw", new Parameter("lng_dhw_12", "LNG_KW"));
        DHW.put("", new Parameter("lng_dhw_13", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_14", "LNG_PERCENT"));
        DHW.put("", new Parameter("lng_dhw_15", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_16", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_17", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_18", "LNG_DEGREE"));
        DHW.put("", new Parameter("lng_dhw_0", ""));

        weather.put("wind_speed", new Parameter("lng_weather_2", "LNG_METERSECOND"));
        weather.put("wind_direction", new Parameter("lng_weather_3", ""));
        weather.put("humidity", new Parameter("lng_weather_4", "LNG_PERCENT"));
        weather.put("air_pressure", new Parameter("lng_weather_5", "LNG_HPA"));
        weather.put("mean_out_temp", new Parameter("lng_weather_6", "LNG_DEGREE"));
        weather.put("external_temp", new Parameter("lng_weather_7", "LNG_DEGREE",1));
        weather.put("chill_out", new Parameter("lng_weather_8", "LNG_DEGREE"));
        weather.put("clouds", new Parameter("lng_weather_9", "LNG_PERCENT"));
        weather.put("forward_temp", new Parameter("lng_weather_10", "LNG_DEGREE"));
        weather.put("mean2_out_temp", new Parameter("lng_weather_11", "LNG_DEGREE"));
        weather.put("chill2_out", new Parameter("lng_weather_12", "LNG_DEGREE"));
        weather.put("forward2_temp", new Parameter("lng_weather_13", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_14", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_15", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_16", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_17", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_18", "LNG_DEGREE"));
        weather.put("", new Parameter("lng_weather_0", ""));
        weather.get("forward_temp").setWanted("forward_ref", "LNG_DEGREE");
        weather.get("forward2_temp").setWanted("forward2_ref", "LNG_DEGREE");

        // The arrays hold the same map objects as the static fields, so entries added to rtb_air
        // further down are also visible through the "air" group.
        parameterMaps = new HashMap<>();
        parameterMaps.put("boiler", new Map[] {boiler});
        parameterMaps.put("hopper", new Map[] {Hopper});
        parameterMaps.put("regulation", new Map[] {boiler, Hopper});
        parameterMaps.put("auger", new Map[] {Hopper});
        parameterMaps.put("hot_water", new Map[] {DHW});
        parameterMaps.put("air",new Map[]{rtb_air});

        // Several keys share one language reference, for example forward_ref and forward2_ref, so
        // titles alone do not tell the two zones apart.
        zoneTableParams.put("forward_ref", new Parameter("weather_table_wanted_t6", "LNG_DEGREE"));
        zoneTableParams.put("forward_temp", new Parameter("weather_table_actual_t6", "LNG_DEGREE"));
        zoneTableParams.put("house_valve_state", new Parameter("weather_table_valve", "LNG_PERCENT"));
        zoneTableParams.put("chill_out", new Parameter("weather_table_actual_t5", "LNG_DEGREE"));
        zoneTableParams.put("weather1_out", new Parameter("lng_weather_calc", "LNG_DEGREE"));
        zoneTableParams.put("forward2_ref", new Parameter("weather_table_wanted_t6", "LNG_DEGREE"));
        zoneTableParams.put("forward2_temp", new Parameter("weather_table_actual_t6", "LNG_DEGREE"));
        zoneTableParams.put("house2_valve_state", new Parameter("weather_table_valve", "LNG_PERCENT"));
        zoneTableParams.put("chill2_out", new Parameter("weather_table_actual_t5", "LNG_DEGREE"));
        zoneTableParams.put("weather2_out", new Parameter("lng_weather_calc", "LNG_DEGREE"));


        // Reuses boiler and hopper language references, but the correction entries here use a
        // percent unit where the boiler table uses grams.
        rtb_air.put("oxygen",new Parameter("lng_boil_12","LNG_PERCENT"));
        rtb_air.put("corr_low", new Parameter("lng_boil_14", "LNG_PERCENT"));
        rtb_air.put("corr_medium", new Parameter("lng_boil_15", "LNG_PERCENT"));
        rtb_air.put("corr_high", new Parameter("lng_boil_16", "LNG_PERCENT"));
        rtb_air.put("distance", new Parameter("lng_hopper_14", "LNG_CM"));
        rtb_air.put("content", new Parameter("lng_hopper_1", "LNG_KG"));
        rtb_air.put("smoke_temp", new Parameter("lng_boil_3", "LNG_DEGREE",0));
        rtb_air.put("power_pct", new Parameter("lng_boil_4", "LNG_PERCENT"));
        rtb_air.put("power_kw", new Parameter("lng_boil_5", "LNG_KW",1));
        rtb_air.put("photo_level", new Parameter("lng_boil_6", "LNG_LUX"));
        rtb_air.put("shaft_temp", new Parameter("lng_boil_7", "LNG_DEGREE"));
        rtb_air.put("internet_uptime", new Parameter("lng_boil_9", "LNG_PERCENT"));
    }
}

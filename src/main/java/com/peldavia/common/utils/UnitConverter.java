/*
 * Converts metric values read from the device into US customary units, and user input back into
 * metric, keyed by the same parameter identifiers the app uses. A shared static table maps each
 * identifier to a unit code: it starts with fixed graph-index and operating-value entries, gains
 * entries from the Parameter maps when the singleton is first built, and gains more per settings
 * group from that group's XML file the first time the group is converted. Each public convert
 * method looks keys up in that table, parses numeric strings, applies the matching factor and
 * rounds to the input's decimal count. Values with no table entry, or that fail to parse, come
 * back as they were.
 */
package com.peldavia.common.utils;

import android.content.Context;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.model.entities.SettingSubMenu;
import com.peldavia.model.entities.SettingSubMenuField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class UnitConverter {

	/**
	 * Unit reference strings as they appear in the settings XML and Parameter data; checkUDPUnit
	 * compares them case-sensitively, so "lng_literhour" must match that exact lowercase spelling.
	 */
	public static final String METERSECONDSTRING = "LNG_METERSECOND";
	public static final String DEGREESTRING = "LNG_DEGREE";
	public static final String KILOSTRING = "LNG_KG";
	public static final String KWSTRING = "LNG_KW";
	public static final String GRAMSTRING = "LNG_GRAM";
	public static final String LITERSTRING = "LNG_LITER";
	public static final String LITERHOURSTRING = "lng_literhour";
	public static final String CMSTRING = "LNG_CM";
	public static final String LITERPULSSTRING = "LNG_LITERPULS";
	/**
	 * Unit codes stored in convertionTable and switched on in getConvertedValue; a code with no
	 * case there, such as BAR or LITERHOUR, leaves the value unchanged.
	 */
	public static final int DEGREE = 1;
	public static final int KILO = 2;
	public static final int GRAM = 3;
	public static final int METER = 4;
	public static final int BAR = 5;
	public static final int LITERHOUR = 6;
	public static final int METERSECOND = 7;
	public static final int LITER = 8;
	public static final int CM = 9;
	public static final int KW = 10;
	/**
	 * Settings groups whose XML units are already in convertionTable, so each group's file is
	 * parsed at most once per process.
	 */
	public static List<String> importetSetupFiles = new ArrayList<String>();
	/**
	 * Shared by every caller and grown at runtime; a later put for the same identifier replaces
	 * the earlier unit.
	 */
	public static final HashMap<String, Integer> convertionTable = new HashMap<String, Integer>();
	/**
	 * Language codes for which callers should apply conversion; checkIfConvertionLanguage matches
	 * against these exactly.
	 */
	public final String[] convertLanguages = { "lang_us" };

	// Default units for graph indexes and operating values
	static {
		// Numeric keys are graph indexes, matched by convertGraphValues through Integer.toString,
		// so index 10 looks up "10". Dotted keys use the "group.field" form that convertReadValues
		// and convertMinMax build.
		convertionTable.put("1", DEGREE);
		convertionTable.put("10", DEGREE);
		convertionTable.put("2", DEGREE);
		convertionTable.put("3", DEGREE);
		convertionTable.put("4", DEGREE);
		convertionTable.put("13", LITERHOUR);
		convertionTable.put("6", DEGREE);
		convertionTable.put("5", DEGREE);
		convertionTable.put("21", DEGREE);
		convertionTable.put("32", DEGREE);
		convertionTable.put("23", DEGREE);
		convertionTable.put("30", DEGREE);
		convertionTable.put("24", DEGREE);
		convertionTable.put("14", LITERHOUR);
		convertionTable.put("25", DEGREE);
		convertionTable.put("27", METERSECOND);
		convertionTable.put("hopper.auger_capacity", GRAM);
		convertionTable.put("outdoor_temp", DEGREE);
		convertionTable.put("boiler_temp", DEGREE);
		convertionTable.put("boiler_ref", DEGREE);
		convertionTable.put("content", KILO);
		convertionTable.put("dhw_temp", DEGREE);
		convertionTable.put("dhw_ref", DEGREE);
		convertionTable.put("consumption_midnight", KILO);
		convertionTable.put("consumption_total", KILO);
		convertionTable.put("consumption_heat_vvb", KILO);
		convertionTable.put("vacuum.min_distance", CM);
		convertionTable.put("vacuum.max_distance", CM);
		convertionTable.put("hopper.auger_consumption", GRAM);
		convertionTable.put("auger.kw_min", KW);
		convertionTable.put("auger.kw_max", KW);
	}

	/**
	 * Rounds through BigDecimal to a fixed count of decimals; new BigDecimal(double) keeps the
	 * exact binary value, so RoundingMode.UP moves the last kept digit away from zero whenever any
	 * remainder exists. A negative places throws IllegalArgumentException.
	 */
	private static double round(double value, int places, RoundingMode roundingMode) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, roundingMode);
		return bd.doubleValue();
	}

	/**
	 * Runs once, on the first getInstance call, adding the Parameter-based units on top of the
	 * static entries.
	 */
	private UnitConverter() {
		addOperationValuesToTable();
	}

	private static UnitConverter instance;

	public static UnitConverter getInstance() {
		if (instance == null) {
			instance = new UnitConverter();
		}
		return instance;
	}

	/**
	 * Returns true only for an exact, case-sensitive match and logs the match; a null currentLang
	 * throws NullPointerException.
	 */
	public boolean checkIfConvertionLanguage(String currentLang) {
		for (String converLang : convertLanguages) {
			if (currentLang.equals(converLang)) {
				Logs.getInstance().createLog("Found a language to convert -- " + converLang, TimeUtils.getNow());
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces each mapped value in the caller's map, with keys unchanged; keys are looked up
	 * bare, with no group prefix.
	 */
	public Map<String, String> converF11Values(Map<String, String> values) {
		for (Entry<String, String> f11p : values.entrySet()) {
			String key = f11p.getKey();
			String value = f11p.getValue();
			if (convertionTable.containsKey(key)) {
				int unit = convertionTable.get(f11p.getKey());
				values.put(f11p.getKey(), getConvertedUnitValueFromString(unit, value, false));
			}
		}
		return values;
	}

	public Map<String, String> convertOperationValues(Map<String, String> values) {
		for (Entry<String, String> f11p : values.entrySet()) {
			String key = f11p.getKey();
			String value = f11p.getValue();
			if (convertionTable.containsKey(key)) {
				int unit = convertionTable.get(key);
				values.put(key, getConvertedUnitValueFromString(unit, value, false));
			}
		}
		return values;
	}

	/**
	 * Keys here are bare field names, looked up as udpGroup + "." + key, so group "boiler" with
	 * key "temp" checks "boiler.temp". The group's XML is imported first, unless it was imported
	 * earlier or context is null, in which case only the entries already in the table apply.
	 */
	public Map<String, String> convertReadValues(Map<String, String> values, String udpGroup, Context context) {
		if (!importetSetupFiles.contains(udpGroup) && context != null) {
			importUnitsFromXMLFile(udpGroup, context.getApplicationContext());
		}
		for (Entry<String, String> f11p : values.entrySet()) {
			String key = f11p.getKey();
			String value = f11p.getValue();
			if (convertionTable.containsKey(udpGroup + "." + key)) {
				int unit = convertionTable.get(udpGroup + "." + key);
				values.put(key, getConvertedUnitValueFromString(unit, value, false));
			}
		}
		return values;
	}

	/**
	 * Converts user input back to metric before it is sent. udpValue must be "group.field"; its
	 * text before the first dot names the XML group to import, and context must be non-null
	 * whenever that group has not been imported yet.
	 */
	public String convertSetValues(String udpValue, String value, Context context) {
		if (!importetSetupFiles.contains(udpValue.split("\\.")[0])) {
			importUnitsFromXMLFile(udpValue.split("\\.")[0], context.getApplicationContext());
		}

		// Keys in this list are temperature differences, not absolute temperatures, so only the
		// 1.8 scale is removed, with no 32 offset: an input of "18" returns "10.0". This check
		// runs before the table lookup, so these keys never reach the full Celsius conversion.
		if (Arrays.asList(Constants.differenceCovertCelsiusToFahrenheit()).contains(udpValue)) {
			return String.valueOf((double) Math.round(Double.parseDouble(value) / 1.8));
		}
		if (convertionTable.containsKey(udpValue)) {
			int unit = convertionTable.get(udpValue);
			// convertBack=true selects the metric direction; the result is rounded UP to as many
			// decimals as the input string had.
			return getConvertedUnitValueFromString(unit, value, true);
		}

		return value;
	}

	/**
	 * Converts every point of each mapped series in place through TreeMap entry setValue, with no
	 * decimal rounding, only the narrowing back to float; series whose index has no table entry
	 * stay untouched.
	 */
	public HashMap<Integer, TreeMap<DateTime, Float>> convertGraphValues(HashMap<Integer, TreeMap<DateTime, Float>> values) {
		for (Entry<Integer, TreeMap<DateTime, Float>> entry : values.entrySet()) {
			if (convertionTable.containsKey(entry.getKey().toString())) {
				int unit = convertionTable.get(entry.getKey().toString());
				for (Entry<DateTime, Float> entry2 : entry.getValue().entrySet()) {
					double newValue = getConvertedValue(unit, entry2.getValue(), false);
					entry2.setValue((float) newValue);
				}
			}
		}
		return values;
	}

	/**
	 * Treats every value as a comma-separated list of kilogram amounts regardless of key. Each
	 * part is converted and followed by a comma, so "a,b" becomes "a',b'," with a trailing comma,
	 * and an empty value becomes ",".
	 */
	public Map<String, String> convertConsumptionValues(Map<String, String> values) {
		for (Entry<String, String> f11p : values.entrySet()) {
			String consumptionsValues = f11p.getValue();
			String[] consumptions = consumptionsValues.split(",");
			String newvalues = "";
			for (String string : consumptions) {
				Logs.getInstance().createLog("Consumption value was " + string, TimeUtils.getNow());
				String newValue = getConvertedUnitValueFromString(KILO, string, false);
				newvalues += newValue + ",";
				Logs.getInstance().createLog("Consumption value was " + string, TimeUtils.getNow());
				Logs.getInstance().createLog("Consumption converted value was " + newValue, TimeUtils.getNow());
			}
			f11p.setValue(newvalues);
		}
		return values;
	}

	/**
	 * Each value is expected to hold at least four comma-separated fields. The first and third are
	 * converted and rounded UP, the second is rounded DOWN, the fourth is copied unchanged and any
	 * fields after it are dropped.
	 */
	public Map<String, String> convertMinMax(Map<String, String> minmax, String udpGroup) {
		for (Entry<String, String> f11p : minmax.entrySet()) {
			String key = f11p.getKey();
			key = udpGroup + "." + key;
			if (convertionTable.containsKey(key)) {
				int unit = convertionTable.get(key);
				String value = f11p.getValue();
				Logs.getInstance().createLog("Minmax for " + key + " was " + value, TimeUtils.getNow());
				String[] minMaxValues = value.split(",");
				minMaxValues[0] = getConvertedUnitValueFromString(unit, minMaxValues[0], false);
				minMaxValues[1] = getConvertedUnitValueFromString(unit, minMaxValues[1], false, false);
				minMaxValues[2] = getConvertedUnitValueFromString(unit, minMaxValues[2], false);

				value = minMaxValues[0] + "," + minMaxValues[1] + "," + minMaxValues[2] + "," + minMaxValues[3];
				Logs.getInstance().createLog("Minmax for " + key + " was " + value + " after convertion", TimeUtils.getNow());
				f11p.setValue(value);
			}
		}
		return minmax;
	}

	/**
	 * Registers each Parameter entry under both its map key and its wanted key, so either
	 * identifier finds the same unit; entries whose unit string matches none of the constants add
	 * nothing.
	 */
	private void addOperationValuesToTable() {
		for (Entry<String, Parameter> getParameter : Parameter.boiler.entrySet()) {
			checkUDPUnit(getParameter.getKey(), getParameter.getValue().getRawUnitLangRef());
			checkUDPUnit(getParameter.getValue().getWantedKey(), getParameter.getValue().getRawUnitLangRef());
		}

		for (Entry<String, Parameter> getParameter : Parameter.Hopper.entrySet()) {
			checkUDPUnit(getParameter.getKey(), getParameter.getValue().getRawUnitLangRef());
			checkUDPUnit(getParameter.getValue().getWantedKey(), getParameter.getValue().getRawUnitLangRef());
		}

		for (Entry<String, Parameter> getParameter : Parameter.weather.entrySet()) {
			checkUDPUnit(getParameter.getKey(), getParameter.getValue().getRawUnitLangRef());
			checkUDPUnit(getParameter.getValue().getWantedKey(), getParameter.getValue().getRawUnitLangRef());
		}

	}

	/**
	 * Reads "<group>.xml" through SettingMenu and registers each field's identifier with its unit;
	 * the group is marked imported only after every field has been processed.
	 */
	private void importUnitsFromXMLFile(String udpGroup, Context context) {
		SettingMenu settingMenu = SettingMenu.getSettingsFromXml(context.getApplicationContext(), udpGroup + ".xml");
		for (SettingSubMenu settingSubMenu : settingMenu.getArraySettingSubMenu()) {

			for (SettingSubMenuField setingSub : settingSubMenu.getSettingSubMenuFields()) {
				checkUDPUnit(setingSub.Fieldudp, setingSub.getRawUnitLangRef());
			}
		}

		importetSetupFiles.add(udpGroup);
	}

	/**
	 * Each matching branch puts the unit for udpString, and an unrecognised unit string leaves the
	 * table unchanged. Both the liter-per-hour and liter-per-pulse strings store LITER, so such
	 * fields get the gallon factor. A null unit throws NullPointerException.
	 */
	private void checkUDPUnit(String udpString, String unit) {

		if (unit.equals(DEGREESTRING)) {
			convertionTable.put(udpString, DEGREE);
		}
		if (unit.equals(KILOSTRING)) {
			convertionTable.put(udpString, KILO);
		}
		if (unit.equals(GRAMSTRING)) {
			convertionTable.put(udpString, GRAM);
		}

		if (unit.equals(LITERSTRING)) {
			convertionTable.put(udpString, LITER);
		}

		if (unit.equals(CMSTRING)) {
			convertionTable.put(udpString, CM);
		}

		if (unit.equals(METERSECONDSTRING)) {
			convertionTable.put(udpString, METERSECOND);
		}

		if (unit.equals(LITERHOURSTRING)) {
			convertionTable.put(udpString, LITER);
		}

		if (unit.equals(LITERPULSSTRING)) {
			convertionTable.put(udpString, LITER);
		}
		if (unit.equals(KWSTRING)) {
			convertionTable.put(udpString, KW);
		}

	}

	/**
	 * Rounds UP by default; only the middle min/max field asks for DOWN.
	 */
	private String getConvertedUnitValueFromString(int unit, String value, boolean convertBack) {
		return getConvertedUnitValueFromString(unit, value, convertBack, true);
	}

	/**
	 * Keeps the input's decimal count, so "20" at DEGREE becomes 68.0, rounded to 0 decimals, and
	 * is returned as "68.0", since String.valueOf on a double always shows a fraction. Any parse
	 * or conversion exception, including a null value, returns the input unchanged.
	 */
	private String getConvertedUnitValueFromString(int unit, String value, boolean convertBack, boolean roundUp) {
		try {
			int decimals = getNumberOfDecimals(value);
			double valueDouble = Double.parseDouble(value);
			valueDouble = getConvertedValue(unit, valueDouble, convertBack);
			if (roundUp) {
				valueDouble = round(valueDouble, decimals, RoundingMode.UP);
			} else {
				valueDouble = round(valueDouble, decimals, RoundingMode.DOWN);
			}
			value = String.valueOf(valueDouble);
		} catch (Exception e) {
			// Not a number; keep the original value
		}
		return value;
	}

	/**
	 * Counts the characters after the first dot, so "12.50" gives 2 and "12" gives 0; exponent
	 * notation such as "1.5E3" counts "5E3" as 3.
	 */
	private int getNumberOfDecimals(String value) {
		String[] decimals = value.split("\\.");
		if (decimals.length > 1) {
			return decimals[1].length();
		}
		return 0;
	}

	/**
	 * convertBack=true maps US units to metric and false maps metric to US; the two switches cover
	 * the same unit codes, and any other code returns valueDouble unchanged.
	 */
	private double getConvertedValue(int unit, double valueDouble, boolean convertBack) {

		if (convertBack) {
			switch (unit) {
			case DEGREE:
				valueDouble = convertToCelcius(valueDouble);
				break;
			case KILO:
				valueDouble = convertToKilo(valueDouble);
				break;
			case GRAM:
				valueDouble = convertToGram(valueDouble);
				break;
			case METER:
				valueDouble = convertToMeter(valueDouble);
				break;
			case LITER:
				valueDouble = convertToLiter(valueDouble);
				break;
			case CM:
				valueDouble = convertToCm(valueDouble);
				break;
			case KW:
				valueDouble = convertTokW(valueDouble);
				break;
			case METERSECOND:
				valueDouble = convertTometerSecond(valueDouble);
				break;
			}

		} else {
			switch (unit) {
			case DEGREE:
				valueDouble = convertToFahrenheit(valueDouble);
				break;
			case KILO:
				valueDouble = convertToPunds(valueDouble);
				break;
			case GRAM:
				valueDouble = convertToOunce(valueDouble);
				break;
			case METER:
				valueDouble = convertToFeet(valueDouble);
				break;
			case LITER:
				valueDouble = convertToGallons(valueDouble);
				break;
			case CM:
				valueDouble = convertToInch(valueDouble);
				break;
			case KW:
				valueDouble = convertToBtu(valueDouble);
				break;

			case METERSECOND:
				valueDouble = convertTomilesPerHour(valueDouble);
				break;
			}
		}
		return valueDouble;

	}

	private double convertToFahrenheit(double celcius) {
		// 999.9 marks a missing reading and is passed through unchanged
		if (celcius == 999.9) {
			return celcius;
		}
		// For example, 20 °C becomes 1.8 × 20 + 32 = 68 °F.
		double b = (1.8 * celcius) + 32;
		return b;
	}

	private double convertToCelcius(double fahr) {
		// The factor is 5/9, so 68 °F gives 0.5556 × 36 = 20 °C.
		double b = 0.5555555555555556 * (fahr - 32);
		return b;
	}

	private double convertToPunds(double value) {
		// Each pair of helpers multiplies one way and divides the other by the same factor, so
		// converting a value and then converting it back returns the start value apart from
		// floating-point and rounding error.
		return value * 2.2;
	}

	private double convertToKilo(double value) {
		return value / 2.2;
	}

	private double convertToOunce(double value) {
		// Grams to ounces: 100 g gives 3.53 oz.
		return value * 0.0353;
	}

	private double convertToGram(double value) {
		return value / 0.0353;
	}

	private double convertToGallons(double value) {
		// Liters to US gallons: 10 L gives 2.6417 gal.
		return value * 0.26417;
	}

	private double convertToLiter(double value) {
		return value / 0.26417;
	}

	private double convertToInch(double value) {
		// Centimeters to inches: 10 cm gives 3.937 in.
		return value * 0.3937;
	}

	private double convertToCm(double value) {
		return value / 0.3937;
	}

	private double convertToFeet(double value) {
		// Meters to feet, used by the METER code.
		return value * 3.2808;
	}

	private double convertToMeter(double value) {
		return value / 3.2808;
	}

	private double convertToBtu(double value) {
		// 1 kW = 3412.142 BTU/h
		double valueKwh = (3412.142 * value) / 1000;
		return valueKwh;
	}

	private double convertTokW(double value) {
		// Exact inverse of convertToBtu, so a value that goes out and comes back is unchanged
		// apart from rounding.
		double valueBtu = (value / 3412.142) * 1000;
		return valueBtu;
	}

	private double convertTomilesPerHour(double value) {
		// Meters per second to miles per hour: 10 m/s gives 22.36936 mph.
		return value * 2.236936;
	}

	private double convertTometerSecond(double value) {
		return value / 2.236936;
	}

}

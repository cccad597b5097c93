package com.peldavia.model.entities;

import java.util.HashMap;

/**
 * A controller value held as text. Subclasses fill value through updateValue() and provide the
 * unit.
 */
public abstract class ControllerParameter {

    protected String value;

    /**
     * Maps parameter names to language keys for their units. It is static and mutable, so it is
     * shared by every parameter.
     */
    public static HashMap<String, String> UNIT_MAP = new HashMap<>();


    static {
        UNIT_MAP.put("outdoor_temp", "LNG_DEGREE");
        UNIT_MAP.put("forward_temp", "LNG_DEGREE");
        UNIT_MAP.put("forward_ref", "LNG_DEGREE");
        UNIT_MAP.put("house_valve_state", "LNG_PERCENT");
        UNIT_MAP.put("boiler_temp", "LNG_DEGREE");
        UNIT_MAP.put("dhw_temp", "LNG_DEGREE");
        UNIT_MAP.put("forward2_temp", "LNG_DEGREE");
        UNIT_MAP.put("forward2_ref", "LNG_DEGREE");
        UNIT_MAP.put("house2_valve_state", "LNG_PERCENT");
    }

    protected String udpValue;


    public ControllerParameter(String udpValue) {
        this.udpValue = udpValue;
    }

    public String getUdpValue() {
        return udpValue;
    }

    public void setUdpValue(String udpValue) {
        this.udpValue = udpValue;
    }

    public synchronized String getValueAndUnit() {
        // A value shown as "N/A" gets no unit. Otherwise one space joins them, for example "21.5"
        // plus the unit.
        return getValue().equals("N/A") ? "N/A" : getValue() + " " + getUnit();
    }

    /**
     * @return latest controller value (cached value)
     */
    public synchronized String getValue() {
        // Only the exact text "999.9" is treated as missing. "999.90" passes through unchanged.
        return value == null || value.equals("999.9") ? "N/A" : value;
    }

    /**
     * The parameter might need some calculation to get the latest value, the calculated value will be set.
     */
    public abstract void updateValue() throws Exception;


    /**
     * Get the unit string for this parameter.
     */
    public abstract String getUnit();

    /**
     * Get the current value which is on the Controller.
     */
    public abstract String getCurrentControllerValue() throws Exception;

}

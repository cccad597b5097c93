package com.peldavia.pelletburner;

/**
 * Callbacks for alarm state changes
 */
public interface AlarmListener {
    /**
     * alarmOff carries no type, unlike the red and white alarm callbacks.
     */
    void alarmOff();
    void alarmRed(int type);
    void alarmwhite(int type);
}

/*
 * Holds the preferences file name and a key name for min/max values.
 */
package com.peldavia.common.utils;

public interface ISecurePreferences {

    String PREFS_NAME = "appData";
    String KEY_MIN_MAX = "min_max_values";

}

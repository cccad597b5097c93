/*
 * Static helpers read and write Android SharedPreferences, mostly in the private "appData" file,
 * with some overloads taking a file name. Writes go through an editor and apply, which saves in
 * the background, while remove uses commit. Getters return a fixed default when a key is absent:
 * an empty string, 0, 0L or false. Controller entries are found by scanning all stored keys for
 * the controller prefix.
 */
package com.peldavia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecurePreferences implements ISecurePreferences {
    private static final String TAG = SecurePreferences.class.getSimpleName();
    public static final String KEY_LAST_CONNECTED = "last_connected";
    public static final String KEY_PREVIOUS_CONTROLLER = "previous_controller";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_HAS_SET_BP_ALARMS= "bp_alarms_set_default";
    /**
     * Matched with contains rather than startsWith wherever stored keys are scanned.
     */
    public static final String KEY_CONTROLLER_PREFIX= "controller_";
    public static final String KEY_APK_DOWNLOAD_OFFSET = "apk_download_offset";
    public static final String KEY_UPDATE_LAST_DISMISSED = "apk_install_dialog_dismissed_time";
    public static final String KEY_MAIN_ACTIVITY_VISIBLE = "main_activity_visible";

    public static boolean contains(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Stores the value in the named file as given, with no exception handling around the write.
     */
    public static void savePreferences(String filename, Context context, String key, String value){
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
	
	/**
	 * Encodes the value to UTF-8 and decodes it back before storing. A null value throws inside
	 * the try, the stack trace is printed, and nothing is written.
	 */
	public static void savePreferences(Context context, String key, String value){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try{
            byte[] ptext = value.getBytes("UTF-8");
            String value2 = new String(ptext, "UTF-8");

            editor.putString(key, value2);
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The boolean, int and long overloads print failures instead of rethrowing them, so callers
     * cannot tell whether a write was queued.
     */
    public static void savePreferences(Context context, String key, boolean value){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try{
            editor.putBoolean(key, value);
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	public static void savePreferences(Context context, String key, int value){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try{
            editor.putInt(key, value);
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void savePreferences(Context context, String key, long value){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try{
            editor.putLong(key, value);
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for a missing key, so a stored 0 and an absent key look the same. Use contains to
     * tell them apart.
     */
    public static int getIntPreference(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public static long getLongPreference(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return prefs.getLong(key, 0L);
    }

    /**
     * Reads from the named file rather than "appData", returning "" when the key is absent.
     */
    public static String getStringPreference(String filename, Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static String getStringPreference(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static boolean getBooleanPreference(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);

        return prefs.getBoolean(key, false);
	}

    /**
     * Each element is "key=value", split at the first "=": "a=b=c" gives key "a" and value "b=c".
     * An element without "=" makes index -1, so building the key throws, and that element is
     * skipped. All remaining elements are applied in one batch.
     */
    public static void savePreferences(String filename, Context context, ArrayList<String> key){
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for(int i = 0; i < key.size(); i++){
            try{
                String s = key.get(i);
                int index = s.indexOf("=");
                byte[] ptext = s.substring(index+1, s.length()).getBytes("UTF-8");
                String value2 = new String(ptext, "UTF-8");

                editor.putString(s.substring(0, index), value2);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(editor != null){
            editor.apply();
        }
    }

    /**
     * A key "controller_12345" becomes the map key "12345". Only the part between the first and
     * second underscore is used, so "controller_12_x" also gives "12", and the later of two such
     * entries wins.
     */
    public static Map<String, String> getSavedControllers(Context context){
        Map<String, String> results = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        Map<String, ?> entries = prefs.getAll();
        for(Map.Entry<String, ?> entry: entries.entrySet()){
            if(entry.getKey().contains(KEY_CONTROLLER_PREFIX)){
                String s = entry.getKey().split("_")[1]; //serial
                String s2 = entry.getValue().toString(); //password
                results.put(s, s2);
            }
        }

        return results;
    }
    /**
     * Removes every key that contains the given text anywhere, not only at the start. Each removal
     * is applied separately.
     */
    public static void removeAllWithKeyPrefix(Context context, String prefix){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        for(String key: prefs.getAll().keySet()){
            if(key.contains(prefix)){
                prefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * commit writes synchronously and blocks the calling thread, so the key is gone from storage
     * when this returns.
     */
    public static void remove(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
    }

    /**
     * Sorting case-insensitively gives a stable log order regardless of the map's iteration order.
     * Each entry is written at debug level.
     */
    public static void logAll(Context context){
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        Map<String, ?> entries = prefs.getAll();

        ArrayList<String> entryList = new ArrayList<>();

        for(Map.Entry<String, ?> entry: entries.entrySet()){
            // controller entries hold passwords, so their values are masked
            String shownValue = entry.getKey().contains(KEY_CONTROLLER_PREFIX) ? "***" : entry.getValue().toString();
            String entryString = entry.getKey() + ": " + shownValue;
            entryList.add(entryString);
        }

        Collections.sort(entryList, String.CASE_INSENSITIVE_ORDER);
        for(String s : entryList){
            Log.d(TAG, s);
        }
    }
}

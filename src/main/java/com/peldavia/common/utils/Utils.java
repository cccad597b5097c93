package com.peldavia.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.peldavia.common.Constants;
import com.peldavia.model.entities.ControllerFwVersion;

import org.apache.commons.lang3.RandomStringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /** Length of the id that identifies the app in every request frame. */
    private static final int APP_ID_LENGTH = 12;

    /** The cloud page the network diagram also checks (NetworkDiagramController). */
    private static final String STOKER_CLOUD_URL = Constants.url("http://www.burnercloud.example/");
    private static final int STOKER_CLOUD_TIMEOUT_MS = 5000;

    /**
     * A new random app id of 12 letters (not stored).
     */
    public static String createAppId() {
        return RandomStringUtils.randomAlphabetic(APP_ID_LENGTH);
    }

    /**
     * The stored app id, created and stored on first use. Always 12 characters.
     */
    public static String createAppId(Context context) {
        String id = SecurePreferences.getStringPreference(context, SecurePreferences.KEY_APP_ID);
        if (id.length() != APP_ID_LENGTH) {
            id = createAppId();
            SecurePreferences.savePreferences(context, SecurePreferences.KEY_APP_ID, id);
        }
        return id;
    }

    public static String removePrefixedZeroes(String value) {
        if (value == null)
            return null;
        int i = 0;
        while (i < value.length() - 1 && value.charAt(i) == '0') {
            i++;
        }
        return value.substring(i);
    }

    public static String bytesToUTFString(byte[] bytes) {
        if (bytes == null)
            return "";
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * SSID of the Wi-Fi network the device is on, without quotes; "" if unknown.
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return "";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null)
            return "";
        return info.getSSID().replace("\"", "");
    }

    public static boolean isConnectedOnRTB_AP(Context context) {
        return getCurrentSSID(context).startsWith(Constants.CONTROLLER_SSID_PREFIX);
    }

    /**
     * Signal level 0..numLevels-1 for an RSSI (same scale as WifiManager.calculateSignalLevel).
     */
    public static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= Constants.MIN_RSSI) {
            return 0;
        } else if (rssi >= Constants.MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = Constants.MAX_RSSI - Constants.MIN_RSSI;
            float outputRange = numLevels - 1;
            return (int) ((float) (rssi - Constants.MIN_RSSI) * outputRange / inputRange);
        }
    }

    /**
     * Signal strength 0..4.
     */
    public static int wifiSignalStrength(int rssi) {
        return calculateSignalLevel(rssi, 5);
    }

    public static int wifiSignalStrength(WifiInfo wifiInfo) {
        return wifiSignalStrength(wifiInfo.getRssi());
    }

    /**
     * Dotted IPv4 string of an address as WifiInfo/DhcpInfo give it (little-endian int).
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /**
     * MAC address (AA:BB:..) of the named network interface, or "" if unknown.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    if (buf.length() > 0)
                        buf.append(':');
                    buf.append(String.format(Locale.US, "%02X", b));
                }
                return buf.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not read MAC address: " + e);
        }
        return "";
    }

    /**
     * True if the new firmware version is newer than the old one (minor version, then build).
     */
    public static boolean compareVersions(ControllerFwVersion oldVersion, ControllerFwVersion newVersion) {
        if (newVersion.getMinor() != oldVersion.getMinor())
            return newVersion.getMinor() > oldVersion.getMinor();
        return newVersion.getBuild() > oldVersion.getBuild();
    }

    /**
     * True if the cloud answers an HTTP request with 200.
     */
    public static boolean checkStokerCloudConnection() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(STOKER_CLOUD_URL).openConnection();
            connection.setConnectTimeout(STOKER_CLOUD_TIMEOUT_MS);
            connection.setReadTimeout(STOKER_CLOUD_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.d(TAG, "Cloud not reachable: " + e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return formatter.format(new Date(milliSeconds));
    }

    /**
     * Size in bytes of a file, or of all files below a directory.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isBetween(double x, int lower, int upper) {
        return lower <= x && x <= upper;
    }

    public static boolean isTabletLayout(Context context) {
        return SecurePreferences.getIntPreference(context, "tablet_layout") == 1;
    }

    /**
     * Logs (if message is not empty) and returns the milliseconds between two System.nanoTime() values.
     */
    public static long logTimeSpan(String message, long startNanos, long endNanos) {
        long millis = (endNanos - startNanos) / 1000000L;
        if (message != null && !message.isEmpty())
            Log.d(TAG, message + ": " + millis + " ms");
        return millis;
    }

    /**
     * "HH:mm:ss" for a number of seconds.
     */
    public static String secondsToTimeString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(secs);
    }

    /**
     * "D <days> HH:mm:ss" for a number of seconds.
     */
    public static String secondsToDayString(int seconds, String daysString) {
        int days = seconds / 86400;
        return days + " " + daysString + " " + secondsToTimeString(seconds % 86400);
    }

    public static String twoDigitString(int number) {
        if (number >= 0 && number < 10)
            return "0" + number;
        return String.valueOf(number);
    }
}

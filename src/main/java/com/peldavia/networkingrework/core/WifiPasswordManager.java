/*
 * Checks whether a Wi-Fi network is saved on the device and stores and reads passwords per SSID in
 * secure preferences.
 */
package com.peldavia.networkingrework.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.peldavia.common.utils.SecurePreferences;

import java.util.List;

public class WifiPasswordManager {

    WifiManager man;
    Context context;

    public WifiPasswordManager(Context context){
        this.context = context;
        man = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean checkIfConfigured(String SSID){
        List<WifiConfiguration> configurations = man.getConfiguredNetworks();
        // The saved-network list can be null, and that case counts as not configured.
        if (configurations == null){
            return false;
        }
        for (WifiConfiguration tmp : configurations){
            // WifiConfiguration stores named SSIDs wrapped in double quotes, so the plain name is
            // quoted before it is compared.
            if (tmp.SSID.equals("\"" + SSID + "\"")){
                return true;
            }
        }
        return false;
    }

    /**
     * The key is "wifi_password_" followed by the SSID, so each network name has its own entry.
     */
    public String getPassword(String SSID){
        return SecurePreferences.getStringPreference(context, "wifi_password_" + SSID);
    }

    public void savePassword(String SSID, String password){
        SecurePreferences.savePreferences(context, "wifi_password_" + SSID, password);
    }

}

package com.peldavia.model.entities;

/**
 * A Wi-Fi network seen by the controller, with the password the user saved for it.
 */
public class WifiNetworkAdaptorItem {
    private String SSID;
    private String password;
    private int signalStrength;

    public WifiNetworkAdaptorItem(String SSID, String password, int signalStrength) {
        this.SSID = SSID;
        this.password = password;
        this.signalStrength = signalStrength;
    }

    public String getSSID() {
        return SSID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
}

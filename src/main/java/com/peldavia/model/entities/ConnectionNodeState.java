package com.peldavia.model.entities;

/**
 * State of one node (tablet, router, cloud, boiler) of the network diagram.
 */
public class ConnectionNodeState {
    private String name;
    private boolean connected;
    private int connectionStrength;
    private String ip;
    private String ssid = "";
    private String mac;
    private int rssi;
    private boolean appRelay;

    public ConnectionNodeState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getConnectionStrength() {
        return connectionStrength;
    }

    public void setConnectionStrength(int connectionStrength) {
        this.connectionStrength = connectionStrength;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isAppRelay() {
        return appRelay;
    }

    public void setAppRelay(boolean appRelay) {
        this.appRelay = appRelay;
    }
}

/*
 * Describes a network connection by type, SSID and signal strength and is created through build;
 * SSID and RSSI can be changed later, while the icon id can only be set through a private setter.
 */
package com.peldavia.pelletburner.model;

public class NetworkState implements INetworkState {

    private int type;
    private int rssi = 0;
    private String Ssid = "---";
    private int iconId;



    private NetworkState (int type, String ssid, int rssi) {
        this.type = type;
        this.Ssid = ssid;
        this.rssi = rssi;
    }

    /**
     * Passes the values straight to the private constructor, so the field defaults "---" and 0 are
     * always replaced, and type is not checked.
     */
    public static NetworkState build(int type, String ssid, int rssi) {
        NetworkState state = new NetworkState(type, ssid, rssi);
        return  state;
    }

    private void setIconId(int id) {
        this.iconId = id;
    }


    public int getType() {

        return this.type;
    }

    public String getSsid() {

        return this.Ssid;
    }

    public int getRssi() {

        return this.rssi;
    }

    public int getIconId() {

        return this.iconId;
    }

    /**
     *
     * @param mssid name of SSID
     */
    public void setSsid(String mssid){
        this.Ssid = mssid;
    }

    public void setRssi(int mRssi){
        this.rssi = mRssi;
    }

}

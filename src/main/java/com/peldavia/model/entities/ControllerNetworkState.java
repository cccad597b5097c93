/*
 * Holds one snapshot of a controller's network status: the Wi-Fi link state, the router connection
 * result, the cloud ping state, addresses, signal strength and reconnect counters. The integer
 * constants give meaning to the three state fields. Values are set only by the constructors and
 * are read back through getters, since the class has no setters.
 */
package com.peldavia.model.entities;

public class ControllerNetworkState {

    /**
     * CONNECTION_* codes describe the result of joining a router and are stored in
     * wifiRouterState, as disconnected() shows.
     */
    public static final int CONNECTION_OK = 0;
    public static final int CONNECTION_TIMEOUT = 1;
    public static final int CONNECTION_WRONG_PASSWORD = 2;
    public static final int CONNECTION_NO_AP = 3;
    public static final int CONNECTION_FAILED = 4;

    /**
     * STATE_* values belong in wifiNetworkState. Their numbers overlap the CONNECTION_* codes, so
     * the field a value came from decides what it means.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_WIFI = 1;
    public static final int STATE_CLOUD = 2;

    public static final int CLOUD_STATE_NO_PING = 0;
    public static final int CLOUD_STATE_PING = 1;

    private String ssid;
    // Internal state of the wifi network in the controller
    private int wifiNetworkState;
    private int wifiRouterState;
    private String controllerIp;
    private String gatewayIp;
    private int signalStrength;
    private int reconnectCount;
    private int reconnectSeconds;
    private int cloudState;
    private String mac;
    private String password;

    /**
     * Parameter order differs from the field order (cloudState is fourth, signalStrength second to
     * last), so positional calls must follow this signature.
     */
    public ControllerNetworkState(String ssid, int wifiNetworkState, int wifiRouterState, int cloudState, String controllerIp, String gatewayIp, int reconnectCount, int reconnectSeconds, int signalStrength, String mac) {
        this.ssid = ssid;
        this.wifiNetworkState = wifiNetworkState;
        this.wifiRouterState = wifiRouterState;
        this.cloudState = cloudState;
        this.controllerIp = controllerIp;
        this.gatewayIp = gatewayIp;
        this.reconnectCount = reconnectCount;
        this.reconnectSeconds = reconnectSeconds;
        this.signalStrength = signalStrength;
        this.mac = mac;
    }

    /**
     * Sets only the SSID, password and network state. Other strings stay null and other ints stay
     * zero, and the getters return those defaults.
     */
    public ControllerNetworkState(String ssid, String password, int wifiNetworkState) {
        this.ssid = ssid;
        this.wifiNetworkState = wifiNetworkState;
        this.password = password;
    }

    /**
     * Leaves every field at its Java default, so the ints read as STATE_DISCONNECTED,
     * CONNECTION_OK and CLOUD_STATE_NO_PING.
     */
    public ControllerNetworkState() {


    }

    /**
     * Builds a new instance on each call, using empty strings rather than nulls, with router state
     * CONNECTION_FAILED and no cloud ping.
     */
    public static ControllerNetworkState disconnected() {
        return new ControllerNetworkState("", STATE_DISCONNECTED, CONNECTION_FAILED, CLOUD_STATE_NO_PING, "", "", -100, 0, 0, "");
    }


    public String getSsid() {
        return ssid;
    }

    public int getWifiNetworkState() {
        return wifiNetworkState;
    }

    public int getWifiRouterState() {
        return wifiRouterState;
    }

    public int getCloudState() {
        return cloudState;
    }

    public String getControllerIp() {
        return controllerIp;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public int getReconnectSeconds() {
        return reconnectSeconds;
    }

    public String getMac() {
        return mac;
    }
}

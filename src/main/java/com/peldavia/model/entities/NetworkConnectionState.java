/*
 * Mutable holder for the connection states of four nodes (tablet, router, cloud and boiler) plus a
 * direct-connection flag. It can be filled in one call or built empty and set field by field.
 */
package com.peldavia.model.entities;

public class NetworkConnectionState {
    private ConnectionNodeState tabletState;
    private ConnectionNodeState cloudState;
    private ConnectionNodeState routerState;
    private ConnectionNodeState boilerState;
    private boolean isDirectConnection;

    /**
     * Arguments come in the order tablet, router, cloud, boiler, which differs from the field
     * order; the direct-connection flag is not set here and stays false.
     */
    public NetworkConnectionState(ConnectionNodeState tabletState, ConnectionNodeState routerState, ConnectionNodeState cloudState, ConnectionNodeState boilerState) {
        this.tabletState = tabletState;
        this.cloudState = cloudState;
        this.routerState = routerState;
        this.boilerState = boilerState;
    }

    /**
     * Leaves all four states null and the flag false until the setters run.
     */
    public NetworkConnectionState() {

    }

    public ConnectionNodeState getTabletState() {
        return tabletState;
    }

    public ConnectionNodeState getCloudState() {
        return cloudState;
    }

    public ConnectionNodeState getRouterState() {
        return routerState;
    }

    public ConnectionNodeState getBoilerState() {
        return boilerState;
    }

    public void setTabletState(ConnectionNodeState tabletState) {
        this.tabletState = tabletState;
    }

    public void setCloudState(ConnectionNodeState cloudState) {
        this.cloudState = cloudState;
    }

    public void setRouterState(ConnectionNodeState routerState) {
        this.routerState = routerState;
    }

    public void setBoilerState(ConnectionNodeState boilerState) {
        this.boilerState = boilerState;
    }

    public boolean isDirectConnection() {
        return isDirectConnection;
    }

    public void setDirectConnection(boolean directConnection) {
        isDirectConnection = directConnection;
    }
}

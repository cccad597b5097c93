/*
 * Carries a serial and a password as plain strings in public fields, with a getter for each.
 */
package com.peldavia.common.events;

public class StokerControllerConnectEvent {

    public String serial;
    public String password;

    public StokerControllerConnectEvent(String serial, String password) {
        this.serial = serial;
        this.password = password;
    }

    public String getSerial() {
        return serial;
    }

    public String getPassword() {
        return password;
    }
}

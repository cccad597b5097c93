/*
 * A controller found as a Wi-Fi access point, which carries its signal strength and is constructed
 * with the access-point address.
 */
package com.peldavia.model.entities;

public class ControllerAccessPoint extends Controller {

    private int strength;


    public ControllerAccessPoint(String serial, int strength) {
        super(serial);
        this.strength = strength;
        this.ip = CONTROLLER_DEFAULT_IP;
    }

    public int getStrength() {
        return strength;
    }
}

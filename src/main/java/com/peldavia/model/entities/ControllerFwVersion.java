package com.peldavia.model.entities;

/**
 * Firmware version reported by discovery: type (major), Ver (minor) and Build.
 */
public class ControllerFwVersion {
    private int type;
    private int minor;
    private int build;

    public ControllerFwVersion(int type, int minor, int build) {
        this.type = type;
        this.minor = minor;
        this.build = build;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }
}

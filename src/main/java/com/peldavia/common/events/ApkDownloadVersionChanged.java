/*
 * Carries an integer version, stored from the constructor's controllerApkVersion argument and
 * returned by getVersion.
 */
package com.peldavia.common.events;

public class ApkDownloadVersionChanged {

    public int version;

    public ApkDownloadVersionChanged(int controllerApkVersion) {
        version = controllerApkVersion;
    }

    public int getVersion() {
        return version;
    }
}

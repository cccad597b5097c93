/*
 * Helps decide whether controller firmware should be pushed and formats version strings. The
 * static getters read the minor version and build straight from the connected controller on
 * ControllerConnection. An instance holds a Context, which it uses to read a "noControllerPush"
 * preference and to open raw firmware resources. The comparisons use newer-version-first logic,
 * where a higher version wins and an equal version is settled by build.
 */
package com.peldavia.networkingrework.core;

import android.content.Context;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.SecurePreferences;

import java.io.InputStream;

public class ControllerVersionManager {

    public static int v13 = 13;
    public static int v10 = 10;
    public static int v7 = 7;

    /**
     * Equals v7, that is 7.
     */
    public static int controllerTypeError = v7;

    public static String controllerV7String = "v7std";
    public static String controllerV7RTBString = "v7rtb";
    public static String controllerV10String = "v10";
    public static String controllerV13String = "v13";
    public static String controllerV13stdString = "v13std";

    /**
     * Set through setVer and read only by versionHigherThan900. getVer ignores it and asks the
     * controller instead.
     */
    private static String ver;
    synchronized static public void setVer(String version){
        ver = version;
    }

    synchronized static public int getVer(){
        return ControllerConnection.getInstance().getController().getMinorVersion();
    }

    synchronized static public int getBuild(){
        return ControllerConnection.getInstance().getController().getBuild();
    }

    private static int build;

    Context context;

    public static final String serialFilename = "serials";

    public ControllerVersionManager(Context context) {
        this.context = context;
    }

    public static void setBuild(int buildNumber){build = buildNumber;}

    /**
     * Returns false whenever the "noControllerPush" preference is 1. Otherwise the result matches
     * check against the live controller: version 13 against controller 13 with build 7 versus 5
     * gives true.
     */
    public boolean checkIfShouldInstallControllerVersion(int version, int build){

        int controllerVersion = getVer();
        int controllerBuild = getBuild();

        int newControllerPush = SecurePreferences.getIntPreference(context, "noControllerPush");

        if (newControllerPush == 1) {

            return false;

        } else if(version > controllerVersion) {

            return  true;

        } else if ((version == controllerVersion) && (build > controllerBuild)) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * The same comparison as the instance method, without the preference, on values supplied by
     * the caller.
     */
    public static boolean check(int version, int build, int controllerVersion, int controllerBuild) {

        if(version > controllerVersion) {

            return  true;

        } else if ((version == controllerVersion) && (build > controllerBuild)) {

            return true;

        } else {

            return false;

        }

    }

    public String getFullControllerVersionString(){

        return ControllerConnection.getInstance().getController().getVersionString();

    }

    public InputStream getFileStream(int archiveRes){

        InputStream is = context.getResources().openRawResource(archiveRes);
        Logs.getInstance().createLog( "Pushing filestream for version13", ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());

        return is;

    }

    public boolean versionHigherThan900(){
        try {
            // A null or non-numeric ver throws here and the method returns false.
            int temp = Integer.parseInt(ver);

            if (temp > 900)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    public String getStandardControllerVersion(int version, int build) {
        // A three-digit version such as 905 gives "13.0905". Otherwise the result is
        // "13.version.build", such as 12 with build 3 giving "13.12.3".
        return (Integer.toString(version).length() == 3) ? "13.0" + version : "13." + version + "." + build;
    }

    /**
     * Versions above 900 are compared against compare + 900, and others against compare + 600. For
     * example, 905 with compare 4 is true (905 > 904), and 650 with compare 60 is false (650 <
     * 660).
     */
    public boolean versionHigherThan(int version, int compare) {

        if (version > 900) {

            if (version > (compare + 900)) return true;

        } else {

            if (version > (compare + 600)) return true;

        }

        return false;

    }
}

/*
 * Shows the boiler regulation screen, choosing between two settings files from the connected
 * controller's major version and its firmware version number.
 */
package com.peldavia.pelletburner.activities;

import android.os.Bundle;

import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.pelletburner.App;

public class RegulationSetupActivity extends SetupBaseActivity {
    @Override
    protected void initialize() {
    	int type=ControllerConnection.getInstance().getController().getMajorVersion();
        int ver=ControllerVersionManager.getVer();
        try {
            // ver%100 is the part below the hundreds. For type 7 or 10 with that part from 64 to
            // 84 and ver below 999, e.g. 370, the newer file is used; with 63 or less, e.g. 360,
            // the older one. Any other type below 85 gets the older file; 85 and up, e.g. 385, or
            // ver 999 and up get the newer one.
            if ( ver%100<85 && ver <999) {
                if (type == 7) {
                    if (ver % 100 > 63) {
                        settingsXmlFile = "regulation.min.86.xml";
                    } else
                        settingsXmlFile="regulation.xml";
                } else if (type==10){
                    if (ver%100>63) {
                        settingsXmlFile = "regulation.min.86.xml";
                    }else
                        settingsXmlFile="regulation.xml";
                }
                else
                    settingsXmlFile="regulation.xml";
            } else {
                settingsXmlFile = "regulation.min.86.xml";
            }
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            // Falls back to the older file when the version lookup throws
            // IndexOutOfBoundsException.
            settingsXmlFile="regulation.xml";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Boiler Regulation");
    }
}

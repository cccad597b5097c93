/*
 * Reuses the weather screen for the second zone. It swaps in zone 2's XML file and chill value and
 * replaces the zone 2 button with one that returns to zone 1.
 */
package com.peldavia.pelletburner.activities;

import android.os.Bundle;
import android.view.View;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;

public class WeatherSetupActivity2 extends WeatherSetupActivity {

    @Override
    protected void initialize() {
        int ver = ControllerConnection.getInstance().getController().getMinorVersion();
        // Same version rule as the zone 1 screen, pointing to the zone 2 XML files.
        if (ver % 100 < 89 && ver < 999) {

            settingsXmlFile = "weather2.xml";
        } else {
            settingsXmlFile = "weather2.min.90.xml";
        }
        try {
            // Zone 2's chill value, falling back to "1.0" when it is absent or unreadable.
            chillValue = (String) ControllerDataModel.getInstance().getOperationData().get("weather2.chill2_out");
            if (chillValue == null) {
                chillValue = "1.0";
            }
        } catch (Exception e) {
            chillValue = "1.0";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent onCreate hid this button; here it is shown and closes this screen, going back
        // to zone 1.
        weather1.setVisibility(View.VISIBLE);
        weather1Text.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_zone1"));
        weather1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateView(v);
                finish();
            }
        });
        // The parent onCreate made this button visible; it is hidden so this screen cannot open
        // itself again.
        findViewById(R.id.Weather2).setVisibility(View.GONE);
        App.getApp().trackScreenView("Weather Zone 2");
    }

}

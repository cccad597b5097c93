/*
 * Shows the pump settings screen by pointing the shared setup base at pump.xml and logging a
 * "Pump" screen view.
 */
package com.peldavia.pelletburner.activities;

import android.os.Bundle;

import com.peldavia.pelletburner.App;

public class PumpSetupActivity extends SetupBaseActivity {
	@Override
	protected void initialize() {
		settingsXmlFile = "pump.xml";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Pump");
	}
}

/*
 * Shows the sun settings screen by pointing the shared setup base at sun.xml and logging a "Sun"
 * screen view.
 */
package com.peldavia.pelletburner.activities;

import android.os.Bundle;

import com.peldavia.pelletburner.App;

public class SunSetupActivity extends SetupBaseActivity {
	@Override
	protected void initialize() {
		settingsXmlFile = "sun.xml";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Sun");
	}
}

/*
 * Advanced settings screen: initialize points the inherited setup screen at advanced.xml, and
 * onCreate runs the base setup before recording an analytics screen view.
 */
package com.peldavia.pelletburner.activities;

import android.os.Bundle;

import com.peldavia.pelletburner.App;

/**
 * Activity with the advanced settings
 */
public class AdvancedSetupActivity extends SetupBaseActivity{
	
	@Override
	protected void initialize(){
		settingsXmlFile = "advanced.xml";

	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Settings - Advanced");
    }
}

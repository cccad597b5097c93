/*
 * Boiler settings screen that picks its settings XML from the controller version, adds a schedule
 * button for time_selection fields and, on tablets, shows a row of shortcut tiles to the other
 * setup screens. The schedule button copies the seven boiler.<day> values and boiler.reduction
 * from ControllerDataModel's menu data into an Intent for TimeManagementActivity and sets
 * enteredTimeTable. When the user comes back, onResume clears that flag. Tile clicks arrive in
 * onClick, which animates the tile and starts the matching activity.
 */
package com.peldavia.pelletburner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.TimeManagementActivity;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

/**
 * Activity with the boiler settings
 */
public class BoilerSetupActivity extends SetupBaseActivity implements View.OnClickListener {

	/**
	 * Tablet-only shortcut tiles and their labels, looked up only in setupTopIcons when
	 * showTabletLayout() is true, so on phones they stay null.
	 */
	RelativeLayout o2,cleaning,regulation,fan,ignition,pump,advanced;
	TextView o2text,cleaningtext,regulationtext,fantext,ignitiontext,pumptext,advancedtext;
	/**
	 * Set just before the schedule screen is started, so the next onResume can tell a return from
	 * that screen apart from any other resume.
	 */
	boolean enteredTimeTable;
	
	@Override
	protected void initialize(){
		
		// Checks run from the highest threshold down and the first match wins: version 1005 fails
		// >= 1006, passes >= 1004 and gets boiler.min.1004.xml, while 1003 falls through to
		// boiler.xml.
		try {
			int version = ControllerVersionManager.getVer();
			if(version >= 1006){
				settingsXmlFile = "boiler.min.1006.xml";
			}else if(version >= 1004){
				settingsXmlFile = "boiler.min.1004.xml";
			}else{
				settingsXmlFile = "boiler.xml";			
			}
		} catch (NumberFormatException e) {
			// If the version can't be read as a number, settingsXmlFile is left unassigned and the
			// activity is closed.
			e.printStackTrace();
			finish();
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class never sets a content view itself, so the findViewById calls in setupTopIcons
        // have to come after super.onCreate.
        setupTopIcons();
    }

    @Override
    public void LoadCustomView(SettingSubMenuField field, int position) {
		super.LoadCustomView(field, position);
        // The base class handles the field first; only time_selection fields also get the schedule
        // row, inserted into lvSubmenuFields at the same position index.
        if(field.getFieldstype().equals("time_selection")){
        	lvSubmenuFields.addView(makeTimeSelection(field),position);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The flag is true only when the schedule button launched TimeManagementActivity, and
    	// clearing it here makes the block run once per visit. The static fields changed and
    	// selectedValueStrings of that activity are read directly, one string per weekday for
    	// indices 0 to 6, each split on dots.
    	if(enteredTimeTable) {
    		enteredTimeTable = !enteredTimeTable;
    		if(TimeManagementActivity.changed){
    			for(int i = 0; i < 7; ++i){
    				String timeWithOnOff = TimeManagementActivity.selectedValueStrings[i];
    				String[] parts = timeWithOnOff.split("\\.");
    			}
    		}
    	}
        App.getApp().trackScreenView("Boiler Setup");
    }
    
    /**
     * Create the button for the time selection
     * 
     * @param field the field the button is created for
     * @return The just created button
     */
    public View makeTimeSelection(final SettingSubMenuField field){
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	// The tablet and phone variants of the timer row are both searched for the ids imgHelp and
    	// button below.
    	int layoutId = (showTabletLayout())? R.layout.tablet_load_timer_field : R.layout.load_timer_field;
		// The view is inflated without a parent, so the root's XML layout params are not applied
		// at inflate time; the caller adds it to lvSubmenuFields.
		View timer_view = inflater.inflate(layoutId, null); 
		
        ImageView help = (ImageView) timer_view.findViewById(R.id.imgHelp);
        help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both the title and the help text are resolved through the language table from
				// the field's own ids.
				showTip(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()), LanguageLoaderSingleton.getStringFromLanguage(field.getFieldshelptxtid()));
			}
        });
        
        CustomButtonRegularSans timeSelectionButton = (CustomButtonRegularSans) timer_view.findViewById(R.id.button);
        timeSelectionButton.setText(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()));
		timeSelectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BoilerSetupActivity.this, TimeManagementActivity.class);
				// Each weekday extra is read from the menu data map under a boiler.<day> key and
				// cast to MenuField. If a key is absent from the map, getValue() throws before the
				// activity starts.
				intent.putExtra("monday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.monday")).getValue());
				intent.putExtra("tuesday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.tuesday")).getValue());
				intent.putExtra("wednesday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.wednesday")).getValue());
				intent.putExtra("thursday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.thursday")).getValue());
				intent.putExtra("friday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.friday")).getValue());
				intent.putExtra("saturday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.saturday")).getValue());
				intent.putExtra("sunday", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.sunday")).getValue()); 
				try{ 
					// The menu extra is the settings file name up to its first dot, so
					// boiler.min.1006.xml gives boiler. Reduction shares this try block, so a
					// failed split also leaves the reduction extra unset.
					intent.putExtra("menu", settingsXmlFile.split("\\.")[0]);
					intent.putExtra("reduction", ((MenuField) ControllerDataModel.getInstance().getMenuData().get("boiler.reduction")).getValue());
				}catch(IndexOutOfBoundsException e){
					Logs.getInstance().createLog("An error happened splitting the xml file for timetable");
				}
				// Set before startActivity so that onResume, which runs when the user returns,
				// knows to check the schedule result.
				enteredTimeTable = true;
				startActivity(intent);
			}
		});
		return timer_view;
    }
    
    private void setupTopIcons(){
    	// Tiles exist only in the tablet layout. On phones nothing is looked up and no listener is
    	// attached, so within this class onClick is reached only from tablet tiles.
    	if(showTabletLayout()){
    		o2 = (RelativeLayout) findViewById(R.id.o2);
    		cleaning = (RelativeLayout) findViewById(R.id.Rensning);
    		regulation = (RelativeLayout) findViewById(R.id.Regulering);
    		fan = (RelativeLayout) findViewById(R.id.Blaeser);
    		ignition = (RelativeLayout) findViewById(R.id.Eltaender);
    		pump = (RelativeLayout) findViewById(R.id.Pumpe);
    		advanced = (RelativeLayout) findViewById(R.id.Advanced);
    		
    		o2.setOnClickListener(this);
    		cleaning.setOnClickListener(this);
    		regulation.setOnClickListener(this);
    		fan.setOnClickListener(this);
    		ignition.setOnClickListener(this);
    		pump.setOnClickListener(this);
    		advanced.setOnClickListener(this);
    		
    		o2text = (TextView) findViewById(R.id.o2text);
    		cleaningtext = (TextView) findViewById(R.id.Rensningtext);
    		regulationtext = (TextView) findViewById(R.id.Reguleringtext);
    		fantext = (TextView) findViewById(R.id.Blaesertext);
    		ignitiontext = (TextView) findViewById(R.id.Eltaendertext);
    		pumptext = (TextView) findViewById(R.id.Pumpetext);
    		advancedtext = (TextView) findViewById(R.id.Advancedtext);
    		
    		// Labels come from the language table by lng_button_* keys rather than from Android
    		// string resources.
    		o2text.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_oxygen"));
    		cleaningtext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_cleaning"));
    		regulationtext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_regulation"));
    		fantext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_fan"));
    		ignitiontext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_ignition"));
    		pumptext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_pump"));
    		advancedtext.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_advanced"));
    		
    		o2.setVisibility(View.VISIBLE);
    		cleaning.setVisibility(View.VISIBLE);
    		fan.setVisibility(View.VISIBLE);
    		
    		regulation.setVisibility(View.VISIBLE);
    		ignition.setVisibility(View.VISIBLE);
    		pump.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void onClick(View v) {
		// Each branch compares against a different tile id, so at most one activity starts per
		// click; a view with none of these ids is only animated.
		animateView(v);
		
		if(v.getId()==R.id.o2){
			Intent i = new Intent(this, OxygenSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Rensning){
			Intent i = new Intent(this, CleaningSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Regulering){
			Intent i = new Intent(this, RegulationSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Blaeser){
			Intent i = new Intent(this, FanSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Eltaender){
			Intent i = new Intent(this, IgnitionSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Pumpe){
			Intent i = new Intent(this, PumpSetupActivity.class);
			startActivity(i);
		}
		if(v.getId()==R.id.Advanced){
			Intent i = new Intent(this, AdvancedSetupActivity.class);
			startActivity(i);
		}
		
		
	}
}

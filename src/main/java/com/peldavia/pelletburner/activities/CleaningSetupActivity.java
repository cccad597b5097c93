/*
 * Cleaning settings screen that chooses one of three settings XML files by controller version,
 * normalizes the trip_setpoint value when reading from the controller, and adds a schedule button
 * for time_selection fields. The button opens TimeManagementActivityRework unless the connection
 * is read-only; in that case it only shows a toast.
 */
package com.peldavia.pelletburner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.TimeManagementActivityRework;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.io.IOException;
import java.util.Map;

/**
 * Activity with the cleaning settings
 */
public class CleaningSetupActivity extends SetupBaseActivity {

	@Override
	protected void initialize(){

		// Traced: 84 gives cleaning.xml. 85 and 86 give cleaning.min.86.xml because their last two
		// digits are not below 85. 1005 also gets cleaning.min.86.xml because it is not below 999.
		// Only versions above 1007, such as 1008, get cleaning.min.1007.xml, so 1007 itself stays
		// on cleaning.min.86.xml.
		int version = ControllerVersionManager.getVer();
		if(version%100 < 85 && version < 999){
			settingsXmlFile = "cleaning.xml";
		}else{
			settingsXmlFile = "cleaning.min.86.xml";
		}
		
		if(version > 1007) {
			settingsXmlFile = "cleaning.min.1007.xml";
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getApp().trackScreenView("Cleaning Setup");
	}
	
	
	@Override
	public Map<String, String> getData(String requiredParams) throws ParseException {
		// Stays null if requestRead throws IOException, and that null is returned after the error
		// is logged; a ParseException is not caught and reaches the caller.
		Map<String, String> answerData = null;
		try {
			answerData = ControllerConnection.getInstance().requestRead(requiredParams);
			// any non-zero trip setpoint is shown as enabled
			String trip_setpoint = answerData.get("trip_setpoint");
			// Example: a stored value of 15 is replaced by 1, while 0 and an absent key are left
			// unchanged.
			if(trip_setpoint != null && !trip_setpoint.equals("0")){
				trip_setpoint = "1";
				answerData.put("trip_setpoint",trip_setpoint);
			}
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		}
		return answerData;
	}

	@Override
	public void LoadCustomView(SettingSubMenuField field, int position) {
		super.LoadCustomView(field, position);
		// Only time_selection fields get the extra schedule row, added after the base class has
		// processed the field.
		if(field.getFieldstype().equals("time_selection")){
			lvSubmenuFields.addView(makeTimeSelection(field), position);
		}
	}

	/**
	 * Create the button for the time selection
	 * 
	 * @param field
	 *            the field the button is created for
	 * @return The just created button
	 */
	public View makeTimeSelection(final SettingSubMenuField field) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The tablet and phone timer rows are both searched for the same imgHelp and button ids.
		int layoutId = (showTabletLayout())? R.layout.tablet_load_timer_field : R.layout.load_timer_field;
		View timer_view = inflater.inflate(layoutId, null);

		ImageView help = (ImageView) timer_view.findViewById(R.id.imgHelp);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTip(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()), LanguageLoaderSingleton.getStringFromLanguage(field.getFieldshelptxtid()));
			}
		});

		CustomButtonRegularSans timeSelectionButton = (CustomButtonRegularSans) timer_view.findViewById(R.id.button);
		timeSelectionButton.setText(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()));
		timeSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In read-only mode the schedule screen is not opened at all, and the user gets a
				// localized toast instead.
				if(ControllerConnection.getInstance().getReadOnly()){
					Toast.makeText(CleaningSetupActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
				}else{
					// Started without extras, unlike the external feed screen, which passes a
					// udp_prefix.
					Intent intent = new Intent(CleaningSetupActivity.this, TimeManagementActivityRework.class);
					startActivity(intent);
				}
			}
		});
		return timer_view;
	}
}

/*
 * External feed settings screen backed by ext_feed.xml that adds a schedule button for each
 * time_selection field. The row's help icon shows the field's localized help text. Unless the
 * controller connection is read-only, the button opens TimeManagementActivityRework with a
 * udp_prefix extra of vacuum.; in read-only mode it shows a toast instead.
 */
package com.peldavia.pelletburner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.TimeManagementActivityRework;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

/**
 * Activity with the external feed settings
 */
public class ExternalFeedSetupActivity extends SetupBaseActivity {

	@Override
	protected void initialize(){
		settingsXmlFile = "ext_feed.xml";

	}

	@Override
	public void LoadCustomView(SettingSubMenuField field, int position) {
		// super.LoadCustomView runs first for every field, and the schedule row is added only for
		// time_selection, at the position index passed in.
		super.LoadCustomView(field, position);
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
		// The row layout follows showTabletLayout(), and both variants are searched for imgHelp
		// and button.
		int layoutId = (showTabletLayout())? R.layout.tablet_load_timer_field : R.layout.load_timer_field;
		// The view is inflated with no parent; it is attached only when LoadCustomView adds it to
		// lvSubmenuFields.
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
				// The read-only state is checked on each click rather than when the row is built,
				// so a change in that state takes effect without rebuilding the row.
				if(ControllerConnection.getInstance().getReadOnly()){
					Toast.makeText(ExternalFeedSetupActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
				}else{
					// The prefix travels as a string extra in a Bundle, so
					// TimeManagementActivityRework receives vacuum. here, whereas the cleaning
					// screen launches it with no extras.
					Bundle extras = new Bundle();
					extras.putString("udp_prefix", "vacuum.");
					Intent intent = new Intent(ExternalFeedSetupActivity.this, TimeManagementActivityRework.class);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
		});
		return timer_view;
	}
}

/*
 * Builds the hot-water settings screen on top of SetupBaseActivity. It chooses the settings XML
 * from the controller version and inserts a "time_selection" row whose button opens
 * TimeManagementActivity. The intent carries the seven weekday schedules from ControllerDataModel
 * and a menu name taken from the XML file name. enteredTimeTable marks that trip, so onResume can
 * tell a return from the time table apart from other resumes.
 */
package com.peldavia.pelletburner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.TimeManagementActivity;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;

public class HotWaterSetupActivity extends SetupBaseActivity {
    boolean enteredTimeTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("dhw");
    }

    @Override
    protected void initialize() {

        // Type stays 0 when no controller is connected. The version comes from
        // ControllerVersionManager, so it is read even without a controller.
        int type = 0;
        if (ControllerConnection.getInstance().getController() != null) {
            type = ControllerConnection.getInstance().getController().getMajorVersion();
        }
        int ver = ControllerVersionManager.getVer();

        try {
            // Every version below 999 ends in hot_water.xml whatever the type, and only 999 and
            // above use hot_water.min.1000.xml; for example, 998 gives hot_water.xml and 1000
            // gives hot_water.min.1000.xml.
            if ((ver % 100) < 85 && ver < 999) {
                if (type == 7) {
                    settingsXmlFile = "hot_water.xml";
                } else if (type == 10) {
                    settingsXmlFile = "hot_water.xml";
                } else {
                    settingsXmlFile = "hot_water.xml";
                }
            } else if (ver < 999) {
                settingsXmlFile = "hot_water.xml";
            } else {
                settingsXmlFile = "hot_water.min.1000.xml";
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            settingsXmlFile = "hot_water.xml";
        }
    }

    @Override
    public void LoadCustomView(SettingSubMenuField field, int position) {
        super.LoadCustomView(field, position);
        if (field.getFieldstype().equals("time_selection")) {
            // The row is inserted at the field's own position, keeping the order defined in the
            // XML.
            lvSubmenuFields.addView(makeTimeSelection(field), position);
        }

    }

    public View makeTimeSelection(final SettingSubMenuField field) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View timer_view = inflater
                .inflate(showTabletLayout() ? R.layout.tablet_load_timer_field
                        : R.layout.load_timer_field, null);
        Button timeSelectionButton = (Button) timer_view.findViewById(R.id.button);
        ImageView help = (ImageView) timer_view.findViewById(R.id.imgHelp);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(LanguageLoaderSingleton.getStringFromLanguage(field.getFieldsTxtId()),
                        LanguageLoaderSingleton.getStringFromLanguage(field.getFieldshelptxtid()));

            }
        });

        timeSelectionButton.setText(LanguageLoaderSingleton.getStringFromLanguage(field
                .getFieldsTxtId()));
        timeSelectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HotWaterSetupActivity.this, TimeManagementActivity.class);
                // All seven hot_water.<day> entries must be present in the menu data, because each
                // lookup is dereferenced directly.
                intent.putExtra("monday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.monday").getValue());
                intent.putExtra("tuesday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.tuesday").getValue());
                intent.putExtra("wednesday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.wednesday").getValue());
                intent.putExtra("thursday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.thursday").getValue());
                intent.putExtra("friday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.friday").getValue());
                intent.putExtra("saturday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.saturday").getValue());
                intent.putExtra("sunday", ControllerDataModel.getInstance().getMenuData()
                        .get("hot_water.sunday").getValue());

                try {
                    // The menu name is the text before the first dot; both hot_water.xml and
                    // hot_water.min.1000.xml give "hot_water".
                    intent.putExtra("menu", settingsXmlFile.split("\\.")[0]);
                } catch (IndexOutOfBoundsException e) {
                    Logs.getInstance().createLog(
                            "An error happened splitting the xml file for timetable");
                }
                // The flag is set before launching, so the resume that follows the return sees it.
                enteredTimeTable = true;
                startActivity(intent);
            }
        });
        return timer_view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on the first resume after the time table was opened, so a later
        // resume does not act on it again.
        if (enteredTimeTable) {
            enteredTimeTable = false;
            if (TimeManagementActivity.changed) {
                for (int i = 0; i < 7; i++) {

                }
            }
        }
    }
}

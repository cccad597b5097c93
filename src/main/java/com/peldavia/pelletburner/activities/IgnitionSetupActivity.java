/*
 * Adds a "clear ignitions" button to the ignition setup screen, which is otherwise built by the
 * shared setup base from ignition.xml. When the base loads a field whose type is "clear", the
 * button row is added to the field list. Pressing it checks read-only mode, asks for confirmation,
 * then runs a background request to the controller and zeroes the on-screen ignition counter. The
 * running request is kept in a field so that stopping the screen can cancel it.
 */
package com.peldavia.pelletburner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.io.IOException;

public class IgnitionSetupActivity extends SetupBaseActivity {

    @Override
    protected void initialize() {
        // Selects ignition.xml as the settings description for this setup screen.
        this.settingsXmlFile = "ignition.xml";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp().trackScreenView("Igniter");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a request started from the clear button is cancelled; before any press the field is
        // still null.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void LoadCustomView(SettingSubMenuField setting, int i) {
        super.LoadCustomView(setting, i);
        // Only "clear" fields get the extra button row; the base call above handles every field
        // type first.
        if (setting.getFieldstype().equals("clear")) {
            lvSubmenuFields.addView(makeClearIgnitionsField(setting));
        }
    }

    public View makeClearIgnitionsField(final SettingSubMenuField setting) {

        // Copies the controller's current value for this field, looked up by its udp key in the
        // shared data model, into the setting before the row is built.
        setting.setFieldValue(((MenuField) ControllerDataModel.getInstance().getMenuData().get(setting.getUdp())).getValue());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Chooses the tablet or phone variant of the button row; both must contain the_button,
        // imgHelp and textViewFieldname.
        View v = inflater.inflate(showTabletLayout() ? R.layout.tablet_buttonfield : R.layout.buttonfield, null);
        CustomButtonRegularSans button = (CustomButtonRegularSans) v.findViewById(R.id.the_button);
        ImageView help = (ImageView) v.findViewById(R.id.imgHelp);
        TextView text = (TextView) v.findViewById(R.id.textViewFieldname);

        final String title = LanguageLoaderSingleton.getStringFromLanguage(setting.getFieldsTxtId());
        final String helpText = LanguageLoaderSingleton.getStringFromLanguage(setting.getFieldshelptxtid());

        button.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_clear_ignitions"));

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(title, helpText);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In read-only mode only a toast is shown and no dialog or request follows.
                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(IgnitionSetupActivity.this, LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"), Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(IgnitionSetupActivity.this);

                alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_clear_warning", true));
                alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each confirmed press replaces the stored task, so onStop cancels only
                        // the most recent request.
                        task = new clearIgnitions();
                        task.execute();
                        ((TextView) getEdtByTag("ignition.ignition_number")).setText("0");
                    }
                });
                alert.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null);
                alert.show();
            }
        });
        text.setText(title);
        return v;
    }

    /**
     * Last started clear request, shared with onStop for cancellation.
     */
    clearIgnitions task;

    public class clearIgnitions extends AsyncTask<Void, Void, Void> {

        public boolean success;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the pair ignition.clear_ignitions = "1" to the controller and records
                // whether the set call reported success.
                success = ControllerConnection.getInstance().requestSet("ignition.clear_ignitions", "1");
            } catch (ParseException | IOException e) {
                // Parse or I/O failures are logged and end as success = false instead of being
                // thrown.
                Logs.getInstance().createLog(e.toString());
                success = false;
            }
            return null;
        }

    }

}

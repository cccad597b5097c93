package com.peldavia.pelletburner;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Chooses the parameter shown in each field of the front page (preferences kedel1-10, silo1-10,
 * vvb1-10 and vejr1-5, which MainActivity reads); a field set to "-" is hidden.
 */
public class ScreenSettings extends AppCompatActivity {

    /** Set when a field changed, so that the front page redraws its fields on resume. */
    public static boolean changedScreenSettings = false;

    private static final String NONE = "-";

    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_settings);

        container = (LinearLayout) findViewById(R.id.screen_settings_container);

        ((TextView) findViewById(R.id.txtHeaderTop)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_screen"));
        ((TextView) findViewById(R.id.txtBack)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        addGroup("lng_setup_screen_boiler_header", "kedel", 10, Parameter.boiler);
        addGroup("lng_button_hopper", "silo", 10, Parameter.Hopper);
        addGroup("lng_button_dhw", "vvb", 10, Parameter.DHW);
        addGroup("lng_button_weather", "vejr", 5, Parameter.weather);

        App.getApp().trackScreenView(Constants.SCREEN_SCREEN);
    }

    @Override
    public void onBackPressed() {
        setResult(changedScreenSettings ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    private void addGroup(String titleKey, String prefix, int fields, Map<String, Parameter> parameters) {
        TextView header = new TextView(this);
        header.setText(LanguageLoaderSingleton.getStringFromLanguage(titleKey));
        header.setTextSize(18);
        header.setPadding(0, 24, 0, 8);
        container.addView(header);

        // choices: "-" (hidden) and the parameters of the group, sorted by title
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> sorted = new ArrayList<>();
        for (Map.Entry<String, Parameter> e : parameters.entrySet()) {
            if (!e.getKey().equals("")) {
                sorted.add(e.getValue().getTitleAndUnit() + "\n" + e.getKey());
            }
        }
        Collections.sort(sorted);
        titles.add(NONE);
        keys.add("");
        for (String s : sorted) {
            int split = s.lastIndexOf('\n');
            titles.add(s.substring(0, split));
            keys.add(s.substring(split + 1));
        }

        for (int i = 1; i <= fields; i++) {
            final String prefKey = prefix + i;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView number = new TextView(this);
            number.setText(String.valueOf(i));
            number.setMinWidth(60);
            row.addView(number);

            Spinner spinner = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            final int[] shown = {Math.max(keys.indexOf(SecurePreferences.getStringPreference(this, prefKey)), 0)};
            spinner.setSelection(shown[0]);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // only a choice of the user is saved, not the initial selection
                    if (position != shown[0]) {
                        shown[0] = position;
                        SecurePreferences.savePreferences(ScreenSettings.this, prefKey, keys.get(position));
                        changedScreenSettings = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            row.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            container.addView(row);
        }
    }
}

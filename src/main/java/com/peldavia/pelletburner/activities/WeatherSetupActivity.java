/*
 * Builds a settings screen for one zone whose table cells are bound to controller menu values and
 * whose graph plots three seven-point series read from the same menu data, with a vertical limit
 * line at the chill value. initialize picks the settings XML and reads the chill value;
 * LoadCustomView then adds the table or graph when it meets those field types. Binding the table
 * stores each cell's raw value on its field, and updateMinMaxWeatherTable reads those values to
 * give every reference field its neighbours as limits. saveValues writes an edited value into the
 * menu data first, so the limits and graph rebuilt before the save see it.
 */
package com.peldavia.pelletburner.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.MinMax;
import com.peldavia.model.entities.SettingSubMenu;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.SetupGraphMaker;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.datamodel.MinMaxModel;
import com.peldavia.pelletburner.views.CustomTextViewRegularSans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherSetupActivity extends SetupBaseActivity {
    /**
     * Buttons for switching between the two zone screens; this screen hides the first and opens
     * the second zone from the other.
     */
    RelativeLayout weather1, weather2;
    TextView weather1Text, weather2Text;
    SetupGraphMaker setupGraphMaker;
    /**
     * Series lists rebuilt on every assignGraphValues call; calcChillX reads tempYvalues, so a
     * graph build must run before it.
     */
    List<String> tempYvalues, maxpowYValues, xVals;
    List<List<String>> yVals;
    List<String> wantedTempYvalues;
    List<Integer> colors;
    List<String> labels;
    List<String> chillLabelEmpty;
    /**
     * Used both for the chill limit line and for the one-point legend series that labels it, so
     * the two match.
     */
    int limitlineColor = Color.WHITE;
    String chillValue;

    @Override
    protected void initialize() {
        // Example: 88 gives weather.xml; 190 gives the min.90 file (190 % 100 = 90); 1050 also
        // gives min.90 because it is not below 999.
        int ver = ControllerConnection.getInstance().getController().getMinorVersion();
        if (ver % 100 < 89 && ver < 999) {
            settingsXmlFile = "weather.xml";
        } else {
            settingsXmlFile = "weather.min.90.xml";
        }
        // Any failure, including a non-String value in the operation data, falls back to "1.0" so
        // Float.parseFloat in the graph code has a number to read.
        try {
            chillValue = (String) ControllerDataModel.getInstance().getOperationData().get("weather.chill_out");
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
        weather1 = (RelativeLayout) findViewById(R.id.Weather1);
        weather1Text = (TextView) findViewById(R.id.Weather1Text);
        // The zone 1 button is hidden here; the zone 2 screen subclass shows it again.
        weather1.setVisibility(View.GONE);

        weather2 = (RelativeLayout) findViewById(R.id.Weather2);
        weather2Text = (TextView) findViewById(R.id.Weather2Text);
        weather2Text.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather2"));
        weather2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateView(v);
                Intent intent = new Intent(WeatherSetupActivity.this, WeatherSetupActivity2.class);
                startActivity(intent);
            }
        });
        weather2.setVisibility(View.VISIBLE);
    }

    @Override
    public void saveValues(SettingSubMenuField f) {
        ((MenuField) (ControllerDataModel.getInstance().getMenuData()).get(f.getUdp())).setValue(f.getFieldValue());
        saveTask = new SaveSettingTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Refreshes neighbour limits and redraws the graph before the save;
                // setupGraphMaker must already exist from makeGraph. chillValue is not re-read, so
                // the line stays where initialize put it.
                updateMinMaxWeatherTable();
                assignGraphValues();
                setupGraphMaker.updateGraphData(xVals, yVals, colors, labels, true);
                setupGraphMaker.setLimilineX(calcChillX(Float.parseFloat(chillValue)), limitlineColor);


            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

            }
        };
        saveTask.execute(f);

    }

    @Override
    public void LoadCustomView(SettingSubMenuField fs, int position) {
        // The base class handles the field first; only the types "weather_table" and "graph" get
        // an extra view here.
        super.LoadCustomView(fs, position);
        if (fs.getFieldstype().equals("weather_table")) {
            lvSubmenuFields.addView(makeWeatherTable());

        }
        if (fs.getFieldstype().equals("graph")) {
            lvSubmenuFields.addView(makeGraph());
        }
    }


    public View makeGraph() {
        // Series must be built before the graph maker gets them and before calcChillX reads
        // tempYvalues.
        assignGraphValues();
        setupGraphMaker = new SetupGraphMaker(WeatherSetupActivity.this, showTabletLayout());
        setupGraphMaker.updateGraphData(xVals, yVals, colors, labels, true);
        setupGraphMaker.setLimilineX(calcChillX(Float.parseFloat(chillValue)), limitlineColor);
        View v = setupGraphMaker.GetGraphView();
        return v;
    }

    // Maps the chill temperature onto the graph's x axis by interpolating between the reference temperatures
    public float calcChillX(float val) {
        int index = 6;
        float offset = 0;
        for (int i = 0; i < tempYvalues.size(); i++) {
            int nextIndex = i + 1;
            // The last element is paired with itself, so it only matches when val equals it,
            // giving dif 0, offset 0 and result 6.
            if (i + 1 > tempYvalues.size() - 1) {
                nextIndex = i;
            }
            float g1 = (Float.parseFloat(tempYvalues.get(i)));
            float g2 = (Float.parseFloat(tempYvalues.get(nextIndex)));
            if (val <= g1 && val >= g2) {
                index = nextIndex;
                float smallEnd, bigEnd;
                if (g1 > g2) {
                    bigEnd = g1;
                    smallEnd = g2;
                } else {
                    bigEnd = g2;
                    smallEnd = g1;
                }
                float dif = bigEnd - smallEnd;
                float dif2 = val - smallEnd;
                offset = dif > 0 ? dif2 / dif : 0;
            }

        }
        return index - offset;
    }

    public void assignGraphValues() {
        tempYvalues = new ArrayList<String>();
        wantedTempYvalues = new ArrayList<String>();
        maxpowYValues = new ArrayList<String>();
        chillLabelEmpty = new ArrayList<String>();
        yVals = new ArrayList<List<String>>();
        xVals = new ArrayList<String>();
        colors = new ArrayList<Integer>();
        labels = new ArrayList<String>();

        // Seven points; the seven entries of every series below line up with these by position.
        xVals.add("1"); xVals.add("2"); xVals.add("3"); xVals.add("4"); xVals.add("5"); xVals.add("6"); xVals.add("7"); //7 xstep
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_1")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_2")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_3")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_4")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_5")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_6")).getValue());
        tempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.ref_7")).getValue());


        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_1")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_2")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_3")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_4")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_5")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_6")).getValue());
        wantedTempYvalues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.temp_7")).getValue());

        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_1")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_2")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_3")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_4")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_5")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_6")).getValue());
        maxpowYValues.add(((MenuField) ControllerDataModel.getInstance().getMenuData().get("weather.pow_7")).getValue());

        // One-point series holding the first reference value, so the chill line gets its own
        // coloured legend entry.
        chillLabelEmpty.add(tempYvalues.get(0));

        // The order of yVals, colors and labels must stay the same: chill, reference temps, wanted
        // temps, max power.
        yVals.add(chillLabelEmpty);
        yVals.add(tempYvalues);
        yVals.add(wantedTempYvalues);
        yVals.add(maxpowYValues);

        colors.add(limitlineColor);
        colors.add(Color.RED);
        colors.add(Color.BLUE);
        colors.add(Color.MAGENTA);

        // Keeps only the text before the first "(" for the legend.
        labels.add((LanguageLoaderSingleton.getStringFromLanguage("lng_weather_8")).split("\\(")[0]);
        labels.add(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_MAALT_TEMPERATUR"));
        labels.add(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_FREMLOEBSMAALER"));
        labels.add(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_MAXEFFECT"));
    }

    public View makeWeatherTable() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(showTabletLayout() ? R.layout.tablet_weather_table_layout : R.layout.weather_table_layout, null);
        TextView tempheader = (TextView) v.findViewById(R.id.temp_header);
        TextView wantedheader = (TextView) v.findViewById(R.id.wanted_header);
        TextView maxheader = (TextView) v.findViewById(R.id.max_header);
        tempheader.setText(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_MAALT_TEMPERATUR"));
        wantedheader.setText(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_FREMLOEBSMAALER"));
        maxheader.setText(LanguageLoaderSingleton.getStringFromLanguage("LNG_SUBMENU_MAXEFFECT"));

        TableLayout t = (TableLayout) v.findViewById(R.id.weather_table);
        // Binding must come first: it stores each field's value, which updateMinMaxWeatherTable
        // then reads as neighbour limits.
        iterateViewChilds(t);
        updateMinMaxWeatherTable();
        return v;
    }

    public void iterateViewChilds(ViewGroup v) {
        // Walks the tree depth-first, recursing into rows and linear layouts; views of any other
        // type are left as they are.
        for (int i = 0; i < v.getChildCount(); i++) {
            View v2 = v.getChildAt(i);
            if (v2 instanceof TableRow) {
                iterateViewChilds((ViewGroup) v2);
            } else if (v2 instanceof LinearLayout) {
                iterateViewChilds((ViewGroup) v2);
            } else if (v2 instanceof CustomTextViewRegularSans) {
                assignUdpValuesToTableField((CustomTextViewRegularSans) v2);
            } else if (v2 instanceof TextView) {
                assignCorrectUnit((TextView) v2);
            } else if (v2 instanceof ImageView) {
                assignHelpBox((ImageView) v2);
            }

        }
    }

    public void assignHelpBox(ImageView img) {
        // The image tag names the field. The menu name is the XML file name before its first dot,
        // for example "weather" from "weather.min.90.xml" or "weather2" from "weather2.xml".
        String helpref = img.getTag().toString();
        final SettingSubMenuField f = findField(settingsXmlFile.split("\\.")[0], helpref);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(f.getFieldsTxtId(), f.getFieldshelptxtid());
            }
        });
    }

    public void assignCorrectUnit(TextView field) {
        Object o = field.getTag();
        if (o != null) {
            String unit = field.getTag().toString();
            // The tag is a language key; its text is shown with all parentheses removed, so "(x)"
            // becomes "x".
            String newUnit = (LanguageLoaderSingleton.getStringFromLanguage(unit)).replace("(", "").replace(")", "");
            field.setText(newUnit);
        }
    }

    public void assignUdpValuesToTableField(CustomTextViewRegularSans edt) {
        SettingSubMenuField field = findField(settingsXmlFile.split("\\.")[0], edt.getTag().toString());
        try {
            // Only degree fields are shown converted when Fahrenheit is on; all others show the
            // controller value as stored.
            if (field.getRawUnitLangRef().equalsIgnoreCase("LNG_DEGREE") && IsConvertToFahrenheit()) {
                String value = ((MenuField) ControllerDataModel.getInstance().getMenuData().get(field.getUdp())).getValue();
                Integer decimals = MinMaxModel.getInstance().getSingle(field.getMenu(), field.getMenuItem()).getDecimals();

                if (decimals > 0)
                    edt.setText(celsiusToFahrenheit(getStringWithDecimals(value, decimals), field.getUdp()));
                else
                    edt.setText(celsiusToFahrenheit(String.valueOf(Integer.parseInt(value)), field.getUdp()));
                edt.invalidate();
                // The field keeps the raw stored value, not the converted or formatted text, since
                // neighbour limits are built from it.
                field.setFieldValue(String.valueOf(value));

                if (!ControllerConnection.getInstance().getReadOnly()) {
                    edt.setOnClickListener(new OnEditTextTouched(field, edt));
                } else {
                    setNewDrawable(edt, R.drawable.spinner_readonly2);
                }
                // This replaces the formatted text set above, so the cell ends up showing the raw
                // value converted to Fahrenheit.
                edt.setText(celsiusToFahrenheit(field.getFieldValue(), field.getUdp()));

            } else {
                String value = ((MenuField) ControllerDataModel.getInstance().getMenuData().get(field.getUdp()))
                        .getValue();
                Integer decimals = MinMaxModel.getInstance().getSingle(field.getMenu(),
                        field.getMenuItem()).getDecimals();
                if (decimals > 0) {
                    edt.setText(getStringWithDecimals(value, decimals));
                } else {
                    edt.setText(String.valueOf(Integer.parseInt(value)));
                }
                edt.invalidate();
                field.setFieldValue(String.valueOf(value));

                if (!ControllerConnection.getInstance().getReadOnly()) {
                    edt.setOnClickListener(new OnEditTextTouched(field, edt));
                } else {
                    setNewDrawable(edt, R.drawable.spinner_readonly2);
                }
                // This replaces the formatted text set above, so the cell ends up showing the
                // stored value as read.
                edt.setText(field.getFieldValue());
            }
        } catch (NullPointerException e) {
            Logs.getInstance().createLog("SettingsActivity -- Null exception reading from " + field.getUdp());
        } catch (NumberFormatException e) {
            Logs.getInstance().createLog("SettingsActivity -- NumberFormatException exception reading from " + field.getUdp());
        }
    }

    /**
     * Each field's limits come from its neighbours in reversed order: with fields A, B, C, A gets
     * max B, B gets min A and max C, and C gets min B. This keeps each reference value between the
     * values next to it.
     */
    public void updateMinMaxWeatherTable() {

        List<SettingSubMenuField> arrayWeatherFields = getWeatherTableRefFields();
        if (arrayWeatherFields.size() != 0) {
            for (int i = 0; i < arrayWeatherFields.size(); i++) {
                SettingSubMenuField below = null, above = null;
                SettingSubMenuField current = arrayWeatherFields.get(i);

                if (i + 1 < arrayWeatherFields.size()) {
                    above = arrayWeatherFields.get(i + 1);
                }
                if (i > 0) {
                    below = arrayWeatherFields.get(i - 1);
                }
                setNewWeatherTableMinMax(current, below, above);
            }
        }
    }

    private List<SettingSubMenuField> getWeatherTableRefFields() {
        List<SettingSubMenuField> l = new ArrayList<SettingSubMenuField>();
        for (SettingSubMenu m : settingMenu.getArraySettingSubMenu()) {
            for (SettingSubMenuField f : m.getSettingSubMenuFields()) {
                if (f.getFieldstype().equals("weather_ref")) {
                    l.add(f);
                }
            }
        }
        // Fields are collected in declaration order across all submenus and then reversed, which
        // sets which neighbour counts as below and which as above.
        Collections.reverse(l);
        return l;
    }

    public void setNewWeatherTableMinMax(SettingSubMenuField current, SettingSubMenuField below, SettingSubMenuField above) {

        // The MinMax record from MinMaxModel is changed in place, so any later reads of it for
        // this menu item see the new limits.
        MinMax minMax = MinMaxModel.getInstance().getSingle(current.getMenu(), current.getMenuItem());

        // The end fields get only one bound: the last field only a min from the one below, the
        // first only a max from the one above.
        if (above == null) {
            minMax.setMin(Double.parseDouble(below.getFieldValue()));
        } else if (below == null) {
            minMax.setMax(Double.parseDouble(above.getFieldValue()));
        } else {
            minMax.setMin(Double.parseDouble(below.getFieldValue()));
            minMax.setMax(Double.parseDouble(above.getFieldValue()));

        }
    }
}

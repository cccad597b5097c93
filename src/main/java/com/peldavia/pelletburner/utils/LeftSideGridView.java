/*
 * Builds a status grid of heating outputs, showing only the outputs that the latest data map marks
 * as configured. Construction fills nine fixed RightMenuGridItem objects with label keys and
 * icons, and attaches an empty adapter. Each updateItems call empties that adapter, refreshes the
 * outputs of every configured item and adds it back, then notifies the grid. The items themselves
 * are reused between calls, so their outputs are cleared before being refilled. A
 * NullPointerException from any missing key aborts the rest of the update and is logged.
 */
package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Output;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.RightMenuGridAdaptor;

import java.util.ArrayList;
import java.util.HashMap;

public class LeftSideGridView extends GridView {
    /**
     * Master list of all nine items, filled once in init; checkForNA walks this list, not the
     * adapter's current contents.
     */
    ArrayList<RightMenuGridItem> items;
    /**
     * Initial unit suffixes from the language table; updateItems reloads them with parentheses
     * removed before each use.
     */
    String degreeString = LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE");
    String percentString = LanguageLoaderSingleton.getStringFromLanguage("LNG_PERCENT");
    String kiloString = LanguageLoaderSingleton.getStringFromLanguage("LNG_KG");


    RightMenuGridItem item1;
    RightMenuGridItem item2;
    RightMenuGridItem item3;
    RightMenuGridItem item4;
    RightMenuGridItem item5;
    RightMenuGridItem item6;
    RightMenuGridItem item7;
    RightMenuGridItem item8;
    RightMenuGridItem item9;

Context context;
    public LeftSideGridView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LeftSideGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LeftSideGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Called by every constructor after the context field is set, because each RightMenuGridItem
     * is built with that context. Items are only registered in the master list here; none reach
     * the adapter until updateItems decides which ones are active.
     */
    public void init() {
        items = new ArrayList<>();
        item1 = new RightMenuGridItem(context, "lng_output_vvb_valve", true);
        item1.setIconImage(R.drawable.output_4_motor_value_1_selector);
        items.add(item1);


        item2 = new RightMenuGridItem(context, "lng_output_pump", true);
        item2.setIconImage(R.drawable.output_1_pump_boiler_selector);
        items.add(item2);

        item3 = new RightMenuGridItem(context, "lng_output_weathervalve_position_corrected", true);
        item3.setIconImage(R.drawable.output_2_moter_value_house_selector);
        items.add(item3);

        item4 = new RightMenuGridItem(context, "lng_output_weather_pump", true);
        item4.setIconImage(R.drawable.output_3_pump_house_selector);
        items.add(item4);

        item5 = new RightMenuGridItem(context, "LNG_SETUP_ROGSUGER_EFFEKT_EL", true);
        item5.setIconImage(R.drawable.output_9_smoke_fan_selector);
        items.add(item5);

        item6 = new RightMenuGridItem(context, "lng_output_ash_auger", true);
        item6.setIconImage(R.drawable.output_6_ashauger_selector);
        items.add(item6);

        item7 = new RightMenuGridItem(context, "LNG_SUBMENU_KOMPRESSOR_RENS", true);
        item7.setIconImage(R.drawable.output_8_cleaning_selector);
        items.add(item7);

        item8 = new RightMenuGridItem(context, "lng_output_weathervalve_position_corrected2", true);
        item8.setIconImage(R.drawable.output_2_moter_value_house_selector_2);
        items.add(item8);

        item9 = new RightMenuGridItem(context, "lng_output_weather_pump2", true);
        item9.setIconImage(R.drawable.output_3_pump_house_selector_2);
        items.add(item9);

        // The adapter starts empty, so the grid shows nothing until the first updateItems call.
        RightMenuGridAdaptor adp = new RightMenuGridAdaptor(context);
        setAdapter(adp);
    }

    /**
     * Assumes the adapter set in init is still in place; any other adapter type would fail the
     * cast. Returns the same adapter so the caller can refill it.
     */
    public RightMenuGridAdaptor clear() {
        RightMenuGridAdaptor ad = (RightMenuGridAdaptor) getAdapter();
        ad.clearItems();


        return ad;
    }

    public void updateItems(HashMap<String, String> data) {
        // Strips both brackets from each unit string, so a value such as "(%)" becomes "%" and can
        // be appended directly after a number.
        degreeString = LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "");
        degreeString = degreeString.replace(")", "");
        percentString = LanguageLoaderSingleton.getStringFromLanguage("LNG_PERCENT").replace("(", "");
        percentString = percentString.replace(")", "");
        kiloString = LanguageLoaderSingleton.getStringFromLanguage("LNG_KG").replace("(", "");
        kiloString = kiloString.replace(")", "");

        // The adapter is emptied before any checks, so if a later step throws, the grid keeps
        // whatever items were added before the failure.
        RightMenuGridAdaptor ad = clear();

        // Each block below follows one pattern: a key whose value is absent or "0" means the
        // output is unused, so its item is skipped. Otherwise the item's outputs are cleared and
        // rebuilt, its main text is set, and it is added to the adapter. The order of the blocks
        // fixes the order of the tiles in the grid.
        try {
            //---------------------------DHW---------------------------

            //Make sure DHW is active
            if (data.get("DHWdata6") != null && !data.get("DHWdata6").equals("0")) {
                //Clear info
                item1.clearOutputs();

                //Input UdgangNummer
                item1.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("DHWdata6")), "lng_dhw_6");

                //Input top temp
                item1.addOutput(data.get("DHWdata2") + degreeString, "lng_dhw_2");

                //Input bottom temp
                item1.addOutput(data.get("DHWdata3") + degreeString, "lng_dhw_3");

                //Input dhw_timer state
                item1.addOutput(data.get("DHWTimerActive").equals("0") ? LanguageLoaderSingleton.getStringFromLanguage("lng_Off") : LanguageLoaderSingleton.getStringFromLanguage("lng_On"), "LNG_SETUP_UR_VARME_AKTIV");

                //Input dhw_state
                if (data.get("dhw_valve_state").equals("0")) {
                    // The state key is read without a null check; if it is missing, the
                    // NullPointerException is caught below and the remaining sections are skipped.
                    item1.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                } else {
                    item1.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                }
                ad.addItem(item1);

            }


            //---------------------------Boiler pump 1---------------------------

            //Make sure pump is active
            if (data.containsKey("pump_output") && !data.get("pump_output").equals("0")) {
                //Clear info
                item2.clearOutputs();

                //Input Udgang Nummer
                item2.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("pump_output")), "LNG_SETUP_UDGANG_PUMPE");

                //Input Udgang Start
                item2.addOutput(data.get("pumpStart") + degreeString, "LNG_SETUP_PUMPE_START");

                //Input Udgang Stop
                item2.addOutput(data.get("pumpStop") + degreeString, "LNG_SETUP_PUMPE_STOP");


                //Input boiler pump state
                if (data.get("boiler_pump_state").equals("0")) {
                    // Any value other than "0" counts as on, not just "1".
                    item2.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                } else {
                    item2.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                }

                // Output labels are looked up by joining "lng_grid_output_" with the raw output
                // number, so a pump_output of "3" uses the key "lng_grid_output_3".
                ad.addItem(item2);
            }

            //---------------------------Weather---------------------------

            //Make sure weather is active
            if (data.containsKey("weather_active") && !data.get("weather_active").equals("0")) {

                //Clear info
                item3.clearOutputs();

                //Input vejr val "valve position" - Value valve
                item3.setOutputText(data.get("house_valve_state") + percentString);

                // Valve direction outputs are optional one by one, so a weather item can list
                // zero, one or both valve outputs.
                if (!data.get("output_up").equals("0")) {
                    item3.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_up")), "LNG_SETUP_VEJR_UDGANG_VENTIL_1");
                }

                if (!data.get("output_down").equals("0")) {
                    item3.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_down")), "LNG_SETUP_VEJR_UDGANG_VENTIL_2");
                }

                // Unlike the pump items, the main text here is the valve position with a percent
                // unit, not an on/off state.
                ad.addItem(item3);

            }

            //--------- Weather pump -------------
            if (data.containsKey("weather_out_pump") && !data.get("weather_out_pump").equals("0")) {
                //Clear info
                item4.clearOutputs();

                //Input Udgang Nummer
                item4.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("weather_out_pump")), "LNG_SETUP_VEJR_UDGANG_PUMPE");

                // containsKey only proves the pump key exists; house_pump_state must also be
                // present, or the update stops here.
                if (data.get("house_pump_state").equals("0")) {
                    item4.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                } else {
                    item4.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                }

                ad.addItem(item4);
            }

            //---------- Exhaust fan ------------
            if (data.containsKey("exhaust_fan") && !data.get("exhaust_fan").equals("0")) {

                //Clear info
                item5.clearOutputs();

                //Input Udgang Nummer
                item5.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("exhaust_fan")), "LNG_SETUP_ROGSUGER_UDGANG");

                // The three effect levels are shown as raw strings with no unit appended.
                item5.addOutput(data.get("exhaust10"), "LNG_SETUP_ROGSUGER_EFFEKT_LAV");
                item5.addOutput(data.get("exhaust50"), "LNG_SETUP_ROGSUGER_EFFEKT_MIDT");
                item5.addOutput(data.get("exhaust100"), "LNG_SETUP_ROGSUGER_EFFEKT_HOEJ");


                // The fan's live speed becomes the tile's headline value, for example "40" plus
                // the percent suffix.
                item5.setOutputText(data.get("exhaust_speed") + percentString);

                ad.addItem(item5);
            }

            //---------- Cleaning ------------
            //Make sure Cleaning is active
            if (data.containsKey("output_burner") && (!data.get("output_burner").equals("0") || !data.get("output_boiler1").equals("0") || !data.get("output_boiler2").equals("0"))) {

                //Clear info
                item7.clearOutputs();

                // The outer condition only needs one of the three outputs to be non-zero. Because
                // of short-circuiting, output_boiler1 and output_boiler2 may not have been read
                // there, but they are always read here, and output_ash is also required.
                if (!data.get("output_burner").equals("0")) {
                    item7.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_burner")), "LNG_SETUP_UDGANG_KOMPRESSOR");
                }
                if (!data.get("output_boiler1").equals("0")) {
                    item7.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_boiler1")), "LNG_SETUP_KOMP_RENS_VENTIL1");
                }
                if (!data.get("output_boiler2").equals("0")) {
                    item7.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_boiler2")), "LNG_SETUP_KOMP_RENS_VENTIL2");
                }
                if (!data.get("output_ash").equals("0")) {
                    item7.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_ash")), "LNG_SETUP_RENS_UDGANG_ASKESNEGL");
                }

                //Input compressed air measurement (T7) state
                item7.addOutput(data.get("pressure_t7").equals("0") ? LanguageLoaderSingleton.getStringFromLanguage("lng_Off") : LanguageLoaderSingleton.getStringFromLanguage("lng_On"), "LNG_MAALING_AF_TRYKLUFT_T7");

                //Show compressor cleaning value in kg
                item7.setOutputText(data.get("compressor_clean") + " kg");


                // The cleaning amount uses a fixed " kg" suffix instead of the kiloString loaded
                // above.
                ad.addItem(item7);
            }

            //---------- Weather 2 ------------
            if (data.containsKey("weather_active2") && !data.get("weather_active2").equals("0")) {

                //Clear info
                item8.clearOutputs();

                //Input vejr val "valve position" - Value valve
                item8.setOutputText(data.get("house2_valve_state") + percentString);

                // Mirrors the first weather block, using the second set of keys that end in "2".
                if (!data.get("output_up2").equals("0")) {
                    item8.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_up2")), "LNG_SETUP_VEJR_UDGANG_VENTIL_1_2");
                }

                if (!data.get("output_down2").equals("0")) {
                    item8.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("output_down2")), "LNG_SETUP_VEJR_UDGANG_VENTIL_2_2");
                }

                ad.addItem(item8);

            }



            //--------- Weather pump 2 -------------
            if (data.containsKey("weather_out_pump2") && !data.get("weather_out_pump2").equals("0")) {
                //Clear info
                item9.clearOutputs();

                //Input Udgang Nummer
                item9.addOutput(LanguageLoaderSingleton.getStringFromLanguage("lng_grid_output_" + data.get("weather_out_pump2")), "LNG_SETUP_VEJR_UDGANG_PUMPE_2");

                // Same on/off rule as the first weather pump: "0" shows off, anything else shows
                // on.
                if (data.get("house2_pump_state").equals("0")) {
                    item9.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_Off"));
                } else {
                    item9.setOutputText(LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                }

                ad.addItem(item9);
            }

            // Runs only if every section above finished without throwing, and before the notify
            // call, so the grid redraws with the substituted text.
            checkForNA();

            // Without this call the grid would keep showing the tiles from before clear().
            ad.notifyDataSetChanged();
        }catch (NullPointerException e) {
            // Swallowing the exception leaves the adapter partly filled and unnotified until the
            // next successful update.
            Logs.getInstance().createLog("An error happened updating the right gridview -- " + e.toString());
        }
    }

    //Replace 999.9°C readings with N/A
    private void checkForNA() {
        // Scans all nine items, including any not in the adapter this round, since their outputs
        // are kept from earlier updates.
        for (RightMenuGridItem i : items) {
            for (Output o : i.getOutputs()) {
                // Matches only the exact joined text, so a reading of "999.9" works only when the
                // degree suffix is exactly "°C" after bracket stripping.
                if (o.getOutputNumber().equals("999.9\u00b0C")) {
                    o.setOutputNumber("N/A");
                }

            }
        }
    }

}

package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.RightMenuGridAdaptor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid on the right side that shows the sun pump tile and, when its output is set, the sun surplus
 * tile.
 */
public class RightSideGridView extends GridView {
    RightMenuGridItem item1;
    RightMenuGridItem item2;
    Context context;
    ArrayList<RightMenuGridItem> items;

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public RightSideGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Constructor that is called when inflating a view from XML with a default style.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyle     An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public RightSideGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public RightSideGridView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * init is used to instantiate each grid view item and set the adaptor on the grid view
     */
    public void init() {

        items = new ArrayList<RightMenuGridItem>();

        // Both tiles belong to the right side, so their popups are built with leftSide false.
        item1 = new RightMenuGridItem(context,
                LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_UDGANG_SOLFANGERPUMPE"), false);
        item1.setIconImage(R.drawable.output_sun_pump_selector);

        item2 = new RightMenuGridItem(context,
                LanguageLoaderSingleton.getStringFromLanguage("lng_output_sun_addheat"), false);
        item2.setIconImage(R.drawable.output_sun_valve_selector);

        // updateItems and clear cast the adapter back, so it must stay a RightMenuGridAdaptor.
        setAdapter(new RightMenuGridAdaptor(context));
    }

    /**
     * @param data a map of data values by key
     * updateItems rebuilds the items of the right grid view from the data
     */
    public void updateItems(HashMap<String, String> data) {
        // The grid is emptied first, so a missing or "0" pump output leaves it empty.
        RightMenuGridAdaptor ad = clear();

        String pumpOutput = data.get("output_pump");
        String pumpState = data.get("sun_pump_state");

        String outputExcess = data.get("output_excess");
        String sunSurplusState = data.get("sun_surplus_state");

        // These lookups run before the try, so a missing DHW entry is not caught by the handler
        // below.
        String sunTemp1 = Parameter.DHW.get("sun_temp").getValueAndUnit();
        String sunTemp2 = Parameter.DHW.get("sun2_temp").getValueAndUnit();
        String sunDhwTemp = Parameter.DHW.get("sun_dhw_temp").getValueAndUnit();

        String pumpSpeed = Parameter.DHW.get("sun_pumpspeed").getValueAndUnit();

        try {
            if (pumpOutput != null) {
                // "0" hides the tile. Any other value is shown with an L in front, so "3" appears
                // as "L3".
                if (!pumpOutput.equals("0")) {
                    item1.clearOutputs();
                    // A pumpState of "0" shows Off and any other value shows On. A missing
                    // pumpState throws and ends the update.
                    item1.setOutputText((pumpState.equals("0") ? LanguageLoaderSingleton.getStringFromLanguage("lng_Off")
                            : LanguageLoaderSingleton.getStringFromLanguage("lng_On")));
                    item1.addOutput("L" + pumpOutput,
                            LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_UDGANG_PUMPE"));

                    item1.addOutput(sunTemp1, LanguageLoaderSingleton.getStringFromLanguage("drift_sunpanel1"));
                    item1.addOutput(sunTemp2, LanguageLoaderSingleton.getStringFromLanguage("drift_sunpanel2"));
                    item1.addOutput(sunDhwTemp, LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_8"));
                    item1.addOutput(pumpSpeed, LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_11"));

                    ad.addItem(item1);

                    // The surplus tile is added only together with the pump tile, and only when
                    // its output is not "0".
                    if (!outputExcess.equals("0")) {
                        item2.clearOutputs();
                        item2.setOutputText(sunSurplusState.equals("0") ? LanguageLoaderSingleton.getStringFromLanguage("lng_Off")
                                : LanguageLoaderSingleton.getStringFromLanguage("lng_On"));
                        item2.addOutput("L" + outputExcess,
                                LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_UDGANG_OVERSKUDSVARME"));
                        ad.addItem(item2);
                    }
                }
            }
            ad.notifyDataSetChanged();
        } catch (NullPointerException e) {
            Logs.getInstance().createLog("An error happened updating the right gridview" + " -- " + e.toString());
        }

    }

    /**
     *
     * @return the grid adaptor after all its items have been removed
     */

    public RightMenuGridAdaptor clear() {
        // Needs the adapter set in init. Clearing alone does not redraw; notifyDataSetChanged
        // does.
        RightMenuGridAdaptor ad = (RightMenuGridAdaptor) getAdapter();
        ad.clearItems();
        return ad;
    }
}

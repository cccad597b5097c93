package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Output;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one tile of the right-hand grid: its title key, status text, icon and popup rows, plus the
 * popup built from them.
 */
public class RightMenuGridItem {
    public String title;
    public String outputText;
    public int iconImage;
    RightIconPopupWindow popup;
    public View v;
    public List<Output> outputs;
    private static final String TAG = RightMenuGridItem.class.getSimpleName();
    Context context;
    boolean leftSide;

    /**
     * @return the outputs shown in the popup
     */
    public List<Output> getOutputs(){
        return outputs;
    }

    /**
     * @param context is a view context
     * @param title instantiates the name of the item
     * @param leftSide whether the popup belongs to the left side
     */
    public RightMenuGridItem(Context context, String title, boolean leftSide){
        this.title = title;
        this.context = context;
        this.leftSide = leftSide;
        outputs = new ArrayList<Output>();
    }

    /**
     * @return popup is returned to caller
     */
    public RightIconPopupWindow getPopup() {
        return popup;
    }


    /**
     * @param popup is a reference to a popup window
     */
    public void setPopup(RightIconPopupWindow popup) {
        this.popup = popup;
    }

    /**
     * removes all outputs of the item
     */

    public void clearOutputs() {
        outputs.clear();
    }

    /**
     * @param number the value shown for the output
     * @param parameter language key of the parameter label
     */

    public void addOutput(String number, String parameter) {
        outputs.add(new Output(number, LanguageLoaderSingleton.getStringFromLanguage(parameter), true));
    }

    /**
     * @return title is returned to caller
     */
    public String getTitle() {
        // The title is kept as a language key and translated on every call, so a language change
        // shows on the next read.
        return LanguageLoaderSingleton.getStringFromLanguage(title);
    }

    /**
     * @param title is a title of the menu item
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return output text up to the first opening bracket
     */
    public String getOutputText() {
        // Only the text before the first "(" is shown, so "On (2)" gives "On ". Text without a
        // bracket comes back whole.
        return outputText.split("\\(")[0];
    }

    /**
     * @param outputText sets the string of the output text
     */
    public void setOutputText(String outputText) {
        // Only this exact reading is stored as "N/A". Any other text is kept unchanged.
        this.outputText = outputText.equals("999.9°C")?"N/A":outputText;
    }

    /**
     * @return iconImage returns the id of the resource that holds the graphic
     */
    public int getIconImage() {
        return iconImage;
    }

    /**
     * @param iconImage is the resource id of the graphic in Drawables
     */
    public void setIconImage(int iconImage) {
        this.iconImage = iconImage;
    }

    /**
     * creates a wrapper object for the popup window
     * with a normal and a zoomed layout
     */
    
    public void makePopup(){
        // Both layouts are filled from the current outputs. Outputs added later appear only after
        // updatePopup.
        popup = new RightIconPopupWindow(context, getTitle(), makePopupLayout(false), makePopupLayout(true), leftSide);
    }

    /**
     * Rebuilds the rows of both the normal and the zoomed layout from the current outputs.
     * makePopup must run first, because popup is used here without a null check.
     */
    public void updatePopup() {
        LinearLayout ll = (LinearLayout) popup.getLayout().findViewById(R.id.lvSubmenuFields);
        LinearLayout llZoomed = (LinearLayout) popup.getLayoutZoomed().findViewById(R.id.lvSubmenuFields);
        // Old rows are removed first so that each update does not append a second copy of every
        // row.
        if (ll.getChildCount()>0) {
            ll.removeAllViews();
        }
        if (llZoomed.getChildCount()>0) {
            llZoomed.removeAllViews();
        }

        addPopUpsToView(ll, false);
        addPopUpsToView(llZoomed, true);

    }

    /**
     * @return popUplayout view inflated from the normal or zoomed popup layout,
     * with the title set and a row added for each output
     */
    private View makePopupLayout(boolean zoomed){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUplayout;
        if (zoomed) {
             popUplayout = inflater.inflate(R.layout.main_view_popup_zoomed, null);
        }
        else {
            popUplayout = inflater.inflate(R.layout.main_view_popup, null);
        }
        TextView title = (TextView) popUplayout.findViewById(R.id.txtTItle);
        title.setText(getTitle());
        LinearLayout ll = (LinearLayout)popUplayout.findViewById(R.id.lvSubmenuFields);
        if (zoomed) {
            addPopUpsToView(ll, true);
        }
        else {
            addPopUpsToView(ll, false);
        }
        return popUplayout;
    }

    /**
     * Appends one inflated row per output, in list order. An empty list adds nothing.
     */
    private  void addPopUpsToView(ViewGroup ll, boolean zoomed){
        LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (Output o : outputs){
            View v;
            if(zoomed) {
                v = layoutInflater.inflate(R.layout.outputs_mainview_zoomed, null);
            }
            else {
                v = layoutInflater.inflate(R.layout.outputs_mainview, null);
            }
            TextView output = (TextView) v.findViewById(R.id.output);
            TextView parameter = (TextView) v.findViewById(R.id.parameter);
            output.setText(o.getOutputNumber());
            // The colon is added here, so label strings should not end with one.
            parameter.setText(o.getParameter() + ":");
            ll.addView(v);
        }

    }
}

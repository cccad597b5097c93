/*
 * Feeds a spinner with DropDownfieldsetsFields entries, using one row builder for both the closed
 * view and the drop-down list. The row layout depends on whether the hosting BaseActivity asks for
 * the tablet layout. Labels and enabled states come from static mapping tables shared by every
 * instance. Output mappings are checked first, then input mappings, and with neither every entry
 * is plain and enabled. initView writes each entry's enabled flag and isEnabled reports it, so an
 * entry's state follows the last time its row was built.
 */
package com.peldavia.pelletburner.adaptors;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.DropDownfieldsetsFields;
import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DropDownArrayAdaptor extends ArrayAdapter<DropDownfieldsetsFields> {

    /**
     * Static and public, so setting either table affects every instance; outputMappings wins
     * whenever both are set.
     */
    public static Map<String, List<String>> inputMappings = null;
    public static Map<String, String> outputMappings = null;

    /**
     * The one position that output mappings leave selectable when they grey out mapped entries.
     */
    public static int currentSelection;

    ArrayList<DropDownfieldsetsFields> data = null;
    private Activity context;


    public DropDownArrayAdaptor(Activity context, int resource, ArrayList<DropDownfieldsetsFields> data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        return data.get(position).isEnabled();
    }

    public void addItem(DropDownfieldsetsFields item){
        data.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getPosition(DropDownfieldsetsFields item){
        return data.indexOf(item);
    }

    /**
     * Reports whether any entry carries the given value; it does not return a position.
     */
    public boolean getPosition(String mac){
        for(DropDownfieldsetsFields field: data){
            if(field.getDropDownfieldsetsFieldsvalue().equals(mac)){
                return true;
            }
        }
        return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent){
        View row = convertView;

        if (row == null) {
            // show list of options must be displayed
            LayoutInflater inflater = context.getLayoutInflater();
            // change the row layout depending on which device it is running on.
            if(((BaseActivity)context).showTabletLayout()) {
                // in tablet view
                row = inflater.inflate(R.layout.tablet_row_gallery_list, parent, false);
            }
            else {
                row = inflater.inflate(R.layout.row_gallery_list, parent, false);
            }
        }
        TextView drinkName = (TextView) row.findViewById(R.id.txtTitle);

        DropDownfieldsetsFields item = data.get(position);
        String fieldText = item.getDropDownfieldsetsFieldstxtid();
        String value = item.getDropDownfieldsetsFieldsvalue();

        if(outputMappings != null){

            String mapping = outputMappings.get(value);

            // A value of "0" is never annotated. A mapped value shows the field text followed by
            // the translated mapping in brackets.
            if(mapping != null && !value.equals("0")){
                drinkName.setText(fieldText +" ("+ LanguageLoaderSingleton.getStringFromLanguage(mapping) +")");

                // Mapped entries other than the current selection are greyed and disabled. The
                // current selection keeps whatever colour and enabled state the row already had.
                if(position != currentSelection){
                    drinkName.setTextColor(0xFF777777);
                    item.setIsEnabled(false);
                }
            }
            else{
                drinkName.setText(fieldText);
                drinkName.setTextColor(0xFF000000);
                item.setIsEnabled(true);
            }
        }
        else if (inputMappings != null){

            List<String> mapping = inputMappings.get(value);

            if(mapping != null && !value.equals("0")){

                String functionStr = "";

                // Joins the translated names with commas, so a mapping of two keys gives "text
                // (first,second)".
                for(int i=0; i<mapping.size(); i++){
                    functionStr += LanguageLoaderSingleton.getStringFromLanguage(mapping.get(i));
                    if(i<mapping.size()-1) functionStr += ",";
                }

                if(mapping.equals(""))
                    drinkName.setText(fieldText);
                else
                    drinkName.setText(fieldText +" ("+functionStr +")");
            }
            else{
                drinkName.setText(fieldText);
                drinkName.setTextColor(0xFF000000);
            }

            // Values "10" and "20" are always disabled and shown in red, whether or not they have
            // a mapping; every other value is re-enabled here.
            if(value.equals("10") || value.equals("20")){
                item.setIsEnabled(false);
                drinkName.setTextColor(0xFFFF0000);
            }
            else{
                item.setIsEnabled(true);
            }
        }
        else{
            drinkName.setText(fieldText);
            item.setIsEnabled(true);
        }

        return row;
    }


}

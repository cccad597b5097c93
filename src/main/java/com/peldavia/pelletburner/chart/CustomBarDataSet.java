/*
 * Colors the bars of a bar chart by weekday: each bar's index picks a label from a parallel list
 * of date strings, and bars whose date falls on a weekend get the third set color while all others
 * get the second.
 */
package com.peldavia.pelletburner.chart;

import android.util.Log;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.peldavia.common.utils.LanguageLoaderSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomBarDataSet extends BarDataSet {

    /**
     * Labels indexed like the entries; the three-argument constructor copies the given list into
     * this one, while setxVals keeps the caller's list itself.
     */
    private ArrayList<String> xVals = new ArrayList<>();

    public CustomBarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public CustomBarDataSet(List<BarEntry> yVals, String label, ArrayList<String> xVals) {
        super(yVals, label);
        this.xVals.addAll(xVals);
    }

    public void setxVals(ArrayList<String> xVals){
        this.xVals = xVals;
    }

    private String getXValueForIndex(int index){
        if(index < xVals.size()){
            return xVals.get(index);
        }
        return null;
    }

    @Override
    public int getColor(int index) {
        // Stays empty when the index has no label or the label does not parse as dd-MM-yyyy, so
        // such bars fall through to mColors.get(1).
        String dayOfWeek = "";
        if(getXValueForIndex(index) != null){
            Date date = null;
            try {
                date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(getXValueForIndex(index));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(date != null)
                dayOfWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date);
        }
        // The English weekday name is compared, case-sensitively, with the strings loaded for
        // these keys.
        String saturday = LanguageLoaderSingleton.getStringFromLanguage("saturday");
        String sunday = LanguageLoaderSingleton.getStringFromLanguage("sunday");

        Log.e("X Value for index " + index,"" + getXValueForIndex(index));

        // Weekend days use the third color, other days the second
        if(saturday.equals(dayOfWeek))
            return mColors.get(2);
        else
        if(sunday.equals(dayOfWeek))
            return mColors.get(2);
        else
            return mColors.get(1);
    }
}

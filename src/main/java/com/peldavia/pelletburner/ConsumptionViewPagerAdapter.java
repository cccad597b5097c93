/*
 * Supplies the four consumption chart pages to the ViewPager, creating a new chart fragment for
 * each position and titling each tab from the language file with a fixed count prefix. It also
 * offers a static helper that turns string values into doubles.
 */
package com.peldavia.pelletburner;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.fragments.Chart12Months;
import com.peldavia.pelletburner.fragments.Chart12Years;
import com.peldavia.pelletburner.fragments.Chart24Days;
import com.peldavia.pelletburner.fragments.Chart24Hour;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsumptionViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount, getItem and tabtitles all assume exactly four pages, so changing the count needs
     * all three changed together.
     */
    final int PAGE_COUNT = 4;
    private String tabtitles[];
    Context context;
    ArrayList<HashMap<String, String>> data;

    public ConsumptionViewPagerAdapter(FragmentManager fm) {
        super(fm);

        // Titles are read once at construction, so a language change shows only in a newly built
        // adapter.
        tabtitles = new String[]{
                "24 " + LanguageLoaderSingleton.getStringFromLanguage("lng_hours"),
                "24 " + LanguageLoaderSingleton.getStringFromLanguage("lng_days"),
                "12 " + LanguageLoaderSingleton.getStringFromLanguage("lng_months"),
                "13 " + LanguageLoaderSingleton.getStringFromLanguage("lng_years")};

    }

    @Override
    public int getCount() {
        Logs.getInstance().createLog("Total Charts To Load ", String.valueOf(PAGE_COUNT));
        return PAGE_COUNT;
    }

    /**
     * POSITION_NONE makes the pager treat every page as gone whenever notifyDataSetChanged runs,
     * so it destroys and recreates all fragments instead of reusing them.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Position order matches the radio buttons in ConsumptionActivity, where page i is shown
        // by button i.
        switch (position) {
            case 0:
                return Chart24Hour.newInstance();
            case 1:
                return Chart24Days.newInstance();
            case 2:
                return Chart12Months.newInstance();
            case 3:
                return Chart12Years.newInstance();
            // Unreachable while getCount returns 4.
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        return tabtitles[position];
    }

    /**
     * Convert a String array to a double array.
     * Values below 0.01 are replaced by Double.MAX_VALUE.
     */
    public static double[] convertToDoubleArray(String[] array) {
        // Each element is parsed once for the test and again for the stored value, e.g. {"0.005",
        // "0", "2.5"} gives {MAX_VALUE, MAX_VALUE, 2.5}, and negatives also map to MAX_VALUE. A
        // null array or a non-numeric element throws, since nothing is caught.
        double[] tempArray = new double[array.length];

        for (int i = 0; i < array.length; i++) {
            if (Double.parseDouble(array[i]) < 0.01) {
                tempArray[i] = Double.MAX_VALUE;
            } else {
                tempArray[i] = Double.parseDouble(array[i]);
            }
        }

        return tempArray;
    }
}

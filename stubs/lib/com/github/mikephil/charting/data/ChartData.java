// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected List<String> mXVals;
    protected List<T> mDataSets;
    private ValueFormatter mValueFormatter;

    public ChartData(List<String> xVals, List<T> sets) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
        mDataSets = sets == null ? new ArrayList<T>() : sets;
    }

    /** The first data set whose label matches, or null. */
    public T getDataSetByLabel(String label, boolean ignorecase) {
        for (T set : mDataSets) {
            if (ignorecase ? label.equalsIgnoreCase(set.getLabel()) : label.equals(set.getLabel()))
                return set;
        }
        return null;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }
}

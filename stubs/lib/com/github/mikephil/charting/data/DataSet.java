// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected List<Integer> mColors = new ArrayList<>();
    protected List<T> mYVals;
    private final String mLabel;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.BLACK;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public String getLabel() {
        return mLabel;
    }

    @SuppressWarnings("unchecked")
    public void addEntry(Entry e) {
        mYVals.add((T) e);
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(int[] colors) {
        mColors.clear();
        for (int c : colors)
            mColors.add(c);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }
}

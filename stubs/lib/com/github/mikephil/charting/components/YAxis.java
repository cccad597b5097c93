// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    private ValueFormatter mValueFormatter;
    private boolean mStartAtZero = true;
    private float mSpacePercentTop = 10f;
    private float mCustomAxisMax = Float.NaN;
    private float mCustomAxisMin = Float.NaN;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public void setSpaceTop(float percent) {
        mSpacePercentTop = percent;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = max;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = min;
    }
}

// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private float mLineWidth = 2.5f;
    private float mCircleSize = 8f;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private boolean mDrawCircles = true;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }
}

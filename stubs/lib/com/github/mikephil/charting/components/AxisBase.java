// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected int mGridColor = Color.GRAY;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected List<LimitLine> mLimitLines = new ArrayList<>();

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void addLimitLine(LimitLine l) {
        mLimitLines.add(l);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}

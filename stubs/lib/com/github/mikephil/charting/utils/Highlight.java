// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.utils;

public class Highlight {
    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int x, int dataSet) {
        mXIndex = x;
        mDataSetIndex = dataSet;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}

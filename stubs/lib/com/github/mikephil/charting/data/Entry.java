// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + mXIndex + " val (sum): " + mVal;
    }
}

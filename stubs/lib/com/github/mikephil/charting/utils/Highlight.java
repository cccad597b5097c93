// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.utils;

public class Highlight {
    private final int mXIndex;

    public Highlight(int x) {
        mXIndex = x;
    }

    public int getXIndex() {
        return mXIndex;
    }
}

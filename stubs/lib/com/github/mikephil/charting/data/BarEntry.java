// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] mVals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        mVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals)
            sum += v;
        return sum;
    }
}

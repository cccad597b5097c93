// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendPosition { BELOW_CHART_LEFT }

    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private float mFormSize = 8f;
    private float mFormToTextSpace = 6f;
    private float mXEntrySpace = 6f;

    public void setPosition(LegendPosition pos) {
        mPosition = pos;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public void setFormToTextSpace(float space) {
        mFormToTextSpace = space;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }
}

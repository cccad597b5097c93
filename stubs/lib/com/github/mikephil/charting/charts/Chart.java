// Stand-in for MPAndroidChart v2.1.0 (not served by any registry): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    private final Legend mLegend = new Legend();
    private String mDescription = "Description";
    private int mDescriptionColor = Color.BLACK;
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mHighlightEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Nothing is drawn, so there is nothing to animate. */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
    }

    public void animateY(int durationMillis) {
    }
}

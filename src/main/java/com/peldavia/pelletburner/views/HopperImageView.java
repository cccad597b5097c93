/*
 * An image view holding settings for a hopper level marker: min and max setpoints in cm, a sensor
 * reading, a unit label, and paints built in init. onDraw draws the image, then rebuilds the
 * minimum marker path only when drawing is enabled and the reading is below 990.
 */
package com.peldavia.pelletburner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class HopperImageView extends AppCompatImageView {

    private boolean shouldDraw = false;
    private int maxDesiredCm = 80;
    private int minDesiredCm = 20;
    /**
     * The default of 999 is above the 990 cutoff in onDraw, so no marker work happens until a
     * reading is set.
     */
    private int distanceSensorValue = 999;
    private float minDesiredPercent;
    private String unitString = "";
    private String minString;
    private String maxString;
    private Paint maxPaint;
    private Paint minLinePaint;
    private Paint minTextPaint;
    private Paint maxTextPaint;
    private Path minPath;
    private Path maxPath;
    private float[] dashIntervals;

    public HopperImageView(Context context)
    {
        super(context);
        init();
    }

    public HopperImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HopperImageView(Context context,  AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Dash pattern of 4 pixels drawn, 2 skipped, applied to the minimum line below.
        dashIntervals = new float[]{4, 2};
        minLinePaint = new Paint();
        minLinePaint.setARGB(150, 220, 0, 0);
        minLinePaint.setStyle(Paint.Style.STROKE);
        minLinePaint.setDither(true);
        minLinePaint.setAntiAlias(true);
        minLinePaint.setStrokeWidth(2);
        minLinePaint.setPathEffect(new DashPathEffect(dashIntervals, 0));
        minPath = new Path();

        maxPaint = new Paint();
        minTextPaint = new TextPaint();
        minTextPaint.setARGB(255, 240, 240, 240);
        minTextPaint.setDither(true);
        minTextPaint.setTextAlign(Paint.Align.CENTER);
        minTextPaint.setAntiAlias(true);
        maxTextPaint = new Paint();
        // Minimum as a fraction of the maximum: 20 * 100 / 80 / 100 = 0.25.
        minDesiredPercent = minDesiredCm * 100.0f / maxDesiredCm / 100.0f;
        minString = minDesiredCm + " " + unitString;
    }

    /**
     * This does not recompute minDesiredPercent, so set the maximum before calling
     * setMinDesiredCm.
     */
    public void setMaxDesiredCm(int maxDesiredCm) {
        this.maxDesiredCm = maxDesiredCm;
    }

    public void setMinDesiredCm(int minDesiredCm) {
        this.minDesiredCm = minDesiredCm;
        minDesiredPercent = minDesiredCm * 100.0f / maxDesiredCm / 100.0f;
        // Uses the current unitString, so setUnitString must come first for the unit to appear in
        // minString.
        minString = minDesiredCm + " " + unitString;
    }

    public void setDistanceSensorValue(int distanceSensorValue) {
        this.distanceSensorValue = distanceSensorValue;
    }

    public void setUnitString(String unitString) {
        this.unitString = unitString;
    }

    /**
     * None of the setters calls invalidate, so new values take effect on the next redraw.
     */
    public void setShouldDraw(boolean shouldDraw) {
        this.shouldDraw = shouldDraw;
    }

    @Override
    protected void onDraw(Canvas canvas) {
       super.onDraw(canvas);
       if(shouldDraw && distanceSensorValue < 990)
       {

            minPath.reset();
            minPath.moveTo(0, getHeight() - getHeight() * 0.2f);
            minPath.lineTo(getWidth(), getHeight() - getHeight() * 0.2f);
         }
    }



}

package com.peldavia.pelletburner.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

/**
 * A colour background with rounded corners.
 */
public class RoundedRecangleWithColor extends ColorDrawable {

    private static final float CORNER_RADIUS = 15f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundedRecangleWithColor(int color) {
        super(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(getColor());
        rect.set(getBounds());
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
    }
}

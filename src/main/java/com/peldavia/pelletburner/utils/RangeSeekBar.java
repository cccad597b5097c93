package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A seek bar with a minimum and a maximum thumb on a range of numbers of type T (the known
 * "android-range-seek-bar" API), plus snapping of values to an interval and a decimal formatter.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int LINE_COLOR = 0xFF999999;
    private static final int ACTIVE_COLOR = 0xFF33B5E5;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();

    private float thumbRadius;
    private float lineHeight;

    private NumberType numberType;
    private double absoluteMinValuePrim, absoluteMaxValuePrim;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    private Double interval = null;
    private int numberOfDecimals = 0;

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        thumbRadius = dp(12);
        lineHeight = dp(4);
        setRangeValues((T) Integer.valueOf(0), (T) Integer.valueOf(100));
        setFocusable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // region public API

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValuePrim = minValue.doubleValue();
        absoluteMaxValuePrim = maxValue.doubleValue();
        numberType = NumberType.fromNumber(minValue);
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setSelectedMaxValue(T value) {
        if (absoluteMaxValuePrim - absoluteMinValuePrim == 0) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value.doubleValue()));
        }
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Selected values snap to multiples of the interval; null turns snapping off.
     */
    public void setInterval(Double interval) {
        this.interval = (interval != null && interval > 0) ? interval : null;
    }

    public double roundToInterval(double value, Double interval) {
        if (interval == null || interval <= 0) {
            return value;
        }
        return BigDecimal.valueOf(Math.round(value / interval))
                .multiply(BigDecimal.valueOf(interval)).doubleValue();
    }

    public void setNumberOfDecimals(int numberOfDecimals) {
        this.numberOfDecimals = Math.max(0, numberOfDecimals);
    }

    /**
     * Formats values with the set number of decimals, '.' as separator and no grouping.
     */
    public NumberFormat getDecimalFormatter() {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(numberOfDecimals);
        format.setMaximumFractionDigits(numberOfDecimals);
        format.setGroupingUsed(false);
        return format;
    }

    // endregion

    // region value conversion

    private T normalizedToValue(double normalized) {
        double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
        if (interval != null) {
            v = roundToInterval(v, interval);
            v = Math.max(absoluteMinValuePrim, Math.min(absoluteMaxValuePrim, v));
        }
        return numberType.toNumber(v);
    }

    private double valueToNormalized(double value) {
        if (absoluteMaxValuePrim - absoluteMinValuePrim == 0) {
            return 0d;
        }
        return (value - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private void setNormalizedMinValue(double value) {
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        invalidate();
    }

    private float normalizedToScreen(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float screenX) {
        int width = getWidth();
        if (width <= 2 * thumbRadius) {
            return 0d;
        }
        double result = (screenX - thumbRadius) / (width - 2 * thumbRadius);
        return Math.min(1d, Math.max(0d, result));
    }

    // endregion

    // region touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                    setPressed(false);
                    snapThumbs();
                    pressedThumb = null;
                    notifyListener();
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    setPressed(false);
                    pressedThumb = null;
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void trackTouchEvent(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (pressedThumb == Thumb.MIN) {
            setNormalizedMinValue(normalized);
        } else if (pressedThumb == Thumb.MAX) {
            setNormalizedMaxValue(normalized);
        }
    }

    /** Moves the thumbs onto the (interval-rounded) values they stand for. */
    private void snapThumbs() {
        normalizedMinValue = Math.max(0d, Math.min(1d, valueToNormalized(getSelectedMinValue().doubleValue())));
        normalizedMaxValue = Math.max(normalizedMinValue, Math.min(1d, valueToNormalized(getSelectedMaxValue().doubleValue())));
        invalidate();
    }

    private Thumb evalPressedThumb(float touchX) {
        boolean minPressed = Math.abs(touchX - normalizedToScreen(normalizedMinValue)) <= thumbRadius * 1.5f;
        boolean maxPressed = Math.abs(touchX - normalizedToScreen(normalizedMaxValue)) <= thumbRadius * 1.5f;
        if (minPressed && maxPressed) {
            // thumbs on top of each other: take the one that can move towards the touch
            return (touchX > normalizedToScreen(normalizedMaxValue) || normalizedMaxValue == 0d) ? Thumb.MAX : Thumb.MIN;
        } else if (minPressed) {
            return Thumb.MIN;
        } else if (maxPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    // endregion

    // region drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) dp(200);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * thumbRadius + dp(8));
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;

        paint.setStyle(Paint.Style.FILL);
        lineRect.set(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2);
        paint.setColor(LINE_COLOR);
        canvas.drawRect(lineRect, paint);

        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        lineRect.left = minX;
        lineRect.right = maxX;
        paint.setColor(ACTIVE_COLOR);
        canvas.drawRect(lineRect, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? ACTIVE_COLOR : THUMB_COLOR);
        canvas.drawCircle(x, y, thumbRadius - dp(1), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(ACTIVE_COLOR);
        canvas.drawCircle(x, y, thumbRadius - dp(1), paint);
    }

    // endregion

    private enum Thumb {
        MIN, MAX
    }

    /**
     * The Number subclass of the range, so that values are handed back in the same type.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        static <E extends Number> NumberType fromNumber(E value) {
            if (value instanceof Long) return LONG;
            if (value instanceof Double) return DOUBLE;
            if (value instanceof Integer) return INTEGER;
            if (value instanceof Float) return FLOAT;
            if (value instanceof Short) return SHORT;
            if (value instanceof Byte) return BYTE;
            if (value instanceof BigDecimal) return BIG_DECIMAL;
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        @SuppressWarnings("unchecked")
        <T extends Number> T toNumber(double value) {
            switch (this) {
                case LONG:
                    return (T) Long.valueOf(Math.round(value));
                case DOUBLE:
                    return (T) Double.valueOf(value);
                case INTEGER:
                    return (T) Integer.valueOf((int) Math.round(value));
                case FLOAT:
                    return (T) Float.valueOf((float) value);
                case SHORT:
                    return (T) Short.valueOf((short) Math.round(value));
                case BYTE:
                    return (T) Byte.valueOf((byte) Math.round(value));
                case BIG_DECIMAL:
                    return (T) BigDecimal.valueOf(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}

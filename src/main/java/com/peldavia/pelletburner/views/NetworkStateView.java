/*
 * Draws a rounded status panel for a controller's network link: a Wi-Fi icon, the SSID, the
 * numeric RSSI and a five-bar signal meter. Callers pass NetworkState objects to setState, which
 * turns the RSSI into a bar level through Utils and asks for a redraw. Layout is worked out once
 * per size change in calculateSizes, filling rectangles that onDraw then paints with the shared
 * Paint objects. Placeholder states built in init let layout and drawing run before any data
 * arrives.
 */
package com.peldavia.pelletburner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.peldavia.common.utils.Utils;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.model.NetworkState;

public class NetworkStateView extends View
{
    /**
     * Bar colours from dim to strong; getStrengthColour picks among them by signal level.
     */
    private final int COLOUR_0 = Color.GRAY;
    private final int COLOUR_1 = 0xFFEF4522;
    private final int COLOUR_2 = 0xFFF58511;
    private final int COLOUR_3 = 0xFFFCDD0F;
    private final int COLOUR_4 = 0xFFCCE10F;
    private final int COLOUR_5 = 0xFF7ECA27;
    int                         drawablePadding;
    private int                 controllerVerticalCenter;
    private int                 tabletVerticalCenter;
    private String              tabletRssiString     = "";
    private String              controllerRssiString = "";
    private int                 bordercornerRadius   = 16;
    private Paint               strengthPaint;
    private Paint               borderPaint;
    private Paint               textPaint;
    private Drawable            tabletDrawable;
    private Drawable            controllerDrawable;
    private Rect                controllerIconRect;
    private Rect                tabletStrengthTextRect;
    private Rect                controllerStrengthRect;
    private Rect                tabletStrArea;
    private Rect                tabletStr1;
    private Rect                tabletStr2;
    private Rect                tabletStr3;
    private Rect                tabletStr4;
    private Rect                tabletStr5;
    private Rect                tabletStrText;
    private Rect                tabletSsidTextRect;
    private Rect                tabletStr[];
    private Rect                controllerStrArea;
    private Rect                controllerStr1;
    private Rect                controllerStr2;
    private Rect                controllerStr3;
    private Rect                controllerStr4;
    private Rect                controllerStr5;
    private Rect                controllerStrText;
    private Rect                controllerSsidTextRect;
    private Rect                controllerStr[];
    private NetworkState        tabletState;
    private NetworkState        controllerState;
    private int                 tabletStrenghtValue;
    private int                 controllerStrenghtValue;
    /**
     * Gap in pixels kept between the right edge and the RSSI text; it is also taken off the width
     * left for the bars.
     */
    private int                 ssidMargin           = 14;
    private int                 rssiMargin           = 16;
    /**
     * Number of signal bars; sizes the rectangle arrays and is passed as the level count to
     * Utils.calculateSignalLevel.
     */
    private int                 segments             = 5;
    private float               textHeight           = 16f;
    private Context             context;

    /**
     * Sentinel RSSI for the placeholder states; onDraw hides the RSSI text while the state still
     * carries this value.
     */
    private int                 defaultRssi          = -150;

    public NetworkStateView(final Context context) {
        super(context);

        this.context = context;
        init();
    }

    public NetworkStateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        init();
    }

    private void init() {
        setClickable(true);

        drawablePadding = 0;
        tabletState = NetworkState.build(0, "---", defaultRssi); // a placeholder, in case we need to
                                                                 // draw before data is set.
        controllerState = NetworkState.build(1, "---", defaultRssi); // a placeholder, in case we
                                                                     // need to draw before data
                                                                     // is set.

        tabletStrenghtValue = 0;
        controllerStrenghtValue = 0;

        controllerIconRect = new Rect();

        tabletStrengthTextRect = new Rect();
        controllerStrengthRect = new Rect();

        tabletStrArea = new Rect();
        tabletStr1 = new Rect();
        tabletStr2 = new Rect();
        tabletStr3 = new Rect();
        tabletStr4 = new Rect();
        tabletStr5 = new Rect();
        tabletStr = new Rect[segments];
        tabletSsidTextRect = new Rect();
        tabletStrText = new Rect();


        controllerStrArea = new Rect();
        controllerStr1 = new Rect();
        controllerStr2 = new Rect();
        controllerStr3 = new Rect();
        controllerStr4 = new Rect();
        controllerStr5 = new Rect();
        // calculateSizes replaces these five rectangles with new ones, so only the array length
        // matters from here on.
        controllerStr = new Rect[] {controllerStr1, controllerStr2, controllerStr3, controllerStr4, controllerStr5 };
        controllerSsidTextRect = new Rect();
        controllerStrText = new Rect();

        strengthPaint = new Paint();
        strengthPaint.setColor(COLOUR_5);
        strengthPaint.setStyle(Paint.Style.FILL);
        strengthPaint.setAntiAlias(true);
        strengthPaint.setDither(true);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(textHeight);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(0xFFC5DDEA);
        borderPaint.setAlpha(230);

        // A Drawable starts with empty bounds, so the icon draws nothing until calculateSizes
        // gives it bounds on the first size change.
        controllerDrawable = getResources().getDrawable(R.drawable.network_wifi, context.getTheme());
    }

    /**
     * A null argument leaves that side's previous state and level as they were. Only state and
     * level change here; the bar rectangles and the measured RSSI width stay as calculateSizes
     * last set them until the next size change.
     */
    public void setState(final NetworkState tabletState , final NetworkState controllerState) {
        if(tabletState != null) {
            this.tabletState = tabletState;
            this.tabletStrenghtValue = Utils.calculateSignalLevel(tabletState.getRssi(), segments);
        }

        if(controllerState != null) {
            this.controllerState = controllerState;
            this.controllerStrenghtValue = Utils.calculateSignalLevel(controllerState.getRssi(), segments);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec , final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int w , final int h , final int oldw , final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float xpad = getPaddingLeft() + getPaddingRight();
        final float ypad = getPaddingTop() + getPaddingBottom();
        // Content width and height with padding taken off, which calculateSizes uses to size the
        // icon and bars.
        final float ww = w - xpad;
        final float hh = h - ypad;

        calculateSizes(ww, hh);
    }

    private void calculateSizes(final float ww , final float hh) {
        // The icon takes 80% of the height and the other 20% is split above and below it, centring
        // it vertically. Example: hh 100 gives padding round(20/2) = 10 and an icon rect from
        // 10,10 to 90,90.
        drawablePadding = (int) Math.round((hh - (hh * 0.80)) / 2.0);

        controllerIconRect.set(drawablePadding, drawablePadding, (int) Math.round(hh * 0.80) + drawablePadding, (int) Math.round(hh * 0.80) + drawablePadding);
        controllerDrawable.setBounds(controllerIconRect.left, controllerIconRect.top, controllerIconRect.right, controllerIconRect.bottom);

        // Measured from whatever state is current at layout time; with the placeholder this is
        // "-150".
        controllerRssiString = String.valueOf(controllerState.getRssi());

        textPaint.getTextBounds(controllerState.getSsid(), 0, controllerState.getSsid().length(), controllerSsidTextRect);
        textPaint.getTextBounds(controllerRssiString, 0, controllerRssiString.length(), controllerStrengthRect);

        // Bars sit below the icon's middle by half the SSID text height.
        controllerVerticalCenter = (controllerIconRect.top + controllerIconRect.height() / 2) + (controllerSsidTextRect.height() / 2);

        // Bars start 28 px past the icon's width. Continuing the example with ww 400 and an RSSI
        // text 24 px wide: currentX = 80 + 28 = 108, availableWidth = 400 - 108 - 24 - 16 = 252,
        // segmentWidth = 252 / 5 - 8 = 42.
        int currentX = controllerIconRect.width() + 28;
        final int availableWidth = ((int) ww - currentX) - controllerStrengthRect.width() - rssiMargin;
        final int segmentWidth = (availableWidth / segments) - 8;
        for (int i = 0; i <= controllerStr.length - 1; i++) {
            final Rect rect = new Rect();
            // Each bar is 12 px tall and spans currentX + 6 to currentX + segmentWidth, so it is
            // segmentWidth - 6 wide, and the next starts segmentWidth + 6 further on. In the
            // example the first bar runs 114 to 150 and the second 162 to 198. When availableWidth
            // / 5 is 14 or less, bars get zero or negative width.
            rect.set(currentX + 6, controllerVerticalCenter, currentX + segmentWidth, controllerVerticalCenter + 12);
            controllerStr[i] = rect;
            currentX += segmentWidth + 6;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // borderPaint keeps Paint's default FILL style, so this fills the whole view as a rounded
        // background under everything else.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), bordercornerRadius, bordercornerRadius, borderPaint);

        // draw the controller info
        controllerDrawable.draw(canvas);

        // draw the ssid
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Only the SSID text before the first comma is shown. It is left-aligned with the first
        // bar, with its baseline 16 px below the icon's top.
        canvas.drawText(controllerState.getSsid().split(",")[0], controllerStr[0].left, controllerIconRect.top + 16, textPaint);

        // draw the rssi string
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Hidden for the placeholder value and for zero or positive readings. When shown, it is
        // right-aligned so it ends rssiMargin from the right edge.
        if(controllerState.getRssi() != defaultRssi && controllerState.getRssi() < 0) {
            canvas.drawText("" + controllerState.getRssi(), getWidth() - rssiMargin, controllerVerticalCenter + 12, textPaint);
        }

        // draw signal strength for controller
        for (int i = 0; i < controllerStr.length; i++) {
            // Bars with index up to and including the level light in that level's colour, and the
            // rest are dimmed grey. Example: level 2 lights bars 0 to 2 in COLOUR_3 and greys bars
            // 3 and 4. Level 0 still lights bar 0, in full-alpha grey.
            if (i > controllerStrenghtValue) {
                strengthPaint.setColor(COLOUR_0);
                // setColor also resets alpha from the colour's top byte, so alpha has to be set
                // after it.
                strengthPaint.setAlpha(100);
            }
            else {
                strengthPaint.setColor(getStrengthColour(controllerStrenghtValue));
                strengthPaint.setAlpha(255);
            }
            canvas.drawRect(controllerStr[i], strengthPaint);
        }
    }

    /**
     * All lit bars share one colour chosen by level. Level 0 and any value outside 0 to 4 fall
     * back to grey.
     */
    private int getStrengthColour(final int strength) {
        switch (strength) {
            case 0:
                return COLOUR_0;
            case 1:
                return COLOUR_2;
            case 2:
                return COLOUR_3;
            case 3:
                return COLOUR_4;
            case 4:
                return COLOUR_5;
        }
        return COLOUR_0;
    }

    @Override
    public void setAlpha(final float alpha) {
        super.setAlpha(alpha);

    }
}

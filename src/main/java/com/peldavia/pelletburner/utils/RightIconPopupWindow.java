/*
 * Shows a popup beside a grid icon, using either a normal or a zoomed layout depending on
 * MainActivity's zoomedIn flag. The constructor installs a touch interceptor so that any touch
 * closes the popup. When the closed popup is the one stored in RightMenuGridAdaptor.currentPopup,
 * that static reference is cleared. show() reads the anchor's screen position through locateView
 * and places the popup to its right or left. The context passed in must be a MainActivity.
 */
package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.peldavia.pelletburner.MainActivity;
import com.peldavia.pelletburner.adaptors.RightMenuGridAdaptor;

public class RightIconPopupWindow extends PopupWindow {
    Context context;
    View layout, layoutZoomed;
    String name;
    boolean leftSide;

    public View getLayoutZoomed() {
        return layoutZoomed;
    }

    public View getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }


    public RightIconPopupWindow(Context c, String name, View l, View zoomed, boolean l_r) {
        // The popup starts with the normal layout at wrap-content size; show() can swap in the
        // zoomed layout.
        super(l, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.name = name;
        context = c;
        layout = l;
        layoutZoomed = zoomed;
        leftSide = l_r;

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch dismisses the popup
                dismiss();
                // Clears the adapter's shared reference only if it still points at this popup, so
                // a newer popup's reference is kept.
                if (RightMenuGridAdaptor.currentPopup == RightIconPopupWindow.this) {
                    RightMenuGridAdaptor.currentPopup = null;
                }
                // Returning true consumes the touch, so the popup's own views never receive it.
                return true;
            }
        });

    }

    /**
     * Show pop up next to the anchor view.
     *
     * @param v The anchor view
     */
    public void show(View v) {
        // The cast fails for any context that is not a MainActivity.
        if (((MainActivity)context).zoomedIn) {
            setContentView(layoutZoomed);
        } else {
            setContentView(layout);
        }

        // The click listener is set only on the normal layout, so in zoomed mode only the touch
        // interceptor closes the popup.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // locateView returns null for a null anchor, which would fail at location.right below.
        Rect location = locateView(v);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);

        if (leftSide) {
            // On the left side, the popup's x is the anchor's right edge plus one anchor width. An
            // anchor at x=100 that is 80 wide gives 180 + 80 = 260.
            showAtLocation(((MainActivity) context).v, Gravity.NO_GRAVITY, location.right + v.getWidth(), location.top);
        } else {
            // Otherwise x is right minus seven widths, which is six widths left of the anchor's
            // left edge. An anchor at x=700 that is 80 wide gives 780 - 560 = 220.
            showAtLocation(((MainActivity) context).v, Gravity.NO_GRAVITY, location.right - (v.getWidth()*7), location.top);
        }
    }


    /**
     * A method to get the specific view position
     *
     * @param v The view that needs to be located
     * @return The valid position. The Rect variable is : left, top, right, bottom
     */
    public Rect locateView(View v) {

        int[] loc_int = new int[2];
        if (v == null) return null;
        try {
            // Fills loc_int with the view's x and y on screen. A NullPointerException raised here
            // is turned into a null result.
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        // Right and bottom come from the on-screen origin plus the view's size.
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }
}

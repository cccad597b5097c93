package com.peldavia.pelletburner.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.peldavia.pelletburner.adaptors.leftmenugridAdapter;

/**
 * Popup with the outputs of a left-grid icon on the front page, shown to the right of the icon.
 * Any touch closes it.
 */
public class lefticonPopUpWindow extends PopupWindow {
    private final Activity activity;
    private final String name;

    public lefticonPopUpWindow(Activity activity, String name, View layout) {
        super(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.name = name;

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dismiss();
                if (leftmenugridAdapter.currentPupop == lefticonPopUpWindow.this) {
                    leftmenugridAdapter.currentPupop = null;
                }
                return true;
            }
        });
    }

    public String getName() {
        return name;
    }

    /**
     * Shows the popup next to the right edge of the anchor view.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                location[0] + anchor.getWidth(), location[1]);
    }
}

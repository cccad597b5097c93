package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's regular font (OpenSans).
 */
public class CustomButtonRegularSans extends AppCompatButton {

    private static final String FONT = "OPENSANS-REGULAR.TTF";

    public CustomButtonRegularSans(Context context) {
        super(context);
        init();
    }

    public CustomButtonRegularSans(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButtonRegularSans(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(FontManager.getTypeface(getContext(), FONT));
        }
    }
}

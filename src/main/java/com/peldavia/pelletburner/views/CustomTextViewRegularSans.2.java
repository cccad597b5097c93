package com.peldavia.pelletburner.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextViewRegularSans extends AppCompatTextView {
    public CustomTextViewRegularSans(Context context) {
        super(context);
    }

    public CustomTextViewRegularSans(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

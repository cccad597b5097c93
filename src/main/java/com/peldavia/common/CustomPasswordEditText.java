package com.peldavia.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

public class CustomPasswordEditText extends EditText {

    // toggle for hiding/showing password text
    boolean showpassword = false;

    public CustomPasswordEditText(Context context) {
        super(context);
        init();
    }

    public CustomPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomPasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    public void init() {
        setMaxLines(1);
        setSingleLine(true);
        toggleShowPassword(true);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (getWidth() - getCompoundDrawables()[2].getBounds().width() * 2)) {

                        showpassword = !showpassword;

                        toggleShowPassword(showpassword);

                        // Tell the system that the touch event has been completely taken care of.
                        return true;
                    }
                }

                return false;
            }
        });
    }

    public void toggleShowPassword(boolean isCurrentlyShowing) {

        // If icon is currently the eye... set it to the eye off.
        if(isCurrentlyShowing) {

            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_visibility_off_white_24dp, null);
            setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            setCompoundDrawables(null, null, d, null);
            setTransformationMethod(null);

        } else {

            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_visibility_white_24dp, null);
            setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            setTransformationMethod(new PasswordTransformationMethod());

        }

        setSelection(length());
    }
}

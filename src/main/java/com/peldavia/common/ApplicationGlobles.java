package com.peldavia.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ApplicationGlobles {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads fonts from the assets (once per font) and applies an icon font to views.
 */
public class FontManager {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String font) {
        Typeface typeface = cache.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), font);
            cache.put(font, typeface);
        }
        return typeface;
    }

    /**
     * Sets the typeface on the view, or on every TextView inside it when it is a ViewGroup.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                markAsIconContainer(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}

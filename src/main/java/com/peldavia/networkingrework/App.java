package com.peldavia.networkingrework;

import android.content.Context;

/**
 * The networking code's handle on the application context, which the Application
 * ({@link com.peldavia.pelletburner.App}) holds.
 */
public class App {

    public static Context getContext() {
        return com.peldavia.pelletburner.App.getContext();
    }
}

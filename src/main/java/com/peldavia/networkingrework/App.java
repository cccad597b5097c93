package com.peldavia.networkingrework;

import android.content.Context;

/**
 * Holds the Application context for the networking code. The Application must call {@link #init(Context)}
 * in its onCreate(); until then getContext() falls back to the process' current Application.
 */
public class App {

    private static Context context;

    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static synchronized Context getContext() {
        if (context == null) {
            context = currentApplication();
        }
        return context;
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

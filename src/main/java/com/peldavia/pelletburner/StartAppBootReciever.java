/*
 * On boot completed, launches the splash screen when the AutoStartApp preference reads 0 and the
 * device model matches exactly; any other broadcast is ignored.
 */
package com.peldavia.pelletburner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldavia.common.utils.SecurePreferences;

public class StartAppBootReciever extends BroadcastReceiver {

    // Automatically starts the app after boot on rk312x devices

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
                (SecurePreferences.getIntPreference(context, "AutoStartApp") == 0)){
            if (Build.MODEL.equals("rk312x")) {
                Intent i = new Intent();
                i.setClassName("com.peldavia.pelletburner", "com.peldavia.pelletburner.SplashScreen");
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}

/*
 * Turns device location back on, but only on devices whose model name contains a fixed marker. It
 * does this by reacting to location-provider change broadcasts and checking whether both GPS and
 * network providers are now disabled.
 */
package com.peldavia.pelletburner.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.peldavia.pelletburner.RootUtil;

import java.util.Objects;

public class LocationSettingsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The model check is case-insensitive because the name is lower-cased first. Any other
        // broadcast action is ignored.
        if (Build.MODEL.toLowerCase().contains("rk312") && Objects.equals(intent.getAction(), "android.location.PROVIDERS_CHANGED")) {
            // Turn location back on if every provider has been disabled
            boolean anyLocationProv = false;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            anyLocationProv |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            anyLocationProv |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Only when neither GPS nor network is enabled is RootUtil asked to switch location
            // on.
            if(!anyLocationProv) {
                RootUtil.setLocationOn();
            }
        }

    }

}

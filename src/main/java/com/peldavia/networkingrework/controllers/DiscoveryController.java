package com.peldavia.networkingrework.controllers;

import android.content.Context;

import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.connection.DiscoveryTask;
import com.peldavia.networkingrework.core.WifiScanner;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Handles the broadcasting on either the local wifi network or over the AppRelay connect.
 */
public class DiscoveryController implements IDiscoveryController {

    /**
     * The current instance of the DiscoverController
     */
    private static DiscoveryController controller = null;

    /**
     * The currently running task, cancelled when a new broadcast is started.
     */
    private DiscoveryTask discoveryTask;

    /**
     * Retrieve the instance of the current DiscoveryController, if none are present, create a new one
     * @return the shared DiscoveryController
     */
    public static DiscoveryController getInstance(){
        // Created on first call and shared afterwards.
        if(controller == null){
            controller = new DiscoveryController();
        }
        return controller;
    }

    @Override
    public DiscoveryTask broadcast(WifiScanner scanner, String appId, InetAddress localIp, DiscoveryTask.DiscoverControllersTaskListener listener) {

        // The previous task is cancelled with interrupt before it is replaced, so its listener
        // gets onError from onCancelled.
        if(discoveryTask != null)
            discoveryTask.cancel(true);

        // Returned unstarted; the caller must execute it.
        discoveryTask = new DiscoveryTask(scanner, appId, localIp, listener);
        return discoveryTask;
    }

    @Override
    public LinkedHashSet<Controller> direct(Inet4Address ip) {
        return null;
    }

    @Override
    public LinkedHashSet<Controller> apprelay(String appRelayAddress) {
        return null;
    }

    public ArrayList<Controller> getSaved(Context context){
        ArrayList<Controller> controllers = new ArrayList<>();

        Map<String, String> savedControllers = SecurePreferences.getSavedControllers(context);
        // Only the keys of saved controllers are used, each built as an app-relay controller; the
        // values are ignored.
        for (Map.Entry<String,?> entry : savedControllers.entrySet()) {
            Controller controller = Controller.buildAppRelay(entry.getKey());
            controllers.add(controller);
        }
        return controllers;
    }
}

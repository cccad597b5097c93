package com.peldavia.networkingrework.controllers;

import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.connection.DiscoveryTask;
import com.peldavia.networkingrework.core.WifiScanner;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;

/**
 * Interface for handling the broadcasting
 */
public interface IDiscoveryController{

    /**
     * Broadcast on the local network for available controllers
     * @return DiscoveryTask that performs the discovery
     */
    DiscoveryTask broadcast(final WifiScanner scanner, String appId, InetAddress localIp, final DiscoveryTask.DiscoverControllersTaskListener listener) throws IOException;

    /**
     * DiscoveryController returns null here, so callers must handle a null set.
     */
    LinkedHashSet<Controller> direct(Inet4Address ip);

    /**
     * DiscoveryController returns null here as well; callers must not assume a set.
     */
    LinkedHashSet<Controller> apprelay(String appRelayAddress);
}

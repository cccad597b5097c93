package com.peldavia.common.events;

/**
 * Class represents event triggered each time the tablet is connected on StokerCloud
 */
public class ConnectedOnStokerCloudEvent {
}

package com.peldavia.common.events;

/**
 * Class represents event triggered each time the InfoData object has been
 * updated
 */
public class InfoDataUpdatedEvent {
}

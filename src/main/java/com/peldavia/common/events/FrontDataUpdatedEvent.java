package com.peldavia.common.events;

/**
 * Class represents event triggered each time the FrontData object has been
 * updated
 */
public class FrontDataUpdatedEvent {
}

package com.peldavia.common.events;

/**
 * Class represents event triggered each time the SetupDataLocal has been
 * updated
 * 
 */
public class SetupDataLocalUpdatedEvent {
}

package com.peldavia.common.events;

/**
 * Class represents event triggered each time the OperationData object has been
 * updated
 */
public class OperationDataUpdatedEvent {
}

package com.peldavia.common.events;

/**
 * Event class represents event that is triggered each time the tablet has been
 * idle for a pre-defined amount of time.
 */
public class ScreenIdleEvent {
}

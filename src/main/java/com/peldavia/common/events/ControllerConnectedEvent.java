/*
 * Marker event with no fields, so the event type itself is the whole signal.
 */
package com.peldavia.common.events;

public class ControllerConnectedEvent {
}

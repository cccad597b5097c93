package com.peldavia.common.events;

/**
 * Event class represents event that is triggered in order to signal the
 * MainActivity that the user logged in
 * 
 */
public class SetLoggedInEvent {
}

/*
 * Carries an ArrayList of Controller objects as its result; the list is stored and returned as the
 * same reference without copying.
 */
package com.peldavia.common.events;

import com.peldavia.model.entities.Controller;

import java.util.ArrayList;

public class DiscoveryFinishedEvent {

	public ArrayList<Controller> result;

	public DiscoveryFinishedEvent(ArrayList<Controller> result) {
		this.result = result;
	}

	public ArrayList<Controller> getResult() {
		return result;
	}
}

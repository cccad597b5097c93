/*
 * Carries the Controller to connect to; the field is package-private, so code in other packages
 * reads it only through getController.
 */
package com.peldavia.common.events;

import com.peldavia.model.entities.Controller;

public class ControllerConnectionRequestEvent {
	Controller controller;

	public ControllerConnectionRequestEvent(Controller controller) {
		this.controller = controller;
	}

	public Controller getController() {
		return controller;
	}
}

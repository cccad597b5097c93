/*
 * Carries one Controller in the public contoller field, which getContoller returns unchanged.
 */
package com.peldavia.common.events;

import com.peldavia.model.entities.Controller;

public class ControllerFoundEvent {

    public Controller contoller;

    public ControllerFoundEvent(Controller contoller) {
        this.contoller = contoller;
    }

    public Controller getContoller() {
        return contoller;
    }

}

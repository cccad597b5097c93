package com.peldavia.model.entities;

/**
 * A value to write to the controller: name ("menu.item") and value.
 */
public class ControllerSetRequest {
    private String name;
    private String value;

    public ControllerSetRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

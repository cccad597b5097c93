/*
 * Immutable holder of one field string, which MinMaxResult pairs with its outcome.
 */
package com.peldavia.model.entities;

public class MinMaxRequest {
    private String field;

    public MinMaxRequest(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

}

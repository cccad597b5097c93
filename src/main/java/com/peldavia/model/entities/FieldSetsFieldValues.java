/*
 * Pairs a text id with a value as plain strings. Both are reachable as public fields or through
 * accessors, and both stay null until set.
 */
package com.peldavia.model.entities;

public class FieldSetsFieldValues {
    public String Txtid;
    public String value;


    public String getTxtid() {

        return Txtid;
    }

    public void setTxtid(String txtId) {

        this.Txtid = txtId;
    }

    public String getValue() {

        return value;
    }

    public void setValue(String value) {

        this.value = value;
    }
}

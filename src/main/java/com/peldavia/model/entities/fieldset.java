/*
 * Holds a fieldset's name, its type and a list of FieldSetsFieldValues; the list starts empty and
 * can be read or replaced as a whole.
 */
package com.peldavia.model.entities;

import java.util.ArrayList;

public class fieldset {
    public String fieldsetName;
    public String fieldsetType;
    public ArrayList<FieldSetsFieldValues> arrayFieldSetsFieldValues = new ArrayList<FieldSetsFieldValues>();

    /**
     * Returns the live list, so callers who add to it change this object.
     */
    public ArrayList<FieldSetsFieldValues> getArrayFieldSetsFieldValues() {
        return arrayFieldSetsFieldValues;
    }

    public void setArrayFieldSetsFieldValues(ArrayList<FieldSetsFieldValues> arrayFieldSetsFieldValues) {
        this.arrayFieldSetsFieldValues = arrayFieldSetsFieldValues;
    }

    public String getfieldsetName() {
        return fieldsetName;
    }

    public void setfieldsetName(String fieldsetName) {
    }

    public String getfieldsetType() {
        return fieldsetType;
    }

    public void setfieldsetType(String fieldsetType) {
    }
}

/*
 * Holds a mutable list of fieldset entries that starts empty and is reachable both as a public
 * field and through the getter and setter.
 */
package com.peldavia.model.entities;

import java.util.ArrayList;

public class FieldSets {
    public ArrayList<fieldset> arrayFieldset = new ArrayList();

    public ArrayList<fieldset> getArrayFieldset() {
        return arrayFieldset;
    }

    public void setArrayFieldset(ArrayList<fieldset> arrayFieldset) {
        this.arrayFieldset = arrayFieldset;
    }


}

package com.peldavia.model.entities;

import java.util.ArrayList;

/**
 * A named set of choices for dropdown fields of the setup menu XML (<fieldset>).
 */
public class DropDownfieldsets {
    private String DropDownfieldsetsName;
    private String DropDownfieldsetsType;
    private ArrayList<DropDownfieldsetsFields> dropDownfieldsetsFields = new ArrayList<DropDownfieldsetsFields>();

    public String getDropDownfieldsetsName() {
        return DropDownfieldsetsName;
    }

    public void setDropDownfieldsetsName(String dropDownfieldsetsName) {
        this.DropDownfieldsetsName = dropDownfieldsetsName;
    }

    public void setDropDownfieldsetsType(String dropDownfieldsetsType) {
        this.DropDownfieldsetsType = dropDownfieldsetsType;
    }

    public ArrayList<DropDownfieldsetsFields> getDropDownfieldsetsFields() {
        return dropDownfieldsetsFields;
    }

    public void setDropDownfieldsetsFields(ArrayList<DropDownfieldsetsFields> dropDownfieldsetsFields) {
        this.dropDownfieldsetsFields = dropDownfieldsetsFields;
    }

    /**
     * The choice whose value is the given one, or null.
     */
    public DropDownfieldsetsFields getFieldFromValue(String value) {
        if (value == null)
            return null;
        for (DropDownfieldsetsFields field : dropDownfieldsetsFields) {
            if (value.trim().equals(field.getDropDownfieldsetsFieldsvalue()))
                return field;
        }
        return null;
    }
}

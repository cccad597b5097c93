package com.peldavia.model.entities;

/**
 * One choice of a dropdown fieldset: text id, value and controller type.
 */
public class DropDownfieldsetsFields {
    public String DropDownfieldsetsFieldstxtid;
    private String DropDownfieldsetsFieldsvalue;
    private String type = "";
    private boolean isEnabled = true;

    public String getDropDownfieldsetsFieldstxtid() {
        return DropDownfieldsetsFieldstxtid;
    }

    public void setDropDownfieldsetsFieldstxtid(String dropDownfieldsetsFieldstxtid) {
        this.DropDownfieldsetsFieldstxtid = dropDownfieldsetsFieldstxtid;
    }

    public String getDropDownfieldsetsFieldsvalue() {
        return DropDownfieldsetsFieldsvalue;
    }

    public void setDropDownfieldsetsFieldsvalue(String dropDownfieldsetsFieldsvalue) {
        this.DropDownfieldsetsFieldsvalue = dropDownfieldsetsFieldsvalue;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}

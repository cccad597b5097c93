package com.peldavia.model.entities;

import java.util.ArrayList;

/**
 * A submenu of a setup menu XML: its (translated) title and its fields.
 */
public class SettingSubMenu {
    private String txtId;
    private ArrayList<SettingSubMenuField> settingSubMenuFields = new ArrayList<SettingSubMenuField>();

    public String getTxtId() {
        return txtId;
    }

    public void setTxtId(String txtId) {
        this.txtId = txtId;
    }

    public ArrayList<SettingSubMenuField> getSettingSubMenuFields() {
        return settingSubMenuFields;
    }

    public void setSettingSubMenuFields(ArrayList<SettingSubMenuField> settingSubMenuFields) {
        this.settingSubMenuFields = settingSubMenuFields;
    }
}

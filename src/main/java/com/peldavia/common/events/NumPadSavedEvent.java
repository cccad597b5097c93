/*
 * Pairs a settings field with the string value saved for it; getFieldUdp returns the field and
 * getValue the value, and both are also public fields.
 */
package com.peldavia.common.events;

import com.peldavia.model.entities.SettingSubMenuField;

public class NumPadSavedEvent {

    public SettingSubMenuField field;
    public String value;

    public NumPadSavedEvent(SettingSubMenuField field, String value) {
        this.field = field;
        this.value = value;
    }

    public SettingSubMenuField getFieldUdp() {
        return field;
    }

    public String getValue() {
        return value;
    }
}

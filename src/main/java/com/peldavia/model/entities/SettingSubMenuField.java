/*
 * Mutable description of one settings field, holding text ids, a type, a dotted address, the
 * current value, a fieldset, limits, unit text, a read-only marker, a parent, a URL, auth, a bound
 * TextView and dependency data. getMenu and getMenuItem split the dotted address into its first
 * two parts. isDependencySatisfied combines the dependency value with a flag that is set from
 * outside.
 */
package com.peldavia.model.entities;

import android.widget.TextView;

public class SettingSubMenuField {
    public String FieldsTxtId;
    private String Fieldshelptxtid;
    public String Fieldstype;
    public String Fieldudp;
    public String FieldValue;
    private String Fieldset;
    private MinMax MinMax;

    private String FieldUnitTxt = "";
    private String ReadOnly;
    public String parent;
    public String url;
    private String auth = "";

    /**
     * View bound to this field; it is null until a caller assigns it directly or through setEdt.
     */
    public TextView edt = null;
    private String rawUnitLangRef = ";";
    // dependency fields
    private String udpDependency;
    public String udpDependencyValue;
    /**
     * Set from outside through setDependencySatisfied, and read only when udpDependencyValue is
     * not empty.
     */
    public boolean dependencySatisfied;
    private boolean appClicked;
    private String interval;

    public boolean isAppClicked() {
        return appClicked;
    }

    public void setAppClicked(boolean appClicked) {
        this.appClicked = appClicked;
    }

    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getFieldsTxtId() {
        return FieldsTxtId;
    }

    public void setFieldsTxtId(String fieldsTxtId) {
        this.FieldsTxtId = fieldsTxtId;
    }

    public String getFieldshelptxtid() {
        return Fieldshelptxtid;
    }

    public void setFieldshelptxtid(String fieldshelptxtid) {
        this.Fieldshelptxtid = fieldshelptxtid;
    }

    public String getFieldstype() {
        return Fieldstype;
    }

    public void setFieldstype(String fieldstype) {
        this.Fieldstype = fieldstype;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAuth() {
        return auth;
    }

    /**
     * Returns the part of the address before the first dot, so 3.7 gives 3; an address without a
     * dot gives an empty string.
     */
    public String getMenu() {
        if (this.getUdp().contains(".")) {
            return this.getUdp().split("\\.")[0];
        }
        else return "";
    }
    /**
     * Returns the part between the first and second dot, so both 3.7 and 3.7.2 give 7; an address
     * without a dot gives an empty string.
     */
    public String getMenuItem() {
        if (this.getUdp().contains(".")) {
            return this.getUdp().split("\\.")[1];
        }
        else return "";
    }
    public void setAuth(String auth) {
        this.auth = auth;
    }

    public TextView getEdt() {
        return edt;
    }

    public void setEdt(TextView edt) {
        this.edt = edt;
    }

    public String getRawUnitLangRef() {
        return rawUnitLangRef;
    }

    public void setRawUnitLangRef(String rawUnitLangRef) {
        this.rawUnitLangRef = rawUnitLangRef;
    }

    public String getUdpDependency() {
        return udpDependency;
    }

    public void setUdpDependency(String dependency) {
        this.udpDependency = dependency;
    }

    public void setUdpDependencyValue(String udpDependencyValue) {
        this.udpDependencyValue = udpDependencyValue;
    }

    public String getUdpDependencyValue() {
        return udpDependencyValue;
    }

    public String getFieldValue() {
        return FieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.FieldValue = fieldValue;
    }

    public String getFieldset() {
        return Fieldset;
    }

    public void setFieldset(String fieldset) {
        this.Fieldset = fieldset;
    }

    public String getFieldUnitTxt() {
        return FieldUnitTxt;
    }

    public void setFieldUnitTxt(String fieldUnitTxt) {
        this.FieldUnitTxt = fieldUnitTxt;
    }

    /**
     * Returns Fieldudp under a different name, and getMenu and getMenuItem read the address
     * through it.
     */
    public String getUdp() {
        return Fieldudp;
    }

    public void setFieldudp(String fieldudp) {
        this.Fieldudp = fieldudp;
    }

    public MinMax getMinMax() {
        return MinMax;
    }

    public void setMinMax(MinMax minMax) {
        this.MinMax = minMax;
    }

    public String getReadOnly() {
        return ReadOnly;
    }

    public void setDependencySatisfied(boolean dependencySatisfied) {
        this.dependencySatisfied = dependencySatisfied;
    }

    /**
     * An empty dependency value means the field has no dependency, so it counts as satisfied
     * whatever the flag holds; udpDependencyValue must be set before this is called, because
     * equals is invoked on it.
     */
    public boolean isDependencySatisfied(){
        //solves fields without dependencies
        if(udpDependencyValue.equals("")) {
            return true;
        }
        return  dependencySatisfied;
    }

    public void setReadOnly(String readOnly) {
        this.ReadOnly = readOnly;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

}

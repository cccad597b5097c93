/*
 * Controller parameter that is read through operation requests and keyed by its UDP value with no
 * prefix; its value comes either from a fresh request or from a map that was fetched elsewhere.
 */
package com.peldavia.pelletburner.model;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerParameter;
import com.peldavia.networkingrework.core.ControllerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationControllerParameter extends ControllerParameter {

    public static List<String> parenthetheseParameters = new ArrayList<>();

    static {
        parenthetheseParameters.add("");
    }

    public OperationControllerParameter(String udpValue) {
        super(udpValue);
    }

    @Override
    public void updateValue() throws Exception {
        // Requests only this parameter and keeps its entry from the returned map.
        this.value = ControllerConnection.getInstance().requestOperation(udpValue).get(udpValue);
    }

    @Override
    public String getCurrentControllerValue() throws Exception {
        // Requests all operation values with "*" and returns only this one, leaving the stored
        // value unchanged.
        return ControllerConnection.getInstance().requestOperation("*").get(udpValue);
    }

    @Override
    public String getUnit() {
        String unit = UNIT_MAP.get(udpValue);
        if (unit == null) return "";
        // After translation, a unit such as "(kW)" becomes "kW".
        return LanguageLoaderSingleton.getStringFromLanguage(unit).replace("(", "").replace(")", "");
    }

    public void setValueFromMap(Map<String, String> map) {
        value = map.get(udpValue);
    }

}

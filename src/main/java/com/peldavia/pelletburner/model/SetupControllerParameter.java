/*
 * Setup parameter that the controller knows as "prefix.udpValue"; it reads its value with a single
 * or a wildcard read request, writes it with a set request, and can be filled from a map of read
 * results unless updates from maps have been switched off.
 */
package com.peldavia.pelletburner.model;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerParameter;
import com.peldavia.networkingrework.core.ControllerConnection;

import java.util.Map;

public class SetupControllerParameter extends ControllerParameter {

    public void setShouldUpdate(boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    boolean shouldUpdate;
    String prefix;
    boolean updatingValue;

    public synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public synchronized boolean isUpdatingValue() {
        return updatingValue;
    }

    /**
     * @param prefix Prefix to be used for the udpCommands.
     * @param udpValue UDP body command.
     */
    public SetupControllerParameter(String prefix, String udpValue) {
        super(udpValue);
        this.prefix = prefix;
        this.shouldUpdate = true;
    }

    @Override
    public void updateValue() throws Exception {

        // Reads only this parameter; the returned map is keyed by the bare udpValue, without the
        // prefix.
        this.value = ControllerConnection.getInstance().requestRead(prefix + "." + udpValue).get(udpValue);
    }

    @Override
    public String getCurrentControllerValue() throws Exception {
        // Reads every parameter under the prefix with "prefix.*" and returns this one without
        // storing it.
        return ControllerConnection.getInstance().requestRead(prefix + ".*").get(udpValue);
    }

    @Override
    public String getUnit() {
        // Unlike the read results, the unit map is keyed by the full "prefix.udpValue" name, and
        // the translated unit keeps any parentheses.
        String unit = UNIT_MAP.get(prefix + "." + udpValue);
        if (unit == null) return "";
        return LanguageLoaderSingleton.getStringFromLanguage(unit);
    }

    public boolean setValueInController(String currentParameterValue) throws Exception {
        // The local value is set before sending, so it stays changed even when requestSet returns
        // false or throws.
        setValue(currentParameterValue);
        Logs.getInstance().createLog("setting parameter " + prefix + "." + udpValue + " to value " + currentParameterValue);
        return ControllerConnection.getInstance().requestSet(prefix + "." + udpValue, currentParameterValue);
    }

    public void setValueFromMap(Map<String, String> map) {
        // When shouldUpdate is false, the map is ignored and only a log line is written, so a
        // value that was set locally is not overwritten.
        if (shouldUpdate) {
            value = map.get(udpValue);
        } else {
            Logs.getInstance().createLog("Trying to set a vlue which should not be set -- " + udpValue);
        }
    }

    /**
     * Only sets the local value; nothing is sent to the controller.
     * @param value value we want to set.
     */
    public void setValue(String value) {
        this.value = value;
    }
}

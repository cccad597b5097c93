/*
 * Describes one output by its number string, parameter text, activation flag and language
 * reference, plus a separate integer number that callers set themselves.
 */
package com.peldavia.model.entities;

public class Output {

    /**
     * The constructor does not set this, so it is 0 until setIntegerNumber runs;
     * ManuelOutputLooper uses it as a 1-based position.
     */
    int integerNumber;
    public String outputNumber;
    public String parameter;
    public Boolean activated;
    public  String   languageRef;

    public String getLanguageRef() {
        return languageRef;
    }

    public void setLanguageRef(String languageRef) {
        this.languageRef = languageRef;
    }

    public int getIntegerNumber() {
        return integerNumber;
    }

    public Output(String outputNumber, String parameter, Boolean activated) {
        this.parameter = parameter;
        this.outputNumber = outputNumber;
        this.activated = activated;
    }

    public String getOutputNumber() {
        return outputNumber;
    }

    public void setIntegerNumber(int i) {
        integerNumber = i;
    }

    public void setOutputNumber(String outputNumber) {
        this.outputNumber = outputNumber;
    }

    public String getParameter() {
        // Returns the text before the first opening parenthesis, so Pump (P1) gives "Pump " with a
        // trailing space; text without a parenthesis comes back whole.
        return parameter.split("\\(")[0];
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Boolean getActivated() {
        return activated;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }
}

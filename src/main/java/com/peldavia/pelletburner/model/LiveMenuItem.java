/*
 * Immutable record of one live menu entry, set once through the constructor and read through
 * getters: the UDP command, creator, creation time, name and unit ids, input type, read-only flag
 * and function id.
 */
package com.peldavia.pelletburner.model;

public class LiveMenuItem {
    /**
     * Codes for the inputType field; the constructor accepts any char and does not check it
     * against these.
     */
    public static final char CHAR_STRING = 's';
    public static final char CHAR_INT = 'i';
    public static final char CHAR_DOUBLE = 'd';

    private String udpCommand;
    private String createBy;
    private long createdDate;
    private String nameId;
    private String unitId;
    private char inputType;
    /**
     * Stored as an int exactly as passed in; no meaning is given to its value here.
     */
    private int readOnly;
    private int functionId;

    public LiveMenuItem(final String udpCommand,
                        final String createBy,
                        final long createdDate,
                        final String nameId,
                        final String unitId,
                        final char inputType,
                        final int readOnly,
                        final int functionId) {
        this.udpCommand = udpCommand;
        this.createBy = createBy;
        this.createdDate = createdDate;
        this.nameId = nameId;
        this.unitId = unitId;
        this.inputType = inputType;
        this.readOnly = readOnly;
        this.functionId = functionId;
    }

    public String getUdpCommand() {
        return udpCommand;
    }

    public String getCreateBy() {
        return createBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getNameId() {
        return nameId;
    }

    public String getUnitId() {
        return unitId;
    }

    public char getInputType() {
        return inputType;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public int getFunctionId() {
        return functionId;
    }


}

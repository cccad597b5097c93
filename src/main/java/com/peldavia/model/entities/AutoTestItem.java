package com.peldavia.model.entities;

/**
 * One output of the controller's auto test (function 15): result 0 = passed.
 */
public class AutoTestItem {
    private int id;
    private String name;
    private int milliAmps;
    private int result;

    public AutoTestItem(int id, String name, int milliAmps, int result) {
        this.id = id;
        this.name = name;
        this.milliAmps = milliAmps;
        this.result = result;
    }

    public int getId() {
        return id;
    }

    public int getMilliAmps() {
        return milliAmps;
    }

    public int getResult() {
        return result;
    }
}

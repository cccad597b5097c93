/*
 * Holds a title and an array of integer slot values, and decides whether another slot may be
 * switched off.
 */
package com.peldavia.timingview;

public class TimeData {
    private String title;
    private int[] values;

    public TimeData() {}

    public TimeData(String title, int[] values) {
        this.title = title;
        this.values = values;
    }

    public String getTitle() {
        return title;
    }



    public int[] getValues() {
        return values;
    }

    /**
     * Counts entries equal to 1 and returns false once there are 23 or more, so 22 still allows
     * one more; other values are not counted.
     */
    public boolean canToggleOff() {
        int numberOfTogglesOff = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 1) numberOfTogglesOff++;
        }

        boolean canToggleOff = true;
        if (numberOfTogglesOff >= 23) {
            canToggleOff = false;
        }

        return canToggleOff;
    }
}

package com.peldavia.model.entities;

import org.joda.time.DateTime;

/**
 * A cached chart value: chart index, time and value.
 */
public class TimeStamp {
    private Integer index;
    private DateTime time;
    private Float value;

    public TimeStamp(Integer index, DateTime time, Float value) {
        this.index = index;
        this.time = time;
        this.value = value;
    }

    public DateTime getTime() {
        return time;
    }

    public Float getValue() {
        return value;
    }
}

/*
 * Collects the integer indexes that belong to one Joda-Time Interval. Callers can find the right
 * mapper with isInterval, then read its indexes and the interval's start and end.
 */
package com.peldavia.model.entities;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class IndexIntervalMapper {


    Interval interval;
    /**
     * Keeps indexes in insertion order, including duplicates. getIndexes returns this same list,
     * not a copy.
     */
    ArrayList<Integer> indexes = new ArrayList<Integer>();

    public IndexIntervalMapper(Interval interval){
        this.interval = interval;
    }

    public void addIndex(Integer index){
        indexes.add(index);
    }

    public ArrayList<Integer> getIndexes(){
        return indexes;
    }


    public boolean isInterval(Interval interval){
        // Joda Interval equality compares start, end and chronology, so two intervals with the
        // same instants but different chronologies do not match.
        return this.interval.equals(interval);
    }


    public DateTime getFrom(){
        return interval.getStart();
    }

    public DateTime getTo(){
        return interval.getEnd();
    }

}

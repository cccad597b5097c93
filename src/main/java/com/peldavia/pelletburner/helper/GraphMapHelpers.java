/*
 * Static helpers that merge and inspect graph maps keyed by index, each holding time-to-value
 * entries. The merge helpers change and return one of their arguments instead of building a new
 * map, and GraphCache calls addIndexesToMap before combineMaps so indexes present in only one map
 * are kept.
 */
package com.peldavia.pelletburner.helper;

import com.peldavia.common.logging.Logs;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class GraphMapHelpers {
    /**
     * If either argument is null or empty, the other one is returned as is, which may itself be
     * null.
     */
    public static HashMap<Integer, TreeMap<DateTime, Float>> combineMaps(HashMap<Integer, TreeMap<DateTime, Float>> firstSplit,
                                                                         HashMap<Integer, TreeMap<DateTime, Float>> secondSplit) {
        if(firstSplit != null && firstSplit.size() != 0) {
            if(secondSplit != null && secondSplit.size() != 0) {
                HashMap<Integer, TreeMap<DateTime, Float>> combinedMap = new HashMap<>();
                for (Map.Entry<Integer, TreeMap<DateTime, Float>> newOne : firstSplit.entrySet()) {
                    for (Map.Entry<Integer, TreeMap<DateTime, Float>> oldOne : secondSplit.entrySet()) {
                        // For each index in both maps, the entries of firstSplit are copied into
                        // secondSplit's tree, replacing values at equal times; indexes only in
                        // firstSplit are not added.
                        if (newOne.getKey().equals(oldOne.getKey()))
                            oldOne.getValue().putAll(newOne.getValue());
                    }
                }
                // The returned map is secondSplit itself, changed in place; the combinedMap
                // created above is not used.
                return secondSplit;
            }
            else {
                Logs.getInstance().createLog("Returning firstSplit");
                return firstSplit;
            }
        }
        else {
            Logs.getInstance().createLog("Returning secondSplit");
            return secondSplit;
        }
    }


    /**
     * Copies only indexes absent from secondSplit and shares their trees by reference rather than
     * copying them.
     */
    public static HashMap<Integer, TreeMap<DateTime, Float>> addIndexesToMap(HashMap<Integer, TreeMap<DateTime, Float>> firstSplit,
                                                                             HashMap<Integer, TreeMap<DateTime, Float>> secondSplit) {
        if (firstSplit != null && firstSplit.size() != 0) {
            if (secondSplit != null && secondSplit.size() != 0) {
                for (Map.Entry<Integer, TreeMap<DateTime, Float>> newOne : firstSplit.entrySet()) {
                    if (!secondSplit.containsKey(newOne.getKey()))
                        secondSplit.put(newOne.getKey(), newOne.getValue());
                }
                return secondSplit;
            }
            else {
                Logs.getInstance().createLog("Returning firstSplit");
                return firstSplit;
            }
        }
        else {
            Logs.getInstance().createLog("Returning secondSplit");
            return secondSplit;
        }
    }

    /**
     * An empty map returns the current time; otherwise the result is the last key of whichever
     * index the HashMap iterates last.
     */
    public static DateTime getOldestEntry(HashMap<Integer, TreeMap<DateTime, Float>> charts) {
        DateTime oldestEntry = new DateTime();
        for (Map.Entry<Integer, TreeMap<DateTime, Float>> indexes : charts.entrySet()) {
            // For trees in newest-first order, as GraphCache builds them, the last key is the
            // earliest time.
            oldestEntry = indexes.getValue().lastEntry().getKey();
        }
        return oldestEntry;
    }


    /**
     * Same approach as getOldestEntry but takes the first key, which is the newest time for
     * newest-first trees.
     */
    public static DateTime getNewestEntry(HashMap<Integer, TreeMap<DateTime, Float>> charts) {
        DateTime newestEntry = new DateTime();
        for (Map.Entry<Integer, TreeMap<DateTime, Float>> indexes : charts.entrySet()) {
            newestEntry = indexes.getValue().firstEntry().getKey();
        }
        return newestEntry;
    }
}

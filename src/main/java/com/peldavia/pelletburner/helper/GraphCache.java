/*
 * Builds graph data for a set of indexes by merging locally stored timestamps with data fetched
 * from the controller. addIndexesToFetch must run first to set the indexes and context. fetchData
 * then loads the last six hours per index from the database, finds the minute gaps in that data
 * and groups indexes that share an identical gap into one IndexIntervalMapper.
 * fetchAndInsertEmptyIntervals requests each gap from the controller in repeated backward steps,
 * saves what arrives and merges it with the cached maps. The result may go through unit conversion
 * depending on the current language.
 */
package com.peldavia.pelletburner.helper;

import android.content.Context;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.UnitConverter;
import com.peldavia.model.entities.IndexIntervalMapper;
import com.peldavia.model.entities.TimeStamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * The cache used for storing and fetching graph data.
 */
public class GraphCache {
    private Context context;

    /**
     * Per index, a time-to-value map in newest-first order; it stays null when no index had stored
     * timestamps.
     */
    private HashMap<Integer, TreeMap<DateTime, Float>> cachedData;

    private ArrayList<IndexIntervalMapper> intervals;

    /**
     * When fetching, it will first check for cached data from now until this number of hours back.
     */
    public static final int CACHE_CHECK_LENGTH_HOURS = 6;
    /**
     * The start of the cache window, always CACHE_CHECK_LENGTH_HOURS before the requested end
     * time.
     */
    DateTime cacheFrom;

    /**
     * Every gap to be fetched, each paired with all the indexes that lack data in exactly that
     * interval.
     */
    ArrayList<IndexIntervalMapper> allEmptyIntervalsMapped;

    /**
     * Covers the whole cache window and collects indexes for which the database returned null.
     */
    IndexIntervalMapper mapperForEmptyCache;

    private ArrayList<Integer> requestedIndexes;

    /**
     * Add an index to the list of indexes to fetch.
     *
     * @param context The context
     * @param indexes Indexes to be fetched.
     */
    public void addIndexesToFetch(Context context, ArrayList<Integer> indexes) {
        // Must be called before fetchData, which loops over these indexes and uses the context for
        // database access.
        requestedIndexes = indexes;
        this.context = context;
    }

    /**
     * Main method for fetching graph data.
     *
     * @param date Date of the graph.
     * @param from Start time.
     * @param to   End time.
     * @return Map of requested graph data.
     */
    public HashMap<Integer, TreeMap<DateTime, Float>> fetchData(DateTime date, DateTime from, DateTime to) {
        this.date = date;
        this.from = from;
        this.to = to;
        // Only the last six hours before to are checked against the database, regardless of how
        // early from is.
        this.cacheFrom = to.minusHours(CACHE_CHECK_LENGTH_HOURS);

        Logs.getInstance().createLog("graphdebug", "Fetching data for indexes - " + requestedIndexes + "in the following timespan" + from + " - " + to);

        // Reset on every call so that data and gaps from an earlier fetch do not leak into this
        // one.
        cachedData = null;
        allEmptyIntervalsMapped = new ArrayList<>();
        mapperForEmptyCache = new IndexIntervalMapper(new Interval(cacheFrom, to));
        for (Integer index : requestedIndexes) {
            // A null result marks the whole window as missing for this index; an empty list gives
            // an empty map whose single gap is worked out in updateEmptyIntervalsList.
            ArrayList<TimeStamp> stamps = TimeStampORM.getTimeStamps(context, index, cacheFrom, to);
            TreeMap<DateTime, Float> res = null;
            if (stamps == null)
                mapperForEmptyCache.addIndex(index);
            else {
                if (cachedData == null) cachedData = new HashMap<>();
                // Reverse ordering keeps the newest time first, which the gap walk in
                // updateEmptyIntervalsList relies on.
                res = new TreeMap<DateTime, Float>(java.util.Collections.reverseOrder());

                for (TimeStamp stamp : stamps)
                    res.put(stamp.getTime(), (float) stamp.getValue());

                cachedData.put(index, res);
            }

            if (res != null)
                updateEmptyIntervalsList(index, res);
        }
        // The whole-window mapper is added only if at least one index had nothing stored.
        if (!mapperForEmptyCache.getIndexes().isEmpty())
            allEmptyIntervalsMapped.add(mapperForEmptyCache);

        HashMap<Integer, TreeMap<DateTime, Float>> mapToReturn;
        UnitConverter converter = UnitConverter.getInstance();
        // Both branches fetch and merge in the same way; they differ only in whether the result is
        // converted.
        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            Logs.getInstance().createLog("Converting graph values");
            mapToReturn = converter.convertGraphValues(fetchAndInsertEmptyIntervals());
            return mapToReturn;
        } else {
            Logs.getInstance().createLog("Not converting graph values");
            mapToReturn = fetchAndInsertEmptyIntervals();
            return mapToReturn;
        }
    }

    DateTime date;
    DateTime from;
    DateTime to;


    private UDGraphPHelper UDGraphPHelper = new UDGraphPHelper();

    /**
     * Fetches the data for unknown intervals from controller, saves them to database, and inserts them with the cached data so that it is all in 1 HashMap.
     *
     * @return Map of all requested graph data.
     */
    private HashMap<Integer, TreeMap<DateTime, Float>> fetchAndInsertEmptyIntervals() {

        // Stays null if every request returns null, so nothing is saved.
        HashMap<Integer, TreeMap<DateTime, Float>> allFetched = null;

        for (IndexIntervalMapper m : allEmptyIntervalsMapped) {
            boolean fetchedNull = false;
            // The first request asks for the whole gap, with the gap end passed as the date
            // argument.
            HashMap<Integer, TreeMap<DateTime, Float>> fetchedData =
                    UDGraphPHelper.getChartsWithMidnight(m.getIndexes(), m.getTo(), m.getFrom(), m.getTo());

            if (fetchedData == null) fetchedNull = true;
            Logs.getInstance().createLog("graph debug", "GraphCache fetched for indexes " + m.getIndexes() +
                    "In time span : " + m.getFrom() + " to " + m.getTo() + " and null status: " + fetchedNull);

            DateTime oldestEntry = null;
            boolean shouldDownload = false;
            if (fetchedData != null) {
                oldestEntry = GraphMapHelpers.getOldestEntry(fetchedData);
                // The controller may return less than the requested span, so more requests are
                // needed while the oldest point is still later than one minute after the gap
                // start.
                shouldDownload = oldestEntry.isAfter(m.getFrom().plusMinutes(1));
            }
            while (!fetchedNull && shouldDownload) {
                // Each further request ends one minute before the oldest point received, moving
                // backwards toward the gap start; a null reply ends the loop.
                DateTime newTo = oldestEntry.minusMinutes(1);
                HashMap<Integer, TreeMap<DateTime, Float>> newOne =
                        UDGraphPHelper.getChartsWithMidnight(m.getIndexes(), newTo, m.getFrom(), newTo);
                Logs.getInstance().createLog("graph debug", "GraphCache fetched(in loop) for indexes " + m.getIndexes() +
                        "In time span : " + m.getFrom() + " to " + newTo + " and null status: " + fetchedNull);

                if (newOne == null) fetchedNull = true;
                // New points go into fetchedData's existing index maps; if the new reply is null,
                // the earlier data is kept.
                fetchedData = GraphMapHelpers.combineMaps(newOne, fetchedData);
                oldestEntry = GraphMapHelpers.getOldestEntry(fetchedData);
                shouldDownload = oldestEntry.isAfter(m.getFrom().plusMinutes(1));
            }
            Logs.getInstance().createLog("graphdebug", "The fethced data was : " + fetchedData);
            // Adding missing indexes first is needed because combineMaps merges only indexes
            // present in both maps.
            allFetched = GraphMapHelpers.addIndexesToMap(fetchedData, allFetched);
            allFetched = GraphMapHelpers.combineMaps(fetchedData, allFetched);
        }
        // Only data fetched from the controller is saved; cached data is already in the database.
        if (allFetched != null)
            SaveToDB(allFetched);
        HashMap<Integer, TreeMap<DateTime, Float>> allFetchedPlusCachedIndexes = GraphMapHelpers.addIndexesToMap(cachedData, allFetched);


        Logs.getInstance().createLog("graphdebug", "All the fethced data was : " + allFetched);
        // Cached points are merged into the fetched maps, so at a matching time the cached value
        // wins; the result is null when nothing was cached or fetched.
        HashMap<Integer, TreeMap<DateTime, Float>> combinedData = GraphMapHelpers.combineMaps(cachedData, allFetchedPlusCachedIndexes);

        Logs.getInstance().createLog("graph debug", "The combined data was : " + allFetched);
        return combinedData;
    }

    /**
     * Saves a HashMap of graph data to local database.
     *
     * @param allFetched Map of all fetched graph data
     */
    private void SaveToDB(HashMap<Integer, TreeMap<DateTime, Float>> allFetched) {
        // Each index is saved with its own insert call, building one TimeStamp per time and value
        // pair.
        for (Map.Entry<Integer, TreeMap<DateTime, Float>> index : allFetched.entrySet()) {
            ArrayList<TimeStamp> stamps = new ArrayList<TimeStamp>();
            Logs.getInstance().createLog("graphdebug",
                    "saving the following timestamps for index " + index.getKey() + " :" +
                            index.getValue());
            for (Map.Entry<DateTime, Float> value : index.getValue().entrySet()) {
                stamps.add(new TimeStamp(index.getKey(), value.getKey(), value.getValue()));
            }
            TimeStampORM.insertTimeStamps(context, index.getKey(), stamps);
        }

    }

    /**
     * Populates a map with an interval and an index, containing the intervals where the index has no cached data.
     *
     * @param index      Index of missing data.
     * @param timestamps Map of the cached for timestamps.
     */
    private void updateEmptyIntervalsList(Integer index, TreeMap<DateTime, Float> timestamps) {
        ArrayList<Interval> emptyIntervals = new ArrayList<>();

        // Rounds the time one minute past the end down to a whole minute, so for to = 12:00:30 the
        // first gap can reach up to 12:00.
        DateTime temp = to.plusMinutes(1).minuteOfHour().roundFloorCopy();

        for (Map.Entry<DateTime, Float> entry : timestamps.entrySet()) {
            // Timestamps are floored to the minute, so gaps are measured in whole minutes.
            DateTime currentTimestamp = entry.getKey().minuteOfDay().roundFloorCopy();
            // Adjacent minutes leave no gap: with temp 11:50, a stamp at 11:49 is not before
            // 11:49, while a stamp at 11:45 gives the gap 11:46 to 11:49.
            if (currentTimestamp.isBefore(temp.minusMinutes(1))) {
                Logs.getInstance().createLog("GraphCache Adding empty interval" + currentTimestamp.plusMinutes(1) + " to " + temp.minusMinutes(1));
                emptyIntervals.add(new Interval(currentTimestamp.plusMinutes(1), temp.minusMinutes(1)));
            }
            temp = currentTimestamp;
        }
        // After the walk, temp holds the oldest stamp, or the rounded end if the map is empty, so
        // any time between the cache start and that point is also a gap.
        if (cacheFrom.isBefore(temp.minusMinutes(1))) {
            emptyIntervals.add(new Interval(cacheFrom, temp.minusMinutes(1)));
        }

        // Indexes with the exact same gap share one mapper so that a single controller request
        // covers all of them.
        for (Interval interval : emptyIntervals) {
            boolean intervalExists = false;
            for (IndexIntervalMapper mapper : allEmptyIntervalsMapped) {
                if (mapper.isInterval(interval)) {
                    mapper.addIndex(index);
                    intervalExists = true;
                }
            }
            if (!intervalExists) {
                IndexIntervalMapper newMapper = new IndexIntervalMapper(interval);
                newMapper.addIndex(index);
                allEmptyIntervalsMapped.add(newMapper);
            }
        }
    }

    /**
     * Fetches the requested indexes for the given time span directly from the controller, bypassing the cache.
     */
    public HashMap<Integer, TreeMap<DateTime, Float>> TestMany(DateTime date, DateTime from, DateTime to) {
        boolean fetchedNull = false;
        // Unlike fetchData, this uses neither the database nor the cache window and saves nothing;
        // the same backward loop fills the span from from to to.
        HashMap<Integer, TreeMap<DateTime, Float>> fetchedData =
                UDGraphPHelper.getChartsWithMidnight(requestedIndexes, date, from, to);

        if (fetchedData == null) fetchedNull = true;
        DateTime oldestEntry = null;
        boolean shouldDownload = false;
        if (fetchedData != null) {
            oldestEntry = GraphMapHelpers.getOldestEntry(fetchedData);
            shouldDownload = oldestEntry.isAfter(from.plusMinutes(1));
        }
        while (!fetchedNull && shouldDownload) {
            DateTime newTo = oldestEntry.minusMinutes(1);
            HashMap<Integer, TreeMap<DateTime, Float>> newOne =
                    UDGraphPHelper.getChartsWithMidnight(requestedIndexes, newTo, from, newTo);
            if (newOne == null) fetchedNull = true;
            fetchedData = GraphMapHelpers.combineMaps(newOne, fetchedData);
            oldestEntry = GraphMapHelpers.getOldestEntry(fetchedData);
            shouldDownload = oldestEntry.isAfter(from.plusMinutes(1));
        }
        return fetchedData;
    }

}

package com.peldavia.pelletburner.helper;

import com.peldavia.common.logging.Logs;
import com.peldavia.networkingrework.core.ControllerClient;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerRequest;
import com.peldavia.networkingrework.core.ControllerRequestImpl;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;

/*
	Fetches and parses graph data from the controller.
 */
public class UDGraphPHelper {

	private InetAddress controllerIp;
	private InetAddress myIp;

	private ControllerRequest req;
	private ControllerClient client;

	/**
	 * Both retried exception kinds share this counter, and it carries over between calls. It is
	 * reset only when it reaches 4, not on success, so a later call may get fewer than four
	 * attempts.
	 */
	private Integer errorCounter;

	public UDGraphPHelper () {
		this.req = new ControllerRequestImpl();
		client = ControllerConnection.getInstance().getClient();
		errorCounter = 0;

	}
	
	public HashMap<Integer, TreeMap<DateTime, Float>> getChartsWithMidnight (ArrayList<Integer> indexes,
																			 DateTime date, DateTime firstDate, DateTime lastDate ) {
		return getChartsWithMidnight(indexes, date, firstDate, lastDate, 1);
	}

	/**
	 * An interval that crosses midnight returns only one side, never both merged. For 22:00 to
	 * 02:00, it asks for 00:00 to 02:00 of the end day and, if that fails, for 22:00 to 23:59 of
	 * the start day.
	 */
	public HashMap<Integer, TreeMap<DateTime, Float>> getChartsWithMidnight (ArrayList<Integer> indexes, DateTime date, DateTime startDate, DateTime endDate, int step) {
		Logs.getInstance().createLog("graphdebug -- Fetching chart data for the time interval "
				+ startDate.toString(DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")) + " " 
				+ endDate.toString(DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")));
		
		Interval timespan = new Interval(startDate, endDate);
				
		DateTime closestMidnight = new DateTime(endDate.getYear(), endDate.getMonthOfYear(), endDate.getDayOfMonth(), 0, 0, 0, 0);
		DateTime justBeforeMidnight = closestMidnight.minusMinutes(1);
		
		// Interval.contains includes the start and excludes the end, so an endDate exactly at
		// midnight does not count as crossing.
		if (timespan.contains(closestMidnight)) { // Interval crosses midnight: request the part after midnight first
			// The date argument is not used here; the data is requested for the end day.
			HashMap<Integer, TreeMap<DateTime, Float>> firstSplit = getCharts(indexes, endDate, closestMidnight, endDate, step);
			
			if (firstSplit == null) { // Fall back to the data up to just before midnight
				Logs.getInstance().createLog("graphdebug - first split was null");

				// The end becomes 23:59 of the previous day, so the recursive call stays within a
				// single day.
				return getChartsWithMidnight(indexes, startDate, startDate, justBeforeMidnight, step);
			}
			else {
				Logs.getInstance().createLog("graphdebug - first split was not null");

				return firstSplit;
			}
		}
		
		else { // Interval doesn't pass midnight
			return getCharts(indexes, date, startDate, endDate, step);
		}
	}

	public HashMap<Integer, TreeMap<DateTime, Float>> getCharts(ArrayList<Integer> indexes, DateTime date, DateTime firstDate, DateTime lastDate, int step) {

		// This sorts the caller's list in place. The request lists the indexes in this order, and
		// parseResponse maps column i to indexes.get(i), so both must see the same order.
		Collections.sort(indexes);

		String msg = createRequestString(indexes, date, firstDate, lastDate, step);
		String s = "";
		long start,stop;

		try {

			start = System.nanoTime();
			s = ControllerConnection.getInstance().requestGraph(msg);

			stop = System.nanoTime();

			Logs.getInstance().createLog("Graph response string " + s + " in time " + (stop - start) / 1000000L + "ms");

			// An empty reply counts as a failure and is not retried.
			if (s.equals("")) { // unsuccessful request
				return null;
			}

			return parseResponse(s,indexes, date,step);
		}
		catch (IOException e) {
			Logs.getInstance().createLog("UDGraphPHelper --An IOException happened in the UDGraphPHelper class, error count is now " + errorCounter + " -- "+ e.toString());
			errorCounter += 1;
			if (errorCounter < 4) {
				return getCharts(indexes, date, firstDate, lastDate, step);
			}
			else {
				errorCounter = 0;
				return null;
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog("UDGraphPHelper -- An ParseException happened in the UDGraphPHelper class, error count is now " + errorCounter + " -- " + e.toString());
			errorCounter += 1;
			if (errorCounter < 4) {
				return getCharts(indexes, date, firstDate, lastDate, step);
			}
			else {
				errorCounter = 0;
				return null;
			}
		}
		catch (Exception e) {
			Logs.getInstance().createLog("Some IP adress could not be found in UDGraphPHelper -- " + e.toString());
			return null;
		}
	}
	
	public String createRequestString (ArrayList<Integer> indexes, DateTime requestingDate, DateTime firstDate, DateTime lastDate, int step) {
		String msg;

		String date = requestingDate.toString(DateTimeFormat.forPattern("yyMMdd")); // the day for which the data is requested
		String timeFrom = firstDate.toString(DateTimeFormat.forPattern("HHmmss"));
		String timeTo = lastDate.toString(DateTimeFormat.forPattern("HHmmss"));

		// The end time comes before the start time. For 22:00 to 23:59, step 5 and indexes 3 and
		// 7, the date is followed by ",235900,220000,step=5,3,7;".
		msg = date + "," + timeTo + "," + timeFrom;
		msg += step == 1? "" : ",step=" + String.valueOf(step); // put it in only if it isn't 1

		for (Integer i : indexes) {
			msg += ","+i.toString();
		}

		msg += ";";

		Logs.getInstance().createLog("Returning graph request string " + msg);

		return msg;
	}

	/**
	 * Parses a graph response into one reverse-ordered time map per index.
	 *
	 * @param requestString string to be parsed
	 * @param indexes the requested indexes, in the order of the response columns
	 * @param date the day the data belongs to
	 * @param step minutes between two values
	 * @return a map from index to its values by time
	 */
	public HashMap<Integer, TreeMap<DateTime, Float>> parseResponse (String requestString, ArrayList<Integer> indexes, DateTime date, int step) {
		
		HashMap<Integer, TreeMap<DateTime, Float>> allIndexMap = new HashMap<Integer, TreeMap<DateTime, Float>>(); //This is what will be returned -- a map containing treemaps for all requested indexes
		// Rows are separated by ';'. Each row is a time followed by one value per index, and
		// reading stops at the first empty row.
		String[] xValuesWithTheirData = requestString.split(";"); // gets all the x values with their y values 

		//For each index in the request
		for (int i=0; i<indexes.size(); i++) {

			//New TreeMap for accessing stuff from this index
			TreeMap<DateTime, Float> currentIndexMap = new TreeMap<DateTime, Float>(Collections.reverseOrder());
			// Relative times count back from the current time for the first row, then from the
			// previous row's time.
			DateTime xValue = new DateTime();

			//For each x value received
			for (int j = 0; j < xValuesWithTheirData.length && !(xValuesWithTheirData[j].equals("")); j++) {

				//Take the first value of the resulting string and make a TimeStamp of it

				String[] timeAndYValues = xValuesWithTheirData[j].split(","); // gets all the times and values for a certain y value

				String timeString = timeAndYValues[0];
				if (timeString.equals("")) {

					xValue = xValue.minusMinutes(step); // no time given: one step before the previous value

				} else {

					try {

						// A time shorter than 6 characters is seconds before the previous row, so
						// "300" means 5 minutes earlier.
						if (timeString.length() < 6) { //The detail projects are getting timestamps which are seconds behind the latest one

							xValue = maketimestampBySubtractingSeconds(xValue, Integer.parseInt(timeString)); //timeAndYValues[0] SHOULD be a parsable number of seconds

						} else if (timeString.split("=")[0].equals("time")) { // extract value from format time=N

							xValue = maketimestampBySubtractingSeconds(xValue, Integer.parseInt(timeString.split("=")[1])); //timeAndYValues[0] SHOULD be a parsable number of seconds

						} else {

							// Read as HHmmss on the given day and floored to the minute.
							xValue = makeTimeStamp(timeString, date);

						}

					} catch (Exception e) {

						// Any time that cannot be parsed falls back to one step before the
						// previous row.
						xValue = xValue.minusMinutes(step); // unparsable time: one step before the previous value

						Logs.getInstance().createLog("An error happened parsing timestamp " + date + " " + timeString + " -- : " + e.toString());

					}

				}

				// Parsed outside the try: a bad value or a short row throws out of this method,
				// and getCharts then returns null.
				Float yValue = Float.parseFloat(timeAndYValues[i + 1]); //i+1 because time value is the first one in the string representing data for the y axes, i index skipping this
				// Two rows that fall on the same minute overwrite each other, and the later row
				// wins. The map iterates newest first.
				currentIndexMap.put(xValue, yValue); //Putting this x and y value into the currentIndexMap

			}

			//Current index map is now done, put it into the allIndexMap. ! Remember that all the indexes were sorted
			allIndexMap.put(indexes.get(i), currentIndexMap);
		}
		
		return allIndexMap;
		
	}

	/**
	 * Subtracts whole minutes from a time and floors it to the minute.
	 *
	 * @param time the time to subtract from
	 * @param subtract Seconds
	 * @return the resulting time
	 */
	public DateTime maketimestampBySubtractingSeconds(DateTime time, int subtract) {
		// Integer division drops the leftover seconds. 150 gives 2 minutes, and anything under 60
		// gives 0, leaving only the floor to the minute.
		int minutes = subtract / 60;

		Logs.getInstance().createLog("subtracting minutes " + minutes);

		DateTime then = time.minusMinutes(minutes).minuteOfHour().roundFloorCopy();

		return then;
	}

	public DateTime makeTimeStamp(String time, DateTime date) {

		//Time is on format HHmmss
		String withColon = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);

		String shortDate = date.toString(DateTimeFormat.forPattern("dd/MM/yyyy"));

		String full = shortDate + " " + withColon;
		Logs.getInstance().createLog("Making time stamp from string " + full);

		DateTime then = DateTime.parse(full, DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss"));

		then = then.minuteOfHour().roundFloorCopy(); // seconds are dropped

		return then;
	}

}

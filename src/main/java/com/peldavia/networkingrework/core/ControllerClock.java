/*
 * Keeps an app-side clock tied to the controller's time by storing a starting DateTime and the
 * System.nanoTime reading taken when it was set. getTime adds the elapsed milliseconds to that
 * starting time, and uses the device clock until one has been set. setTimeInController sends
 * two-digit clock fields to the controller and then resets the starting time to the same values.
 * setTime resets it from a server time string. The connection used for sending is a static field
 * shared by all instances.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.common.logging.Logs;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class is in charge of maintaining the clock of the device relative
 * to the controller
 */

public class ControllerClock {

    DateTime currentAppTime;
    long currentAppTimeSetAt;
    /**
     * Static, so the constructor that takes a connection replaces it for every instance.
     */
    static ControllerConnection service;

    public DateTime getTime() {
        // Example: set to 12:00:00 and read 2,500,000,000 ns later, the result is 12:00:02.500.
        return currentAppTime == null ? DateTime.now() : currentAppTime.plus((System.nanoTime() - currentAppTimeSetAt) / 1000000L);
    }

    public ControllerClock(ControllerConnection service) {
        ControllerClock.service = service;
    }

    public ControllerClock() {
    }

    /**
     * Sets the time in the controller from a map of clock_year, clock_month,
     * clock_date, clock_hour, clock_minute and clock_second values
     *
     * @param cachedTimeObject the clock values to send
     */
    public synchronized void setTimeInController(Map<String, String> cachedTimeObject) throws IOException, ParseException {

        String year = readyForControllerRequest(cachedTimeObject.get("clock_year"));
        String month = readyForControllerRequest(cachedTimeObject.get("clock_month"));
        String day = readyForControllerRequest(cachedTimeObject.get("clock_date"));
        String hour = readyForControllerRequest(cachedTimeObject.get("clock_hour"));
        String minute = readyForControllerRequest(cachedTimeObject.get("clock_minute"));
        String second = readyForControllerRequest(cachedTimeObject.get("clock_second"));

        Logs.getInstance().createLog("Request to save time map " + cachedTimeObject.toString(), getControllerOrLocalTime());

        // The else branch stores the singleton in the static field, so later calls on any instance
        // take this first branch.
        if (service != null) {
            service.requestSet("misc.clock_year", year);
            service.requestSet("misc.clock_month", month);
            service.requestSet("misc.clock_date", day);
            service.requestSet("misc.clock_hour", hour);
            service.requestSet("misc.clock_minute", minute);
            service.requestSet("misc.clock_second", second);
            // The change flag is sent last, after all six clock fields.
            service.requestSet("misc.clock_changed", "1");

        } else {
            service = ControllerConnection.getInstance();
            service.requestSet("misc.clock_year", year);
            service.requestSet("misc.clock_month", month);
            service.requestSet("misc.clock_date", day);
            service.requestSet("misc.clock_hour", hour);
            service.requestSet("misc.clock_minute", minute);
            service.requestSet("misc.clock_second", second);
            service.requestSet("misc.clock_changed", "1");
        }
        // Parsed with the matching yyMMdd HHmmss pattern; a parse failure throws after the
        // controller has already received the new values.
        String dateStringToParse = year + month + day + " " + hour + minute + second;
        Logs.getInstance().createLog("Parsing time string " + dateStringToParse, getControllerOrLocalTime());
        DateTimeFormatter df = DateTimeFormat.forPattern("yyMMdd HHmmss");
        currentAppTime = df.parseDateTime(dateStringToParse);
        currentAppTimeSetAt = System.nanoTime();
    }

    public synchronized void setTime(String serverTime) {



        DateTimeFormatter df = DateTimeFormat.forPattern("dd/MM-yy HH:mm:ss");
        try{
            DateTime parseDateTime = df.parseDateTime(serverTime);
            // Logged before the starting time changes, so the log stamp still uses the previous
            // clock.
            Logs.getInstance().createLog("Setting time to " + parseDateTime, getControllerOrLocalTime());
            currentAppTime = parseDateTime;
            currentAppTimeSetAt = System.nanoTime();
        }catch (Exception e){
            // An unparseable string sets the clock to the device's current time instead.
            Logs.getInstance().createLog("Error setting time - " + e.toString(), getControllerOrLocalTime());
            currentAppTime = new DateTime();
            currentAppTimeSetAt = System.nanoTime();
        }
    }

    /**
     * A single character gains a leading zero, so "7" becomes "07"; other lengths except four pass
     * through unchanged. A missing map key gives null, which throws NullPointerException here
     * before any value is sent.
     */
    private String readyForControllerRequest(String input) {
        String output = null;
        if (input.length() == 1) {
            output = "0" + input;
        } else {
            output = input;
        }

        //four-digit values are cut to their last two digits
        if (output.length() == 4) {
            output = output.substring(2);
        }
        return output;
    }

    public boolean checkCorrectDeviceTime() {
        // Returns true unconditionally.
        return true;
    }

    public String getControllerOrLocalTime() {
        // Formats getTime() as yyyy-MM-dd HH:mm:ss, the time stamp passed to each log entry in
        // this class.
        return getTime() == null ? new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")) : getTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
    }


    //This is redundant
    public DateTime getControllerOrLocalDateTime() {
        return getTime() == null ? new DateTime() : getTime();
    }
}

/*
 * Polls the controller on an Android Handler and pushes each reply to the UI through the dispatch
 * methods. On each run, if running is nonzero and communication is not paused, it checks the
 * connection. When running is 1 and the connection is CONNECTED, it makes requests in this order:
 * custom values (F11), the event log every sixth cycle, info items, operation data and then
 * advanced data, with short sleeps between the later steps. It then reposts itself after
 * SLEEP_TIME. Otherwise it dispatches a paused signal and reposts at the same interval. One error
 * counter and one result map are shared across the steps of a cycle.
 */
package com.peldavia.networkingrework.core;

import android.os.Handler;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.datamodel.MenuField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.format.DateTimeFormat;

/**
 * Class that sends requests to the controller at a fixed timed interval. Also updates the UI if there's any new data
 */

public class ControllerDataRunnable extends DataRunnable {

    private static final String TAG = ControllerDataRunnable.class.getSimpleName();

    /**
     * Counts failures from every request kind, but only a successful F11, operation or advanced
     * request resets it to zero. Once it passes 6, dispatchError runs on every further failure
     * until a reset.
     */
    private int errorCount = 0;
    /**
     * Incremented on every active cycle, even when not connected, so the event log is fetched on
     * the first connected cycle that sees 6 or more. Starting from 0, the seventh cycle sees 6,
     * fetches the events and resets the count, then the count climbs back to 6 six cycles later.
     */
    private int loopCount = 0;

    protected ArrayList<MenuField> data;
    /**
     * 0 makes run dispatch paused and only reschedule. 1 polls while connected. Any other nonzero
     * value reschedules and counts loops without sending requests.
     */
    protected int running = 0;

    /**
     * Holds the F11 map first, then is cleared and refilled with operation data merged with
     * advanced data within the same cycle.
     */
    protected HashMap<String, String> result = new HashMap<>(); // Variable that contains all the data from the different F's
    private ArrayList<Integer> infoResults = new ArrayList<>();

    private HashSet<Events> eventsResult;

    private String formattedDate;
    private String[] splitDate;
    private String[] date;
    private String[] time;
    private String sendDate;
    private String sendTime;
    private String dataToLoad;

    /**
     * Delay in milliseconds before the next run is posted, used in both the active and the paused
     * branch.
     */
    int SLEEP_TIME = 5000;

    public ControllerDataRunnable(Handler _handler) {
        super(_handler);

        Log.d(TAG, "NBE Controller Data Runner CONSTRUCTOR");

    }

    public int getState() {
        return this.running;
    }

    public void setState(int _state) {
        this.running = _state;
    }

    @Override
    public synchronized void run() {

        if (Constants.loggingEnabled)
            Log.d(TAG, "NBE Controller Data Runner start of run()");

        // Reads the connection singleton's pause flag on every cycle, so toggling it takes effect
        // at the next run without restarting the loop.
        if ((this.running != 0) && (!ControllerConnection.getInstance().pauseCommunication.get())) {

            if ((this.running == 1) && (ControllerConnection.getInstance().getState() == State.CONNECTED)) {

                if(Constants.loggingEnabled)
                    Log.d(TAG, "NBE Controller Data Runner Running");

                // Creating an array with all the data that should be pushed to the UI
                if (this.data == null)
                    this.data = new ArrayList<>();
                else
                    this.data.clear();

                /**
                 * FUNCTION_CUSTOM_VALUES (F11 request)
                 */
                try {

                    // Wraps the reply in a new HashMap, so the later clear and putAll act on this
                    // object's copy rather than on the map the connection returned.
                    this.result = new HashMap<>(ControllerConnection.getInstance().requestF11Identified());

                    this.errorCount = 0;
                    this.dispatchFront(this.result);

                } catch (ParseException | IOException e) {

                    e.printStackTrace();
                    this.errorCount++;

                    if(this.errorCount > 6)
                        this.dispatchError(e);

                }

                // Formats the controller clock as yy-MM-dd HH:mm:ss, then strips the separators.
                // The result is twelve digits in the form yyMMdd-HHmmss, used as the request data
                // for the event log.
                this.formattedDate = ControllerConnection.getInstance().getControllerClock().getTime().toString(DateTimeFormat.forPattern("yy-MM-dd HH:mm:ss"));
                this.splitDate = formattedDate.split(" ");
                this.date = splitDate[0].split("-");
                this.time = splitDate[1].split(":");

                this.sendDate = date[0] + date[1] + date[2];
                this.sendTime = time[0] + time[1] + time[2];
                this.dataToLoad = this.sendDate + "-" + this.sendTime;

                // Only reached while connected, so loopCount may already exceed 6 after
                // disconnected cycles; the check uses >= for that reason.
                if(loopCount >= 6) {
                    try {

                        this.eventsResult = (HashSet<Events>) ControllerConnection.getInstance().requestEvents(this.dataToLoad);

                        dispatchEvents(this.eventsResult);

                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        this.errorCount++;

                        if(this.errorCount > 6)
                            this.dispatchError(e);

                    } finally {
                        // reset
                        loopCount = 0;
                    }
                }

                try {

                    // Cleared before refilling, so a failed requestInfo leaves the list empty for
                    // this cycle rather than holding stale values. A success here does not reset
                    // errorCount.
                    this.infoResults.clear();

                    this.infoResults.addAll(ControllerConnection.getInstance().requestInfo());

                    dispatchinfo(this.infoResults);

                } catch (ParseException | IOException e) {

                    e.printStackTrace();
                    this.errorCount++;

                    if(this.errorCount > 6)
                        this.dispatchError(e);

                }

                try {

                    // Inserts a 20 ms gap between consecutive controller requests within one
                    // cycle.
                    Thread.sleep(20);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

                /**
                 * FUNCTION_READ_OPERATION_DATA
                 */
                if (this.result != null)
                    this.result.clear();

                try {

                    this.result = new HashMap<>(ControllerConnection.getInstance().requestOperation("*"));

                    this.errorCount = 0;

                } catch (ParseException | IOException e) {

                    e.printStackTrace();
                    this.errorCount++;

                    if (this.errorCount > 6)
                        this.dispatchError(e);

                }

                try {

                    Thread.sleep(20);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

                /**
                 * FUNCTION_READ_ADVANCED_DATA
                 */

                try {

                    // putAll lets an advanced value replace an operation value that has the same
                    // key.
                    if (this.result != null)
                        this.result.putAll(new HashMap<>(ControllerConnection.getInstance().requestAdvanced("*")));

                    this.errorCount = 0;

                    this.dispatchOperation(this.result);

                } catch (ParseException | IOException e) {

                    e.printStackTrace();
                    this.errorCount++;

                    if (this.errorCount > 6)
                        this.dispatchError(e);

                }

            }

            // Counted outside the connected check, so cycles that skip requests still move the
            // event-log schedule forward.
            loopCount++;

            Log.d(TAG, getClass().getSimpleName() + " posting");
            this.handler.postDelayed(this, SLEEP_TIME);
        } else {
            //This will tell the ui paused, just do nothing wait for paused to be false.
            this.dispatchPaused();
            this.handler.postDelayed(this, SLEEP_TIME);
        }
    }

}

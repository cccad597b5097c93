/*
 * Collects the controller events of the last given number of hours in the background, for a chart.
 * It starts from the current time and asks the controller for events from a moving point in time.
 * It keeps the events that fall inside the window and moves that point back to the earliest event
 * it has seen, repeating until the point passes the window start or stops moving. The listener
 * receives the events and that earliest time on the UI thread.
 */
package com.peldavia.pelletburner.task;

import android.os.AsyncTask;

import com.github.mikephil.charting.data.LineData;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PopulateChartEventsTask extends AsyncTask<Void, ArrayList<Events>, AsyncTaskResult<ArrayList<Events>>> {

    public interface PopulateChartEventsTaskListener {
        void onEventsFetched(final ArrayList<Events> result, final Date lastDate);
        void onError(final Exception error);
        void onProgressUpdated(final ArrayList<Events> inprogressEvents);
    }

    private LineData data;
    private Date getFrom;
    private DateTime getTo;
    private int hours;
    private PopulateChartEventsTaskListener listener;
    private Date lastDate;

    public PopulateChartEventsTask(final Date getFrom,
                                   final DateTime getTo,
                                   final int hours,
                                   final PopulateChartEventsTaskListener listener) {
        this.getFrom = getFrom;
        this.getTo = getTo;
        this.hours = hours;
        this.listener = listener;
        // Starts at the current local time; each request can pull it back to the earliest event
        // returned.
        this.lastDate = new Date();
        final DateTime lastDateTime = ControllerConnection.getInstance().getControllerClock().getControllerOrLocalDateTime();
        // The window start is always recomputed from the controller clock, or from local time,
        // minus hours, which replaces the getFrom argument; with hours 24 it lies one day before
        // that clock reading.
        this.getFrom = new Date(lastDateTime.minusHours(hours).getMillis());
    }

    @Override
    protected AsyncTaskResult<ArrayList<Events>> doInBackground(final Void... params) {
        final ArrayList<Events> returnList = new ArrayList<>();
        try {
            Date previousDate;
            // The loop stops once the earliest event is before the window start, or once a request
            // finds nothing earlier than the previous point, which also ends it on an empty reply.
            do {
                previousDate = lastDate;
                String latestDateString = DateTimeToEventRequestString(new DateTime(lastDate));
                returnList.addAll(requestEvents(latestDateString));
            } while (!lastDate.before(getFrom) && lastDate.before(previousDate));
        } catch (IOException | ParseException | java.text.ParseException e) {
            // A failed request or a date that cannot be parsed ends the search, and the events
            // gathered so far are returned as a normal result, not as an error.
            return new AsyncTaskResult<>(returnList);
        }
        return new AsyncTaskResult<>(returnList);
    }

    private ArrayList<Events> requestEvents(String latestDateString) throws IOException, ParseException, java.text.ParseException {
        final ArrayList<Events> returnList = new ArrayList<>();
        final Set<Events> result = ControllerConnection.getInstance().requestEvents(latestDateString);
        for (final Events event : result) {
            final String eventDate = event.getDate();
            final String eventTime = event.getTime();
            final DateFormat format = new SimpleDateFormat("yyMMdd-HHmmss", Locale.ENGLISH);
            // Date and time are joined into the "yyMMdd-HHmmss" form, the same one that
            // DateTimeToEventRequestString produces.
            final Date date = format.parse(eventDate + "-" + eventTime);
            // Only events strictly after the window start are kept, but any event, kept or not,
            // can lower lastDate.
            if (date.after(getFrom)) {
                returnList.add(event);
            }
            if (date.before(lastDate)) {
                lastDate = date;
            }
        }
        return returnList;
    }

    @Override
    protected void onProgressUpdate(ArrayList<Events>... values) {
        super.onProgressUpdate(values);
        listener.onProgressUpdated(values[0]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ArrayList<Events>> result) {
        super.onPostExecute(result);
        if (result.getError() != null) {
            listener.onError(result.getError());
        } else {
            // lastDate is the earliest event time reached, or the task's creation time if no event
            // was older.
            listener.onEventsFetched(result.getResult(), lastDate);
        }
    }

    /**
     * Converts a date to the "yyMMdd-HHmmss" form used in event requests.
     */
    private String DateTimeToEventRequestString(DateTime d) {

        // Formats with dashes and colons, then removes them by splitting and joining to get the
        // compact form; the DateTime's own time zone applies.
        String[] Splitted = d.toString(DateTimeFormat.forPattern("yy-MM-dd HH:mm:ss")).split(" ");

        String[] date = Splitted[0].split("-");
        String[] time = Splitted[1].split(":");
        String sendDate = date[0] + date[1] + date[2];
        String sendTime = time[0] + time[1] + time[2];

        return sendDate + "-" + sendTime;

    }
}

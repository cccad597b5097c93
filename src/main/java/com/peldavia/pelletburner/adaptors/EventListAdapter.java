package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.model.entities.Events;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

/**
 * Rows of controller events (type icon, time, text with value), e.g. the event list under a chart.
 */
public class EventListAdapter extends BaseAdapter {

    private final Context context;
    private final int resource;
    private ArrayList<Events> data;

    public EventListAdapter(Context context, int resource, ArrayList<Events> data) {
        this.context = context;
        this.resource = resource;
        this.data = data;
    }

    public void setData(ArrayList<Events> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Events getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        bindEvent(row, data.get(position), true);
        return row;
    }

    /**
     * Fills a row of the graph_event_list_item layout.
     */
    static void bindEvent(View row, Events event, boolean withDate) {
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView date = (TextView) row.findViewById(R.id.date);
        TextView text = (TextView) row.findViewById(R.id.event);

        Integer type = event.getEventType();
        icon.setImageResource(Events.getEventImagesFromImagesID(type != null ? type : 0));
        String time = formatTime(event.getTime());
        date.setText(withDate ? formatDate(event.getDate()) + " " + time : time);
        String value = event.getFirstValue();
        text.setText(value.isEmpty() ? event.getEventText() : event.getEventText() + ": " + value);
    }

    /** yyMMdd as sent by the controller, shown as dd-MM-yyyy. */
    static String formatDate(String raw) {
        try {
            return DateTimeFormat.forPattern("yyMMdd").parseDateTime(raw).toString(DateTimeFormat.forPattern("dd-MM-yyyy"));
        } catch (Exception e) {
            return raw == null ? "" : raw;
        }
    }

    /** HHmmss as sent by the controller, shown as HH:mm:ss. */
    static String formatTime(String raw) {
        try {
            return DateTimeFormat.forPattern("HHmmss").parseLocalTime(raw).toString("HH:mm:ss");
        } catch (Exception e) {
            return raw == null ? "" : raw;
        }
    }
}

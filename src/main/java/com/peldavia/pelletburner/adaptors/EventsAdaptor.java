package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavia.model.entities.Events;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;

/**
 * The event log list: events flagged as header (the first of a day) get a date header above them.
 */
public class EventsAdaptor extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final Context context;
    private final ArrayList<Events> data = new ArrayList<>();

    public EventsAdaptor(Context context) {
        this.context = context;
    }

    public void addItem(int position, Events item) {
        data.add(Math.max(0, Math.min(position, data.size())), item);
    }

    public void addSectionHeaderItem(Events item) {
        item.setIsHeader(true);
        data.add(item);
    }

    public ArrayList<Events> getAllData() {
        return data;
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return Boolean.TRUE.equals(data.get(position).getIsHeader()) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Events event = data.get(position);
        boolean header = getItemViewType(position) == TYPE_HEADER;

        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(
                    header ? R.layout.events_section_header : R.layout.graph_event_list_item, parent, false);
        }
        if (header) {
            ((TextView) row.findViewById(R.id.events_header_date)).setText(EventListAdapter.formatDate(event.getDate()));
        }
        EventListAdapter.bindEvent(row, event, false);
        return row;
    }
}

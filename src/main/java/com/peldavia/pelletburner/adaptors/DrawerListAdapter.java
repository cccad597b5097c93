package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.model.entities.drawerItem;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;

/**
 * Rows (icon and title) of the front page's navigation drawer.
 */
public class DrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<drawerItem> items;

    public DrawerListAdapter(Context context, ArrayList<drawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        }
        drawerItem item = items.get(position);
        ((TextView) row.findViewById(R.id.txtTitle)).setText(item.mTitle);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.mIcon);
        return row;
    }
}

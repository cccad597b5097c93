package com.peldavia.pelletburner.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.model.entities.WifiNetworkAdaptorItem;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of newly found Wi-Fi networks: tap the SSID to enter its password, tick to ignore the network.
 */
public class newWifiListAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<WifiNetworkAdaptorItem> items;
    private final Set<WifiNetworkAdaptorItem> ignored = new HashSet<>();
    private WifiAdapClickListener listener;

    public newWifiListAdaptor(List<WifiNetworkAdaptorItem> items) {
        this.items = items != null ? items : new ArrayList<WifiNetworkAdaptorItem>();
    }

    public void setWifiAdapClickListener(WifiAdapClickListener listener) {
        this.listener = listener;
    }

    public void setIgnoreAll() {
        for (WifiNetworkAdaptorItem item : items) {
            setIgnored(item, true);
        }
        notifyDataSetChanged();
    }

    public void setUnIgnoreAll() {
        for (WifiNetworkAdaptorItem item : items) {
            setIgnored(item, false);
        }
        notifyDataSetChanged();
    }

    private boolean isIgnored(WifiNetworkAdaptorItem item) {
        return ignored.contains(item);
    }

    private void setIgnored(WifiNetworkAdaptorItem item, boolean ignore) {
        if (ignore) {
            ignored.add(item);
        } else {
            ignored.remove(item);
        }
        if (listener != null) {
            listener.onIgnoreChecked(item, ignore);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_wifi_list_item, parent, false);
        return new WifiViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WifiViewHolder h = (WifiViewHolder) holder;
        final WifiNetworkAdaptorItem item = items.get(position);

        h.ssid.setText(item.getSSID());
        h.ssid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSSIDClicked(item);
                }
            }
        });

        h.ignore.setOnCheckedChangeListener(null);
        h.ignore.setChecked(isIgnored(item));
        h.ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setIgnored(item, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class WifiViewHolder extends RecyclerView.ViewHolder {
        final TextView ssid;
        final CheckBox ignore;

        WifiViewHolder(View row) {
            super(row);
            ssid = (TextView) row.findViewById(R.id.txtTitle);
            ignore = (CheckBox) row.findViewById(R.id.checkbox);
        }
    }

    public interface WifiAdapClickListener {
        void onSSIDClicked(WifiNetworkAdaptorItem wifiNetworkAdaptorItem);

        void onIgnoreChecked(WifiNetworkAdaptorItem item, boolean ignore);
    }
}

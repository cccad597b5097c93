/*
 * Lists scanned Wi-Fi networks with the SSID, a password field, a signal icon and the raw dBm
 * reading. The list, the row layout id and an inflater fetched once from the context are held for
 * the adapter's life, and rows recycle through a ViewHolder stored in the view tag. setSelected
 * records a position and asks the list to redraw. parseSignalStrength turns each dBm reading into
 * one of five bar icons.
 */
package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.model.entities.WifiNetworkAdaptorItem;
import com.peldavia.pelletburner.R;

import java.util.List;

public class WifiListAdaptor extends BaseAdapter {

    Context context;
    List<WifiNetworkAdaptorItem> list;
    LayoutInflater inflater;
    int resourceId;
    /**
     * This is 0 until setSelected is called, so the first row counts as selected at the start.
     */
    int selected;

    public void setSelected(int position) {
        selected = position;
        // notifyDataSetChanged makes the list call getView again, so the new selection is applied
        // to visible rows.
        this.notifyDataSetChanged();
    }

    public WifiListAdaptor(Context context, List<WifiNetworkAdaptorItem> list, int resourceId) {

        super();
        this.list = list;
        this.resourceId = resourceId;
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return list.size();

    }

    @Override
    public Object getItem(int position) {

        return list.get(position);

    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids are not stable if the list contents change.
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            row = inflater.inflate(resourceId, viewGroup, false);
            holder = new ViewHolder();
            holder.SSIDtxt = (TextView) row.findViewById(R.id.txtTitle);
            holder.signal = (ImageView) row.findViewById(R.id.wifi_signal_strength);
            holder.PASSWORDtxt = (EditText) row.findViewById(R.id.passwordEdt);
            holder.signalStrength = (TextView) row.findViewById(R.id.wifi_signal_strength_dbm);

            row.setTag(holder);
        } else {

            // The holder stored on first inflation is reused, so the views are looked up once per
            // row view.
            holder = (ViewHolder) row.getTag();
        }

        WifiNetworkAdaptorItem wifi = list.get(position);
        holder.SSIDtxt.setText(wifi.getSSID());
        holder.PASSWORDtxt.setText(wifi.getPassword());
        // For example, a reading of -60 dBm maps to the two-bar icon and shows "(-60 dBm)" beside
        // it.
        int wifiStrenghtResId = parseSignalStrength(wifi.getSignalStrength());
        holder.signal.setImageResource(wifiStrenghtResId);
        String signalStrengthDbm = "(" + String.valueOf(wifi.getSignalStrength()) + " dBm)";
        holder.signalStrength.setText(signalStrengthDbm);

        // Networks weaker than -85 dBm get a disabled, slightly faded row. A reading of exactly
        // -85 stays enabled.
        if (wifi.getSignalStrength() < -85) {

            row.setEnabled(false);
            row.setAlpha(0.8f);

        }

        if (position == selected) {
            holder.PASSWORDtxt.setVisibility(View.GONE);

        } else {
            holder.PASSWORDtxt.setVisibility(View.GONE);
        }

        return row;

    }

    /**
     * The thresholds are checked from strongest down. Above -50 gives four bars, -50 to -56 three,
     * -57 to -64 two, -65 to -75 one, and -76 or lower none. Because readings are integers, the
     * ranges leave no gaps.
     */
    private int parseSignalStrength(final int dBm) {
        if (dBm > -50) {
            return R.drawable.ic_signal_wifi_4_bar_black_24dp;
        } else if (dBm <= -50 && dBm >= -56) {
            return R.drawable.ic_signal_wifi_3_bar_black_24dp;
        } else if (dBm <= -57 && dBm >= -64) {
            return R.drawable.ic_signal_wifi_2_bar_black_24dp;
        } else if (dBm <= -65 && dBm >= -75) {
            return R.drawable.ic_signal_wifi_1_bar_black_24dp;
        } else if (dBm <= -76) {
            return R.drawable.ic_signal_wifi_0_bar_black_24dp;
        } else {
            return R.drawable.ic_signal_wifi_0_bar_black_24dp;
        }
    }

    public static class ViewHolder {
        TextView SSIDtxt;
        TextView signalStrength;
        ImageView signal;
        EditText PASSWORDtxt;

    }

}

/*
 * Shows ControllerVersion entries as rows of version, localized release type and date, each with a
 * download button. Rows are inflated from the layout id passed to the constructor and recycled
 * through a VersionHolder kept in each row's tag. A tap on the download image hands that row's
 * version to the hosting DownloadActivity.
 */
package com.peldavia.pelletburner.adaptors;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.pelletburner.DownloadActivity;
import com.peldavia.pelletburner.R;

import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class VersionListAdaptor extends ArrayAdapter<ControllerVersion> {

    Context context;
    int layoutResourceId;
    List<ControllerVersion> list = null;
    /**
     * These are row background colours indexed directly by release type, so the type must lie
     * between 0 and 3 or getView throws ArrayIndexOutOfBoundsException.
     */
    int[] colorMapper;

    public VersionListAdaptor(Context context, int layoutResourceId, List<ControllerVersion> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.list = data;
        colorMapper = new int[]{0xAADD5555, 0xAADD5555, 0xAA00698C, 0xAAEEEEEE};

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        VersionHolder holder = null;

        if (row == null) {

            // The context must be an Activity here, and a DownloadActivity for the click handler
            // below.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new VersionHolder();
            holder.download = (ImageView) row.findViewById(R.id.download);
            holder.type = (TextView) row.findViewById(R.id.type);
            holder.version = (TextView) row.findViewById(R.id.version);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.layout = (RelativeLayout) row.findViewById(R.id.row_layout);
            row.setTag(holder);

        } else {

            // Recycled rows reuse the holder stored on first inflation, so the findViewById
            // lookups run once per row view.
            holder = (VersionHolder) row.getTag();
        }

        final ControllerVersion ver = this.list.get(position);
        holder.version.setText(ver.getVersion());
        // The language key is built from the release type, e.g. type 2 looks up
        // "lng_version_type_2".
        holder.type.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_version_type_" + ver.getReleaseType().toString()));

        // The date is formatted as two-digit day, two-digit month and four-digit year, separated
        // by slashes.
        holder.date.setText(ver.getDate().toString(DateTimeFormat.forPattern("dd/MM/yyyy")));

        holder.layout.setBackgroundColor(colorMapper[ver.getReleaseType()]);
        // A fresh listener is set on every bind, so a recycled row downloads the version now at
        // its position, not the one it first showed.
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DownloadActivity) context).downloadVersion(ver);
            }
        });
        return row;
    }

    static class VersionHolder {
        ImageView download;
        TextView type;
        TextView version;
        TextView date;
        RelativeLayout layout;
    }

}

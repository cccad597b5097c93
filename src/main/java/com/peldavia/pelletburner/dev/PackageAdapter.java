/*
 * Renders BackdoorPackage entries as list rows showing an image, title, description and install
 * status with a progress bar. getView reuses recycled rows through a ViewHolder stored in the view
 * tag, and it loads the image with Picasso from a base address plus the package's image name.
 * getItem and getPosition read the same list that was passed to the constructor. updateStatus
 * changes one entry's status and triggers a redraw.
 */
package com.peldavia.pelletburner.dev;

import com.peldavia.common.Constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.model.entities.BackdoorPackage;
import com.peldavia.pelletburner.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PackageAdapter extends ArrayAdapter<BackdoorPackage> {

    private int resourceId;
    /**
     * The same list instance that was handed to the ArrayAdapter superclass. Positions here
     * therefore match the superclass's positions.
     */
    private ArrayList<BackdoorPackage> mData;

    public PackageAdapter(Context context, int resource, ArrayList<BackdoorPackage> data) {
        super(context, resource, data);

        mData = data;
        resourceId = resource;
    }

    @Override
    public BackdoorPackage getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getPosition(BackdoorPackage item) {
        return mData.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackdoorPackage bPackage = mData.get(position);
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered. The child lookups are cached in
        // the tag so later reuse skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.dev_package_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.dev_package_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.dev_package_description);
            viewHolder.status = (TextView) convertView.findViewById(R.id.dev_package_status);
            viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.dev_package_progress);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The image address is the base address followed by the package's image name.
        String imageURL = Constants.url("https://vendor.example/appdownloadsite/backdoor/") + bPackage.getImageName();

        Picasso.with(getContext()).load(imageURL).into(viewHolder.image);
        viewHolder.name.setText(bPackage.getTitle());
        viewHolder.description.setText(bPackage.getDescription());

        // Status codes map as follows: 0 is not installed, 1 is downloading, 2 is installing, 3 is
        // installed and 4 is an install error. Only 1 and 2 show the progress bar. Any other value
        // matches no case, so a recycled row keeps its previous status text and progress
        // visibility.
        switch (bPackage.getStatus()) {
            case 0:
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setText("Not Installed");
                break;
            case 1:
                viewHolder.progress.setVisibility(View.VISIBLE);
                viewHolder.status.setText("Downloading...");
                break;
            case 2:
                viewHolder.progress.setVisibility(View.VISIBLE);
                viewHolder.status.setText("Installing...");
                break;
            case 3:
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setText("Installed");
                break;
            case 4:
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setText("Error installing, try again");
                break;
        }

        return convertView;
    }

    /**
     * position indexes mData directly. notifyDataSetChanged redraws every visible row, not just
     * the changed one.
     */
    public void updateStatus(int position, int newStatus) {
        mData.get(position).setStatus(newStatus);
        notifyDataSetChanged();
    }

    /**
     * Caches the child views of one row so a recycled row can be refilled without further lookups.
     */
    private static class ViewHolder {
        ImageView image;
        TextView name;
        TextView description;
        TextView status;
        ProgressBar progress;
    }
}

/*
 * Shows a list of controllers in a RecyclerView with one inflated row per item, and reads the
 * caller's list directly on every bind and count. onBindViewHolder chooses the row's look by the
 * item's type. Access points get a signal-strength icon picked from their strength and their
 * serial. Other controllers get their serial, the "lng_remote" label and a remove icon that
 * reports the serial to the listener. Tapping any row passes the bound controller to the
 * listener's list-interaction callback.
 */
package com.peldavia.networkingrework.connection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.ControllerAccessPoint;
import com.peldavia.networkingrework.R;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Controller} and makes a call to the
 * specified {@link DiscoveryFragment.OnListFragmentInteractionListener}.
 *
 */
public class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in, not a copy, so getItemCount and binding always
     * reflect its current contents.
     */
    private final ArrayList<Controller> mValues;
    /**
     * Receives row taps and remove taps; taps on a row are ignored when it is null.
     */
    private final DiscoveryFragment.OnListFragmentInteractionListener mListener;
    private boolean isOnline;


    public DiscoveryAdapter(ArrayList<Controller> items, DiscoveryFragment.OnListFragmentInteractionListener listener, boolean isOnline) {
        mValues = items;

        mListener = listener;
        this.isOnline = isOnline;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_controller_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is only reused for the same position
        // and never carries another position's type-specific setup.
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listeners read the item from the latest bind rather
        // than a captured position.
        holder.mItem = mValues.get(position);

        // Made visible first so that only the non-access-point branch hides the icon.
        holder.mSignalStrengthImageView.setVisibility(View.VISIBLE);
        if (holder.mItem instanceof ControllerAccessPoint) {
            // Strengths 0 to 4 each map to a matching bar icon; any other value matches no case
            // and leaves the icon the view already had.
            switch (((ControllerAccessPoint) holder.mItem).getStrength()) {
                case 1:
                    holder.mSignalStrengthImageView.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_36dp);
                    break;
                case 2:
                    holder.mSignalStrengthImageView.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_36dp);
                    break;
                case 3:
                    holder.mSignalStrengthImageView.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_36dp);
                    break;
                case 4:
                    holder.mSignalStrengthImageView.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_36dp);
                    break;
                case 0:
                    holder.mSignalStrengthImageView.setImageResource(R.drawable.ic_signal_wifi_0_bar_black_36dp);
                    break;
            }

            holder.mSerialView.setText(mValues.get(position).getSerial());
        } else {
            holder.mSignalStrengthImageView.setVisibility(View.INVISIBLE);
            holder.mSerialView.setText(mValues.get(position).getSerial());
            // The label text comes from the loaded language strings by key rather than from
            // Android resources.
            holder.mVerView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_remote"));
            holder.mRemoveImageView.setVisibility(View.VISIBLE);
            holder.mRemoveImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the serial rather than the item, so the listener identifies the saved
                    // entry by serial.
                    mListener.onRemoveDiscoverySavedItem(holder.mItem.getSerial());
                }
            });
        }

        // Set on every bind, replacing any previous listener on the row.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onDiscoveryListFragmentInteraction(holder.mItem);
                }
            }
        });


        // Each bind leaves the row fully opaque.
        holder.mView.setAlpha(1.0f);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's child views once when the row is inflated, so binding does not repeat the
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mSerialView;
        final TextView mIpView;
        final TextView mVerView;
        final ImageView mBoilerTypeImageView;
        final ImageView mSignalStrengthImageView;
        final ImageView mRemoveImageView;
        Controller mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSerialView = view.findViewById(R.id.discovery_item_serial);
            mIpView = view.findViewById(R.id.discovery_item_ip);
            mVerView = view.findViewById(R.id.discovery_item_ver);
            mBoilerTypeImageView = view.findViewById(R.id.discovery_item_boiler);
            mSignalStrengthImageView = (ImageView) view.findViewById(R.id.discovery_item_signal);
            mRemoveImageView = (ImageView) view.findViewById(R.id.discovery_remove);
        }

        @Override
        public String toString() {
            // Adds the IP text view's current content to the default description to help identify
            // the holder when logged.
            return super.toString() + " '" + mIpView.getText() + "'";
        }
    }
}

/*
 * Supplies the cells of an icon grid from a list of RightMenuGridItem entries, and on a tap opens
 * or closes that item's popup anchored to the cell. Items are added with addItem or removed with
 * clearItems, and the grid reads them through getCount, getItem and getView. The static
 * currentPopup is shared by every instance, so only one popup opened through this adapter is
 * tracked as shown at a time, and tapping the same cell again closes it.
 */
package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.utils.RightIconPopupWindow;
import com.peldavia.pelletburner.utils.RightMenuGridItem;

import java.util.ArrayList;
import java.util.List;

public class RightMenuGridAdaptor extends BaseAdapter {

    private static final String TAG = RightMenuGridAdaptor.class.getSimpleName();
    List<RightMenuGridItem> items = new ArrayList<RightMenuGridItem>();
    Context context;
    /**
     * Shared across all instances of this adapter; null means no popup is tracked as open.
     */
    public static RightIconPopupWindow currentPopup;

    /**
     * The context is later cast to BaseActivity in getView, so it must be one.
     */
    public RightMenuGridAdaptor(final Context context) {
        this.context = context;

    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(final RightMenuGridItem item) {
        items.add(item);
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
        // The id is the position itself, so ids move when items are cleared and added again.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view keeps the phone or tablet layout chosen when it was first inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (((BaseActivity) context).showTabletLayout()) {
                view = inflater.inflate(R.layout.tablet_gridrighticonsrow, parent, false);
            } else {
                view = inflater.inflate(R.layout.gridrighticonsrow, parent, false);
            }
        }

        final RightMenuGridItem item = items.get(position);
        TextView tv = (TextView) view.findViewById(R.id.output1Text);
        ImageView iv = (ImageView) view.findViewById(R.id.output1Image);
        view.setTag(item.getTitle());
        // A popup already on screen is refreshed whenever its cell is redrawn, so it follows the
        // item's current data.
        if (item.getPopup() != null) {
            if (item.getPopup().isShowing()) {
                item.updatePopup();
            }
        }

        final View fview = view;

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (item.getPopup() == null) {
                    item.makePopup();
                }
                // There are three cases. With nothing open, this item's popup is shown. If the
                // open popup is this item's (compared by reference), it is closed. If another
                // popup is open, it is closed first and this one is shown. updatePopup runs before
                // each show so the content is current.
                if (currentPopup == null) {
                    item.updatePopup();
                    currentPopup = item.getPopup();
                    currentPopup.show(fview);
                } else {
                    if (currentPopup == item.getPopup()) {
                        currentPopup.dismiss();
                        currentPopup = null;
                    } else {
                        currentPopup.dismiss();
                        item.updatePopup();
                        currentPopup = item.getPopup();
                        currentPopup.show(fview);
                    }
                }

            }
        });

        if (tv != null) {
            tv.setText(item.getOutputText());
        }

        if (iv != null) {

            iv.setImageDrawable(context.getResources().getDrawable(item.getIconImage()));

        }
        return view;
    }

}

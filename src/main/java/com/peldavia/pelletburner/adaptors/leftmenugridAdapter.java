/*
 * Builds the cells of a left icon grid from Leftmenugriditem entries and gives each cell a popup
 * listing the item's outputs as number and parameter rows. Every getView call inflates a fresh
 * popup layout and lefticonPopUpWindow for the bound item, choosing zoomed or unzoomed layouts
 * from zoomedIn and the activity's tablet flag. The adapter registers itself with the activity's
 * zoom view; each ended zoom flips zoomedIn and redraws the grid, so popups built afterwards use
 * the other layouts. The public static currentPupop tracks the single shown popup, matched by name
 * when a cell is tapped.
 */
package com.peldavia.pelletburner.adaptors;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavia.common.logging.Logs;
import com.peldavia.model.entities.Output;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.model.Leftmenugriditem;
import com.peldavia.pelletburner.utils.lefticonPopUpWindow;

import java.util.ArrayList;

import pl.polidea.view.ZoomView;

public class leftmenugridAdapter extends BaseAdapter implements ZoomView.ZoomViewListener {

    ArrayList<Leftmenugriditem> listArray;
    /**
     * These are static, so each new adapter replaces the context and activity seen by every
     * earlier instance.
     */
    public static Context _context;
    public static Activity _activity;

    private static final String TAG = leftmenugridAdapter.class.getSimpleName();
    public static lefticonPopUpWindow currentPupop;
    public static View currentPupopView = null;
    public static String currentPupopName = null;



    /**
     * The context must be a BaseActivity whose zoom view already exists, because the constructor
     * registers this adapter as that view's listener.
     */
    public leftmenugridAdapter(ArrayList<Leftmenugriditem> arrayProducts, Context context, Activity act) {
        this.listArray = arrayProducts;
        this._context = context;
        this._activity = act;
        ((BaseActivity) context).zoom.setListner(this);


    }

    /**
     * A linear search that returns the first item whose title equals the argument, or null when
     * none matches.
     */
    public Leftmenugriditem getItemWithTitle(final String title) {

        for (final Leftmenugriditem l : this.listArray) {
            if (l.getTitle().equals(title)) {
                return l;
            }
        }

        return null;

    }



    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public Object getItem(int position) {
        return listArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This starts false and is changed only by onZoomEnded; it is never read from the actual zoom
     * level.
     */
    public boolean zoomedIn;


    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // The cell layout follows showTabletLayout, while the popup layouts below follow the
            // isTablet field and the zoom state.
            if (((BaseActivity) _context).showTabletLayout()) {
                view = layoutInflater.inflate(R.layout.tablet_gridlefticonsrow, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.gridlefticonsrow, parent, false);
            }

        }

        final Leftmenugriditem adsproductItem = (Leftmenugriditem) getItem(index);
        final TextView textViewtitle = (TextView) view.findViewById(R.id.output1Text);
        textViewtitle.setText(adsproductItem.getOutputText());

        final ImageView productImage = (ImageView) view.findViewById(R.id.output1Image);

        View popUplayout;

        final LayoutInflater i = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The unzoomed popup layout is used only on tablets while not zoomed in; every other case
        // gets the zoomed layout.
        if (!zoomedIn && ((BaseActivity) _context).isTablet) {
            popUplayout = i.inflate(R.layout.main_view_popup, null);
        } else {
            popUplayout = i.inflate(R.layout.main_view_popup_zoomed, null);
        }

        final TextView title = (TextView) popUplayout.findViewById(R.id.txtTItle);
        title.setText(adsproductItem.getTitle());



        View v;
        final LinearLayout ll = (LinearLayout) popUplayout.findViewById(R.id.lvSubmenuFields);
        // Each output adds one row to the popup list, showing the output number and the parameter
        // followed by a colon.
        for (final Output o : adsproductItem.outputs) {
            final LayoutInflater layoutInflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            if (!zoomedIn && ((BaseActivity) _context).isTablet) {
                v = layoutInflater.inflate(R.layout.outputs_mainview, null);
            } else {
                v = layoutInflater.inflate(R.layout.outputs_mainview_zoomed, null);
            }


            final TextView output = (TextView) v.findViewById(R.id.output);
            final TextView parameter = (TextView) v.findViewById(R.id.parameter);

            output.setText(o.getOutputNumber());
            parameter.setText(o.getParameter() + ":");


            ll.addView(v);
        }



        // The popup is created anew on each bind, so a popup already shown from an earlier bind
        // keeps the content it was built with.
        final lefticonPopUpWindow popup = new lefticonPopUpWindow(_activity, adsproductItem.getTitle(), popUplayout);

        View fView = view;

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The comparison uses the popup name (the item title) rather than the reference,
                // because each bind makes a new popup object. Tapping a cell whose title matches
                // the open popup therefore closes it.
                if (currentPupop == null) { // geen popup? weergeef nieuwe popup
                    currentPupop = popup;
                    currentPupop.show(fView);

                } else if (currentPupop.getName().equals(popup.getName())) { //popup? sluit huidige popup
                    currentPupop.dismiss();
                    currentPupop = null;
                } else { // andere popup weergegeven? sluit en toon nieuwe popup

                    currentPupop.dismiss();
                    currentPupop = popup;
                    currentPupop.show(fView);
                }

            }
        });

        // The icon is loaded from the item's drawable resource id on each bind, so recycled cells
        // show the current item's icon.
        productImage.setImageDrawable(_context.getResources().getDrawable(adsproductItem.getIconImage()));
        productImage.invalidate();

        return view;
    }

    @Override
    public void onZoomStarted(float zoom, float zoomFocusX, float zoomFocusY) {
// nothing
    }

    @Override
    public void onZooming(float zoom, float zoomFocusX, float zoomFocusY) {
// nothing
    }

    @Override
    public void onZoomEnded(float zoom, float zoomFocusX, float zoomFocusY) {

        // redraw the grid after zooming in or out to reshow buttons correctly
        zoomedIn = !zoomedIn;
        notifyDataSetChanged();
        // The new state is logged with the time taken from the controller clock, or local time, as
        // the clock supplies.
        Logs.getInstance().createLog("gridadaptor zoomstatus " + zoomedIn, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
    }
}

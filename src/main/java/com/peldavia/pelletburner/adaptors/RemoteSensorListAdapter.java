/*
 * Lists remote sensors with MAC, location, temperature and time since the last reading, and
 * reports delete taps to a RemoteSensorListener by list position. The count, item and position
 * lookups all read this adapter's own mData, so setmData can swap in a new list without the
 * ArrayAdapter base being told. setDisabled and setEnabled only change row opacity, and only on
 * the next redraw.
 */
package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.pelletburner.R;

import java.util.ArrayList;

public class RemoteSensorListAdapter extends ArrayAdapter<RemoteSensor>{

    private Context context;
    private int resource;

    private ArrayList<RemoteSensor> mData = new ArrayList<RemoteSensor>();
    private RemoteSensorListener mListener;
    /**
     * Visual only: rows are drawn at half opacity when false, but the delete button still
     * responds.
     */
    private boolean isEnabled = true;

    public interface RemoteSensorListener{
        void onDelete(int position);
    }

    public RemoteSensorListAdapter(Context context, int resource, ArrayList<RemoteSensor> objects, RemoteSensorListener listener) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        mData = objects;
        mListener = listener;
    }

    /**
     * Triggers no redraw; the change appears once the list is next drawn.
     */
    public void setDisabled(){
        isEnabled = false;
    }

    public void setEnabled(){
        isEnabled = true;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getPosition(RemoteSensor item) {
        return mData.indexOf(item);
    }

    @Override
    public RemoteSensor getItem(int position) {
        return mData.get(position);
    }

    /**
     * Replaces the reference instead of copying it, so later edits to the passed list are what the
     * adapter shows, then requests a redraw.
     */
    public void setmData(ArrayList<RemoteSensor> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        if(vi == null){
            vi = LayoutInflater.from(context).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.progress = (ProgressBar) vi.findViewById(R.id.remote_sensor_list_item_progress);
            holder.deleteButton = (Button) vi.findViewById(R.id.remote_sensor_list_item_delete);
            holder.mac = (TextView) vi.findViewById(R.id.remote_sensor_list_item_mac);
            holder.location = (TextView) vi.findViewById(R.id.remote_sensor_list_item_location);
            holder.temp = (TextView) vi.findViewById(R.id.remote_sensor_list_item_temp);
            holder.seconds = (TextView) vi.findViewById(R.id.remote_sensor_list_item_seconds);
            holder.name = (TextView) vi.findViewById(R.id.remote_sensor_list_item_name);

            vi.setTag(holder);
        }else{
            holder = (ViewHolder) vi.getTag();
        }

        RemoteSensor item = getItem(position);

        if(item!= null){

            if(!isEnabled){
                vi.setAlpha(0.5f);
            }else{
                vi.setAlpha(1f);
            }

            String macString = item.getMac();
            holder.mac.setText(macString);

            String locationString = item.getLocation();
            holder.location.setText(locationString);

            // The temperature is followed by a space and the translated degree label.
            String tempString = item.getTemp()+" "+LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE");
            holder.temp.setText(tempString);

            // Seconds since the last reading are turned into display text by
            // Utils.secondsToTimeString.
            String secondsString = Utils.secondsToTimeString(item.getSecondsSinceLastReading());
            holder.seconds.setText(secondsString);

            // The position captured at this bind is what the callback receives, so callers resolve
            // it against mData as it stood when the row was drawn.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        mListener.onDelete(position);
                    }
                }
            });

            // The button label is set on every bind from the translated clear text.
            holder.deleteButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_clear"));
        }

        return vi;
    }

    private class ViewHolder{

        ProgressBar progress;
        Button deleteButton;
        TextView mac, location, temp, seconds, name;

    }
}

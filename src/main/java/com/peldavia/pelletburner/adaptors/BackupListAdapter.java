/*
 * Lists backups in a ListView-style adapter and passes row actions (push, delete, edit) to a
 * BackupListener by backup id rather than by position. The list given to the constructor is shared
 * with the ArrayAdapter base, so the base's getCount and this class's getItem and getPosition read
 * the same list. getView recycles rows through a ViewHolder kept in the view tag and maps special
 * names to translated labels. It also dims the push button after setPushAllowed(false).
 */
package com.peldavia.pelletburner.adaptors;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Backup;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.utils.FontManager;

import java.util.ArrayList;

public class BackupListAdapter extends ArrayAdapter<Backup> {

    private Context context;
    private int resource;

    private ArrayList<Backup> mData = new ArrayList<Backup>();
    private BackupListener mListener;

    /**
     * Read twice: when drawing, to set the button alpha, and again at click time. A flag change
     * therefore blocks pushes even before the list is redrawn.
     */
    private boolean isPushAllowed = true;

    /**
     * Only stores the flag. A redraw, for example through setData or notifyDataSetChanged, is
     * needed before the alpha changes.
     */
    public void setPushAllowed(boolean state){
        isPushAllowed = state;
    }

    /**
     * Every callback receives the Backup id, not the list position, so callers can find the entry
     * with getIndexOfId.
     */
    public interface BackupListener{
        void push(int id);
        void delete(int id);
        void edit(int id, String name);
    }

    public BackupListAdapter(Context context, int resource, ArrayList<Backup> objects, BackupListener listener) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        mData = objects;
        this.mListener = listener;
    }

    /**
     * Copies the entries into the adapter's own list object in place rather than replacing the
     * reference. A null argument leaves that list empty, and the view is notified either way.
     */
    public void setData(ArrayList<Backup> mData) {
        this.mData.clear();
        if (mData != null) {
            this.mData.addAll(mData);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Backup getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getPosition(Backup item) {
        return mData.indexOf(item);
    }

    /**
     * Linear search that returns the position of the first backup with the given id, or -1 when
     * none matches.
     */
    public int getIndexOfId(int id){
        for(Backup b: mData){
            if(b.getId() == id){
                return getPosition(b);
            }
        }
        return -1;
    }

    /**
     * Uses the backup id as the item id, so ids follow the backup rather than its row.
     */
    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in the tag is reused.
        if(vi == null){
            vi = LayoutInflater.from(context).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.imgPush = (TextView) vi.findViewById(R.id.btn_backup_list_push);
            holder.imgDelete = (TextView) vi.findViewById(R.id.btn_backup_list_delete);
            holder.imgEdit = (TextView) vi.findViewById(R.id.btn_backup_list_edit);
            holder.iconsHolder = (LinearLayout) vi.findViewById(R.id.icons_container);
            holder.txtName =(TextView) vi.findViewById(R.id.txt_backup_name);
            holder.txtCreated = (TextView) vi.findViewById(R.id.txt_backup_created);

            holder.progress = (ProgressBar) vi.findViewById(R.id.push_progress);

            vi.setTag(holder);
        }else{
            holder = (ViewHolder) vi.getTag();
        }

        final Backup item = getItem(position);

        // The icon font is fetched and applied on every bind, so the icon container always renders
        // with it.
        Typeface iconFont = FontManager.getTypeface(context, "fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(holder.iconsHolder, iconFont);

        if(item != null){
            // An empty name shows the translated default label in italics. The literal "*manual"
            // shows the translated manual-backup label, also in italics. Any other name is shown
            // as stored in normal style, which resets italics left on a recycled row.
            if(item.getName().equals("")){
                holder.txtName.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_default_backup_name"));
                holder.txtName.setTypeface(null, Typeface.ITALIC);
            }
            else if(item.getName().equals("*manual")){
                holder.txtName.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_default_manual_backup_name"));
                holder.txtName.setTypeface(null, Typeface.ITALIC);
            }else{
                holder.txtName.setText(item.getName());
                holder.txtName.setTypeface(null, Typeface.NORMAL);
            }
            holder.txtCreated.setText(item.getDate());

            if(!isPushAllowed){
                holder.imgPush.setAlpha(0.4f);
            }else{
                holder.imgPush.setAlpha(1f);
            }

            // The spinner shows only while progress is strictly between 0 and 100, so both 0 and
            // 100 hide it.
            if(item.getProgress() > 0 && item.getProgress() < 100){
                holder.progress.setVisibility(View.VISIBLE);
            }else{
                holder.progress.setVisibility(View.GONE);
            }

            // Listeners are reassigned on each bind so that a recycled row acts on its current
            // backup, not the one it showed before.
            holder.imgPush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPushAllowed) {
                        if (mListener != null) {
                            mListener.push(item.getId());
                        }
                    }
                }
            });

            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
                        mListener.delete(item.getId());
                    }
                }
            });

            holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
                        // Passes the raw stored name, so "" or "*manual" reaches the listener
                        // rather than the translated label.
                        mListener.edit(item.getId(), item.getName());
                    }
                }
            });
        }

        return  vi;

    }

    private class ViewHolder {
        TextView txtName;
        TextView txtCreated;
        TextView imgDelete;
        TextView imgPush;
        TextView imgEdit;
        LinearLayout iconsHolder;
        ProgressBar progress;
    }


}

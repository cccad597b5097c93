package com.peldavia.pelletburner.adaptors;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Language;
import com.peldavia.pelletburner.R;

import java.util.Iterator;
import java.util.List;

/***
 *
 * Handles the display of the different languages in the given set.
 */
public class LanguageArrayAdaptor extends ArrayAdapter<Language> {

    Context context;
    int layoutResourceId;
    List<Language> list = null;

    public LanguageArrayAdaptor(Context context, int layoutResourceId, List<Language> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.list = data;
    }

    public List<Language> getList(){
        return list;
    }

    /**
     * Matches on the language file, not the display name. Returns null when no entry matches.
     */
    public Language getLangFileFromName(String name){
        Iterator<Language> it = list.iterator();
        while(it.hasNext()){
            Language l = it.next();
            if(l.getFile().equals(name)){
                return l;
            }
        }
        return null;
    }

    /**
     * Display name of the language whose file equals the stored preference, or "" when none
     * matches.
     */
    public String getCurrentLangHeader(){

        String currentLang = SecurePreferences.getStringPreference(context, Constants.prefLanguage);

        Iterator<Language> it = list.iterator();
        while(it.hasNext()){
            Language l = it.next();
            if(l.getFile().equals(currentLang)){
                return l.getName();
            }
        }

        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // method called when the view is being rendered on screen
        View row = convertView;
        languageHolder holder = null;
        // Check if row is not null. If it is null then inflate the row/inflate method is used to get the view object from the layout file. If its not null then reuse it.
        // Important: You must use the same viewholder to reuse the row!

        if (row == null) {
            // The context must be an Activity for this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // inflate the view from the xml file
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new languageHolder();
            // assign the ui elements from the layout to the holder.
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.layout = (RelativeLayout) row.findViewById(R.id.layout);
            row.setTag(holder);
        } else {
            holder = (languageHolder)row.getTag();
        }
        // assign the values of the ui elements in the view
        Language lang = list.get(position);

        // The preference is read on every bind, so a change shows once the list is redrawn.
        String chosenLang = SecurePreferences.getStringPreference(context, Constants.prefLanguage);

        holder.icon.setBackground(lang.getIcon());
        holder.name.setText(lang.getName());

        Drawable color = null;

        // Only a language whose file exists can get the blue border, and only if it is the chosen
        // one. Every branch sets a background, so recycled rows drop an earlier highlight.
        if(lang.checkExistens()){
            if(chosenLang.equals(lang.getFile())){
                color = context.getResources().getDrawable(R.drawable.border_blue);
            }else{
                color = context.getResources().getDrawable(R.drawable.border_transparent);
            }
        }
        else{
            color = context.getResources().getDrawable(R.drawable.border_transparent);
        }

        holder.layout.setBackground(color);

        return row;
    }

    /***
     *
     * Resource holder for the languages adapter.
     */
    static class languageHolder{
        ImageView icon;
        TextView name;
        RelativeLayout layout;
    }

}

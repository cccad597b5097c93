package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.widget.ListView;

/**
 * SettingsListView is a custom settings list view that sets the choice mode to CHOICE_MODE_SINGLE which
 * allows visual feedback for the selected item
 * @see ListView
 */

public class SettingsListView extends ListView {

    /**
     * Only the Context constructor exists, so this view is created in code, not XML.
     */
    public SettingsListView(Context context){
        super(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }
}

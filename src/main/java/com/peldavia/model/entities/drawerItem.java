/*
 * Pairs a title and an image resource id with an ImageView, tagging the view with the title so
 * that clickView can later fire a click on it.
 */
package com.peldavia.model.entities;

import android.widget.ImageView;

public class drawerItem {
    public String mTitle;
    public int mIcon;
    ImageView onClickView;

    public drawerItem(String title, int imageId, ImageView onClickView) {
        mTitle = title;
        mIcon = imageId;
        this.onClickView = onClickView;
        // onClickView must not be null, since it is tagged here.
        this.onClickView.setTag(title);
    }

    public void clickView(){
        onClickView.performClick();
    }
}

/*
 * Base screen that shows or gates views according to the current authentication level. Every touch
 * resets the authentication timeout, and each resume shows or hides the registered nbe and smith
 * views. A caller can check shouldShowPasswordDiag and then call showPasswordDialog with the
 * clicked view; after a successful password that view is clicked again, so its action runs at the
 * new level.
 */
package com.peldavia.pelletburner.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.ParentLockBase;

import java.util.ArrayList;
import java.util.List;

public abstract class AuthBase extends ParentLockBase {
    @Override
    protected abstract View getInflatedView();

    public List<View> nbeItems;
    public List<View> smithItems;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before the event is dispatched, so any touch resets the timeout, even one that no
        // view handles.
        auth.resetAuthTimeout();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the lists already exist while it runs.
        nbeItems = new ArrayList<>();
        smithItems = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateItemsAuthentication();
    }

    public boolean shouldShowPasswordDiag(String feildAuthLevel) {
        // An empty field level needs no password, and "nbe" needs the current level "nbe"; for any
        // other field level, only a current level of "smith" or "nbe" skips the dialog. For
        // example, field "smith" with current level "" gives true.
        String currentAuth = auth.getCurrentAuthLevel();
        if (feildAuthLevel.equals("")) { //if wildcard access granted
            return false;
        }
        if (feildAuthLevel.equals("nbe")) {
            return !currentAuth.equals("nbe");
        }
        if (currentAuth.equals("")) {
            return true;
        } else if (currentAuth.equals("smith")) {
            return false;
        } else if (currentAuth.equals("nbe")) {
            return false;
        }

        return true;
    }

    public void showPasswordDialog(String feildAuthLevel, View v) {
        EditText pass = new EditText(this);
        final boolean isNbeAuthLevel = feildAuthLevel.equals("nbe");
        String enteringNbe = LanguageLoaderSingleton.getStringFromLanguage("lng_nbe_warning");
        String enteringSmith = LanguageLoaderSingleton.getStringFromLanguage("lng_smith_warning");
        // Shows the nbe warning for field level "nbe" and the smith warning for any other level;
        // the dialog is not cancelable, so it closes only through Cancel or OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(!isNbeAuthLevel ? enteringSmith : enteringNbe)
                .setCancelable(false)
                .setView(pass)
                .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"),
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // setPassword reports whether the password was accepted; on
                                // success the original view is clicked again, and with a null view
                                // nothing is clicked.
                                boolean succes = auth.setPassword(pass.getText().toString());
                                if (succes && v != null) {
                                    v.performClick();
                                }
                            }
                        });

        builder.show();
    }

    public void updateItemsAuthentication() {
        String authLevel = auth.getCurrentAuthLevel();
        Logs.getInstance().createLog("Updating authentication level to " + authLevel);
        Logs.getInstance().createLog("Number of NBE items " + nbeItems.size());
        Logs.getInstance().createLog("Number of smith items " + smithItems.size());
        for (View v : nbeItems) {
            // nbe views are shown only at level "nbe" and are GONE at any other level, while the
            // smith views below are made visible at every level.
            if (authLevel.equals("nbe")) {
                v.setVisibility(View.VISIBLE);
            } else v.setVisibility(View.GONE);
        }

        for (View v : smithItems) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public void enableDisableView(View view, boolean enabled) {
        // Sets the view itself first and then recurses into every child of a ViewGroup, so a whole
        // subtree is enabled or disabled.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }
}

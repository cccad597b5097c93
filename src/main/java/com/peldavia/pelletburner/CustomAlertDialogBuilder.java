/*
 * Builds AlertDialogs that, once shown, cover the full screen and hide the status and navigation
 * bars. show() lets the superclass create and display the dialog, then sets fullscreen window
 * flags and sticky immersive system UI flags on its decor view.
 */
package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    Context context;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only delegates to the superclass, with the listener and the returned builder unchanged.
     */
    @Override
    public AlertDialog.Builder setNegativeButton(int negativeButtonTextId, final DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(negativeButtonTextId, listener);
    }

    @Override
    public AlertDialog show() {

        // The flags need the dialog's window, which comes from the dialog that super.show()
        // creates and displays.
        AlertDialog alert = super.show();

        Window win = alert.getWindow();

        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With IMMERSIVE_STICKY a swipe reveals the bars briefly and they hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //for hiding back button
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        win.getDecorView().setSystemUiVisibility(uiOptions);

        return alert;
    }
}

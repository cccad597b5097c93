package com.peldavia.pelletburner.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate progress dialog that the user can dismiss with the back key.
 */
public class CancelableProgressdiag extends ProgressDialog {

    public CancelableProgressdiag(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}

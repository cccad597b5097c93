/*
 * Shows a dialog that edits a name and returns it together with a caller-supplied integer id.
 * getInstance stores the id, the starting text and the title in the fragment arguments, and
 * onCreateView reads them back. The OK button passes the raw text to the listener set through
 * setListener and closes the dialog only if that listener is set; Cancel just closes it.
 */
package com.peldavia.pelletburner.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.R;

public class RenameDialogFragment extends DialogFragment {

    /**
     * Bundle keys written by getInstance and read in onCreateView; both sides must use the same
     * constants.
     */
    public static final String ARG_ID = "id";
    public static final String ARG_ORIGINAL = "original";
    public static final String ARG_TITLE = "title";

    private RenameDialogFragmentListener listener;

    public interface RenameDialogFragmentListener {
        void onRename(int id, String name);
    }

    /**
     * Stores all three values in the arguments Bundle rather than in fields, so they are still
     * there when the framework recreates the fragment.
     */
    public static RenameDialogFragment getInstance(int id, String original, String title) {
        RenameDialogFragment f = new RenameDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_ORIGINAL, original);
        args.putString(ARG_TITLE, title);
        f.setArguments(args);
        return f;
    }

    public void setListener(RenameDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declared final so the anonymous OK handler can capture it.
        final int id = getArguments().getInt(ARG_ID);
        String title = getArguments().getString(ARG_TITLE);
        String original = getArguments().getString(ARG_ORIGINAL);

        View v = inflater.inflate(R.layout.dialog_rename, container, false);

        final EditText inputView = (EditText) v.findViewById(R.id.dialog_rename_input);
        // setPadding takes raw pixels, so this gives 8 pixels on every side whatever the screen
        // density.
        inputView.setPadding(4*2, 4*2, 4*2, 4*2);
        inputView.setText(original);
        // Selecting the prefilled text lets the first keystroke replace the whole name.
        inputView.selectAll();

        getDialog().setTitle(title);

        Button buttonOk = (Button) v.findViewById(R.id.ok);
        buttonOk.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"));
        Button buttonCancel = (Button) v.findViewById(R.id.cancel);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is passed untrimmed and may be empty; any checks are up to the
                    // listener.
                    listener.onRename(id, inputView.getEditableText().toString());
                    dismiss();
                }
            }
        });

        buttonCancel.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        // Only delegates to the superclass; nothing is captured from the context.
        super.onAttach(context);
    }
}

/*
 * Shows a dialog that collects a controller serial, a password and one of four numbered options,
 * and passes them to a registered listener when OK is pressed. An instance comes from getInstance,
 * and the caller must attach a listener through setListener. If no listener is set, OK neither
 * calls back nor closes the dialog. Every visible text is looked up by key through
 * LanguageLoaderSingleton. Of the two onChanged overloads, this dialog calls only the
 * three-argument one.
 */
package com.peldavia.pelletburner.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.R;

public class ChangeControllerDialog extends DialogFragment {

    /**
     * Set only through setListener and not kept in the arguments, so it is null until the caller
     * sets it again after the fragment is recreated.
     */
    private ChangeControllerDialogFragmentListener listener;

    public interface ChangeControllerDialogFragmentListener {
        void onChanged(String serial, String password, int type);
        void onChanged(String oldSerial, String oldPassword, int OldBackupType, boolean notification);
    }

    /**
     * An empty Bundle is attached so that getArguments() returns a non-null value, even though no
     * arguments are stored.
     */
    public static ChangeControllerDialog getInstance() {
        ChangeControllerDialog f = new ChangeControllerDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public void setListener(ChangeControllerDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_change_controller, container, false);
        // getDialog() gives the window only when the fragment is shown as a dialog, so this class
        // must not be embedded as a plain fragment.
        getDialog().setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_controller_title"));
        TextView description = (TextView) v.findViewById(R.id.dialog_change_description);
        description.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_dialog_description"));

        final EditText serialInput = (EditText) v.findViewById(R.id.dialog_change_serial);
        final EditText passwordInput = (EditText) v.findViewById(R.id.dialog_change_password);
        serialInput.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_serial"));
        passwordInput.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_password"));


        TextView backupTypeDescription = (TextView) v.findViewById(R.id.dialog_change_type_info);
        backupTypeDescription.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_choice_radio_description"));
        final RadioGroup rg = (RadioGroup) v.findViewById(R.id.dialog_change_type_group);
        // Option 3 is preselected so that a type is chosen even if the user never touches the
        // group; the switch below also falls back to 3.
        rg.check(R.id.dialog_change_type_3);

        RadioButton radiobutton0 = (RadioButton) v.findViewById(R.id.dialog_change_type_0);
        radiobutton0.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_radio_0"));
        RadioButton radiobutton1 = (RadioButton) v.findViewById(R.id.dialog_change_type_1);
        radiobutton1.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_radio_1"));
        RadioButton radiobutton2 = (RadioButton) v.findViewById(R.id.dialog_change_type_2);
        radiobutton2.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_radio_2"));
        RadioButton radiobutton3 = (RadioButton) v.findViewById(R.id.dialog_change_type_3);
        radiobutton3.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_radio_3"));

        Button buttonOk = (Button) v.findViewById(R.id.ok);
        buttonOk.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"));
        Button buttonCancel = (Button) v.findViewById(R.id.cancel);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both fields are trimmed, so an entry made only of spaces arrives as an empty
                    // string and is not rejected here.
                    String serial = serialInput.getEditableText().toString().trim();
                    String password = passwordInput.getEditableText().toString().trim();
                    int type;
                    // Maps the checked radio id to an integer from 0 to 3; for example, checking
                    // dialog_change_type_1 gives 1, and an id that matches no case gives 3.
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.dialog_change_type_0:
                            type = 0;
                            break;
                        case R.id.dialog_change_type_1:
                            type = 1;
                            break;
                        case R.id.dialog_change_type_2:
                            type = 2;
                            break;
                        case R.id.dialog_change_type_3:
                            type = 3;
                            break;
                        default:
                            type = 3;
                            break;
                    }

                    // The callback runs before dismiss(), so the listener receives the values
                    // while the dialog is still attached.
                    listener.onChanged(serial, password, type);
                    dismiss();
                }

            }
        });

        // Cancel closes the dialog without calling the listener, so nothing is reported.
        buttonCancel.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}

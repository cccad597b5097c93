/*
 * Shows a connect form for a controller serial and password and hands the filled-in controller to
 * the host activity. The newInstance factories store arguments that onCreate copies into fields.
 * onCreateView then builds one of three forms: locked and auto-submitted, serial locked with a
 * stored password, or blank for manual entry. onClick checks the password length and calls the
 * host listener. While the attempt runs, the host drives the form through setConnectionStatus,
 * startConnectionAttempt and resetConnectionAttempt.
 */
package com.peldavia.networkingrework.connection;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldavia.common.CustomPasswordEditText;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.R;

public class ConnectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Keys written by the newInstance factories and read back in onCreate; a missing key leaves
     * the matching field at its default.
     */
    public static final String ARG_CONTROLLER = "arg-controller";
    public static final String ARG_MANUAL = "arg-manual";
    public static final String ARG_SHOULD_CONNECT = "arg-should-connect";
    private static final String TAG = ConnectionFragment.class.getSimpleName();
    /**
     * Null when the fragment was built for manual entry; in manual mode onClick replaces it with a
     * controller built from the typed serial.
     */
    private Controller controller;
    private EditText serialInput;
    private CustomPasswordEditText passwordInput;
    private CheckBox savePasswordInput;
    private Button backButton;
    private Button connectButton;
    private TextView errorMessage;
    private TextView connectionStatus;
    /**
     * isManualInput makes onClick build a new controller from the serial field; shouldConnect,
     * together with a controller, makes onCreateView prefill and lock the form and press connect
     * at once.
     */
    private boolean isManualInput = false;
    private boolean shouldConnect = false;

    /**
     * this will pass the controller object to this fragment
     * @param controller serial and password used to connect to the controller
     * @return the fragment
     */
    public static ConnectionFragment newInstance(Controller controller) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTROLLER, controller);
        fragment.setArguments(args);
        return fragment;
    }
    public static ConnectionFragment newInstance(Controller controller, boolean shouldConnect) {
        // With shouldConnect true, the view is filled from the controller and the connect button
        // is clicked as soon as the view is built.
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTROLLER, controller);
        args.putBoolean(ARG_SHOULD_CONNECT, shouldConnect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This will let the user connect to a controller without the form being prefilled
     * @param isManualEntry decides if the sender is forcing the fragment to act as a manual user entry
     * @return the fragment
     */
    public static ConnectionFragment newInstance(boolean isManualEntry) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MANUAL, isManualEntry);
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are applied here because onCreate runs before onCreateView, so the prefill
        // logic there sees the final field values.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CONTROLLER)) {
                controller = getArguments().getParcelable(ARG_CONTROLLER);
            }
            if (getArguments().containsKey(ARG_MANUAL)) {
                isManualInput = getArguments().getBoolean(ARG_MANUAL);
            }
            if (getArguments().containsKey(ARG_SHOULD_CONNECT)) {
                shouldConnect = getArguments().getBoolean(ARG_SHOULD_CONNECT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        if (view != null) {
            errorMessage            = (TextView) view.findViewById(R.id.connection_error);
            serialInput             = (EditText) view.findViewById(R.id.connection_serial_input);
            // The watcher fires on every change, including the setText calls further down; it
            // reads passwordInput, which is assigned a few lines later but before any of those
            // calls run.
            serialInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a serial of exactly five characters is looked up: typing "12345" loads
                    // the preference "controller_12345", and deleting one character clears the
                    // password field.
                    if (s.length() == 5) {
                        String serial = s.toString();

                        String password = SecurePreferences.getStringPreference(getActivity(), "controller_" + serial);
                        passwordInput.setText(password);
                    }else {
                        passwordInput.setText("");
                    }
                }
            });
            passwordInput           = (CustomPasswordEditText) view.findViewById(R.id.connection_password_input);
            savePasswordInput       = (CheckBox) view.findViewById(R.id.connection_save_password_checkbox);
            backButton              = (Button) view.findViewById(R.id.connect_back_button);
            connectButton           = (Button) view.findViewById(R.id.connect_connect_button);
            connectionStatus        = (TextView) view.findViewById(R.id.connection_status);

            serialInput.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_serial"));
            passwordInput.setHint(LanguageLoaderSingleton.getStringFromLanguage("lng_password"));
            savePasswordInput.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_save_password"));
            backButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_back"));
            connectButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect"));

            backButton.setOnClickListener(this);
            connectButton.setOnClickListener(this);


            // Check if should connect right away to controller
            if (controller != null && shouldConnect) {
                serialInput.setText(controller.getSerial());
                passwordInput.setText(controller.getPassword());
                serialInput.setEnabled(false);
                passwordInput.setEnabled(false);
                serialInput.requestFocus();
                Utils.hideKeyboardFrom(this.getActivity(), serialInput);
                if (connectButton != null) {
                    connectButton.performClick();
                }
            }
            else if (controller != null) {
                serialInput.setText(controller.getSerial());

                String password = SecurePreferences.getStringPreference(getActivity(), "controller_" + controller.getSerial());
                passwordInput.setText(password);
                passwordInput.requestFocus();
                serialInput.setEnabled(false);
            }
            else {
                // Clearing the serial also clears the password through the watcher.
                serialInput.requestFocus();
                serialInput.setText("");
                passwordInput.setText("");
                serialInput.setEnabled(true);
            }
            // A password stored under the older key overrides whatever was filled in above. It is
            // copied into the controller and the field, and the old entry is deleted, so this runs
            // at most once per serial.
            if (controller != null) {
                String oldPasswordKey = "password_for_" + controller.getSerial();
                if (SecurePreferences.contains(getActivity(), oldPasswordKey)) {
                    String oldPassword = SecurePreferences.getStringPreference(getActivity(), oldPasswordKey);
                    controller.setPassword(oldPassword);
                    passwordInput.setText(oldPassword);
                    SecurePreferences.remove(getActivity(), oldPasswordKey);
                }
            }

        }
        return view;
    }

    private OnConnectionFragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener makes attach throw, so mListener is
        // non-null from attach until detach.
        if (context instanceof OnConnectionFragmentListener) {
            mListener = (OnConnectionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnConnectionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v == connectButton) {
            if (mListener != null) {
                // Lengths 2 through 9 show an error and stop; lengths 0, 1 and 10 or more go on.
                // For example, a 6-character password is rejected and a 12-character one is sent.
                int length = passwordInput.getText().length();
                if (length > 1 && length < 10) {
                    errorMessage.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connection_error_1"));
                }
                else {
                    // In manual mode a fresh controller is built from the typed serial, replacing
                    // any earlier one; otherwise the argument controller is reused and only its
                    // password changes.
                    if (isManualInput) {
                        controller = Controller.buildAppRelay(serialInput.getText().toString());
                    }
                    controller.setPassword(passwordInput.getText().toString());
                    // The checkbox state is passed on and the host decides whether to store the
                    // password; nothing is saved here.
                    mListener.onConnectClicked(controller, savePasswordInput.isChecked());
                }
            }
        }
        if (v == backButton) {
            if (mListener != null) {
                mListener.onBackClicked();
            }
        }
    }

    /**
     * Maps a raw status to display text. Checks run in order and the first match wins, so a status
     * containing both "apprelay" and "STAGE" shows the translated error. Statuses containing
     * "Swap" or "STAGE" are shown verbatim, and anything unmatched shows a generic error. status
     * must be non-null.
     */
    public void setConnectionStatus(String status) {
        Log.e("stauts",status);

        if (status.contains("apprelay")) {
            connectionStatus.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connection_error_2"));
        }
        else if (status.contains("lng_connect_stage_0")) {
            connectionStatus.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connect_stage_0"));
        }
        else if (status.contains("Swap")) {
            connectionStatus.setText(status);
        }
        else if(status.contains("STAGE"))
        {
            connectionStatus.setText(status);
        }

        else {
            connectionStatus.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connection_error_3"));
        }
    }

    /**
     * Unlocks every input after an attempt ends, including a serial that was locked for a
     * prefilled controller. Unlike startConnectionAttempt it has no null check, so call it only
     * once the view exists.
     */
    public void resetConnectionAttempt() {
        connectButton.setEnabled(true);
        backButton.setEnabled(true);
        serialInput.setEnabled(true);
        passwordInput.setEnabled(true);
        savePasswordInput.setEnabled(true);
    }

    /**
     * Locks the whole form while connecting; before onCreateView has run, connectButton is null
     * and the call does nothing.
     */
    public void startConnectionAttempt() {
        if (connectButton != null) {
            connectButton.setEnabled(false);
            backButton.setEnabled(false);
            serialInput.setEnabled(false);
            passwordInput.setEnabled(false);
            savePasswordInput.setEnabled(false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnConnectionFragmentListener {

        /**
         * The controller arrives with the typed password already set; saveController is the
         * checkbox state.
         */
        void onConnectClicked(Controller controller, boolean saveController);
        void onBackClicked();
    }
}

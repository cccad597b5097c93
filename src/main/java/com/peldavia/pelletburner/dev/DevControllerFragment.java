/*
 * A developer console screen that sends a single hand-entered request to the controller through
 * the shared ControllerConnection singleton and keeps a running log of the replies. The user picks
 * a request kind with radio buttons and types a command and a payload; submitting packs these into
 * three strings for UdpRequestTask, which runs the call in the background, turns the reply into
 * JSON with GsonHelper and appends it to the log. The other two buttons clear that log or open
 * ChangeControllerDialog, whose choice starts a BackupController.ChangeControllerTask and reports
 * the outcome in a Snackbar. The log string is written only in clearLog and onPostExecute, both on
 * the UI thread. onCreate expects an ARG_ITEM_ID argument before it sets the title and
 * backupController.
 */
package com.peldavia.pelletburner.dev;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.BackupActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.controllers.BackupController;
import com.peldavia.pelletburner.dialog.ChangeControllerDialog;
import com.peldavia.pelletburner.helper.StokerCloudService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DevControllerFragment extends Fragment implements View.OnClickListener {
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Request kinds as ints; getCommandType maps each radio button to one of them and sends it as
     * a decimal string, and doInBackground parses it back to choose its switch case, so each value
     * must stay distinct.
     */
    public static final int REQUEST_READ = 0x00;
    public static final int REQUEST_WRITE = 0x01;
    public static final int REQUEST_OPERATION = 0x02;
    public static final int REQUEST_ADVANCED = 0x03;
    public static final int REQUEST_CONSUMPTION = 0x04;
    public static final int REQUEST_EVENT = 0x05;
    public static final int REQUEST_GRAPH = 0x06;
    public static final int REQUEST_INFO = 0x07;
    public static final int REQUEST_MINMAX = 0x08;
    public static final int REQUEST_F11 = 0x09;
    public static final int REQUEST_F15 = 0x0A;
    /**
     * The dev option this fragment is presenting.
     */
    private DevOptionsContent.DevOption mItem;

    //View
    private TextView console;
    private EditText controlleCommand;
    private EditText controlleCommandPayload;
    private RadioGroup radioGroup;
    private ProgressBar progressBar;
    private LinearLayout mRoot;

    //Logic
    private String logText = "";
    private BackupController backupController;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevControllerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because getArguments() is
        // dereferenced directly; without ARG_ITEM_ID, mItem and backupController stay null.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            //Get the content for the operation
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            //Update title
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);

            // The host activity may have no toolbar_layout view, so the title is only set when it
            // is found.
            if (appBarLayout != null) {
                appBarLayout.setTitle(mItem.content);
            }

            //Create backup controller
            StokerCloudService stokerCloudService = new StokerCloudService(ControllerConnection.getInstance());
            backupController = new BackupController(stokerCloudService);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the operation view
        View rootView = inflater.inflate(R.layout.devoperation_controller, container, false);

        //Scan views
        rootView.findViewById(R.id.dev_controller_command_submit).setOnClickListener(this);
        rootView.findViewById(R.id.dev_controller_clear_log).setOnClickListener(this);
        rootView.findViewById(R.id.dev_controller_button_change).setOnClickListener(this);
        // mRoot anchors every Snackbar and is also the view used to post errorSnackbar from the
        // background thread.
        mRoot = rootView.findViewById(R.id.devoperation_detail);
        console = (TextView) rootView.findViewById(R.id.dev_controller_response);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        controlleCommand = (EditText) rootView.findViewById(R.id.dev_controller_command);
        controlleCommandPayload = (EditText) rootView.findViewById(R.id.dev_controller_command_payload);
        progressBar = (ProgressBar) rootView.findViewById(R.id.dev_controller_progress);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        //If the command request button was pressed
        if(v.getId() == R.id.dev_controller_command_submit){
            try {
                // Order matters: doInBackground reads type, command and payload by index 0, 1 and
                // 2. The command and payload are trimmed and lowercased, so "  AbC " is sent as
                // "abc".
                String[] params = new String[] {
                        getCommandType(radioGroup),
                        controlleCommand.getText().toString().trim().toLowerCase(),
                        controlleCommandPayload.getText().toString().trim().toLowerCase()
                };
                //And call the operation
                new UdpRequestTask().execute(params);

            } catch (RequestNotFoundException e) {
                e.printStackTrace();
                Snackbar.make(mRoot, "No Command Selected", Snackbar.LENGTH_SHORT).show();
            }
        }

        //Clear log
        if(v.getId() == R.id.dev_controller_clear_log){
            clearLog();
        }

        //Change controller
        if(v.getId() == R.id.dev_controller_button_change){
            showChangeControllerDialog();
        }

    }

    /**
     * Returns the request code as a decimal string. For example dev_radio_event gives
     * REQUEST_EVENT, which is 5, so the result is "5". getCheckedRadioButtonId gives -1 when
     * nothing is checked, which matches no branch and reaches the throw.
     */
    private String getCommandType(RadioGroup radioGroup) throws RequestNotFoundException {
        int checked = radioGroup.getCheckedRadioButtonId();

        if( checked == R.id.dev_radio_read ) return Integer.toString(REQUEST_READ);
        else if ( checked == R.id.dev_radio_write ) return Integer.toString(REQUEST_WRITE);
        else if ( checked == R.id.dev_radio_operation ) return Integer.toString(REQUEST_OPERATION);
        else if ( checked == R.id.dev_radio_advanced ) return Integer.toString(REQUEST_ADVANCED);
        else if ( checked == R.id.dev_radio_consumption ) return Integer.toString(REQUEST_CONSUMPTION);
        else if ( checked == R.id.dev_radio_event ) return Integer.toString(REQUEST_EVENT);
        else if ( checked == R.id.dev_radio_graph ) return Integer.toString(REQUEST_GRAPH);
        else if ( checked == R.id.dev_radio_info ) return Integer.toString(REQUEST_INFO);
        else if ( checked == R.id.dev_radio_minmax ) return Integer.toString(REQUEST_MINMAX);
        else if ( checked == R.id.dev_radio_f11 ) return Integer.toString(REQUEST_F11);
        else if ( checked == R.id.dev_radio_f15 ) return Integer.toString(REQUEST_F15);
        else throw new RequestNotFoundException();
    }

    /**
     * Resets both the stored text and the visible console, so the next reply starts a fresh log.
     */
    private void clearLog() {
        logText = "";
        console.setText(logText);
    }

    private void showChangeControllerDialog() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Looks up the same "change-dialog" tag that show() uses below, so any earlier instance of
        // the dialog is removed before a new one is shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("change-dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev).commit();
        }

        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog.
        ChangeControllerDialog fragment = ChangeControllerDialog.getInstance();
        fragment.setListener(new ChangeControllerDialog.ChangeControllerDialogFragmentListener() {
            @Override
            public void onChanged(String SA, String SAPassword, int model) {
                // The three-argument callback passes nebula as false. Otherwise it reports the
                // result exactly like the four-argument overload.
                new BackupController.ChangeControllerTask(SA, SAPassword, model, false, new BackupController.ChangeControllerTaskListener() {
                    @Override
                    public void onFinished(AsyncTaskResult<BackupController.BackupResponse> result) {
                        // A null error means the task succeeded. BackupActivity.handleStatus then
                        // turns the response status into the text shown; otherwise the exception
                        // message is shown instead.
                        if (result.getError() == null) {
                            String statusMessage = BackupActivity.handleStatus(result.getResult().getStatus());
                            Snackbar.make(mRoot, statusMessage, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(mRoot, result.getError().getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }

            @Override
            public void onChanged(String SA, String SAPassword, int model, boolean nebula) {
                // The nebula flag from the dialog is forwarded unchanged.
                new BackupController.ChangeControllerTask(SA, SAPassword, model, nebula, new BackupController.ChangeControllerTaskListener() {
                    @Override
                    public void onFinished(AsyncTaskResult<BackupController.BackupResponse> result) {
                        if (result.getError() == null) {
                            String statusMessage = BackupActivity.handleStatus(result.getResult().getStatus());
                            Snackbar.make(mRoot, statusMessage, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(mRoot, result.getError().getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), "change-dialog");
    }

    /**
     * Runs one controller request off the UI thread and returns the text to log. The progress bar
     * is shown in onPreExecute and hidden in onPostExecute whether the call succeeded or failed.
     */
    private class UdpRequestTask extends AsyncTask<String, Void, String> {
        /**
         * Snackbars must be shown on the UI thread, so doInBackground posts this Runnable through
         * mRoot instead of showing it directly.
         */
        private final Runnable errorSnackbar = new Runnable() {
            @Override
            public void run() {
                Snackbar.make(mRoot, "An error occurred when sending the request", Snackbar.LENGTH_SHORT).show();
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Any other array length returns an empty string, which still appends a blank
            // separator to the log.
            if (params.length != 3)
                return "";

            // Parses the code produced by getCommandType. The switch has no default, so a code
            // that matches no case leaves response as "".
            int commandType = Integer.parseInt(params[0]);
            String command = params[1];
            String payload = params[2];
            String response = "";

            ControllerConnection service = ControllerConnection.getInstance();

            switch (commandType) {
                case REQUEST_READ:
                    try {
                        Map<String, String> requestResponse = service.requestRead(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        // On failure the exception message itself becomes the task result and is
                        // logged. A null message is appended as the text "null" by the string
                        // concatenation in onPostExecute.
                        return e.getMessage();
                    }
                    break;
                case REQUEST_WRITE:
                    try {
                        // Only the write request uses the payload. Its boolean result serializes
                        // as true or false.
                        boolean requestResponse = service.requestSet(command, payload);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_OPERATION:
                    try {
                        Map<String, String> requestResponse = service.requestOperation(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_ADVANCED:
                    try {
                        Map<String, String> requestResponse = service.requestAdvanced(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_CONSUMPTION:
                    try {
                        Map<String, String> requestResponse = service.requestConsumption(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_EVENT:
                    try {
                        Set<Events> requestResponse = service.requestEvents(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_GRAPH:
                    try {
                        // The graph reply is already a String, so Gson emits it as a quoted,
                        // escaped JSON string literal.
                        String requestResponse = service.requestGraph(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_INFO:
                    try {
                        // The info request takes no command, so the typed command is ignored here,
                        // as it is for F11 and F15.
                        List<Integer> requestResponse = service.requestInfo();
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_MINMAX:
                    try {
                        Map<String, String> requestResponse = service.requestMinMax(command);
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_F11:
                    try {
                        Map<String, String> requestResponse = service.requestF11Identified();
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
                case REQUEST_F15:
                    try {
                        ArrayList<AutoTestItem> requestResponse = service.function15Request();
                        response = GsonHelper.getInstance().toJson(requestResponse);
                    } catch (ParseException | IOException e) {
                        e.printStackTrace();
                        mRoot.post(errorSnackbar);
                        return e.getMessage();
                    }
                    break;
            }
            // Returns "" for an unmatched code, and otherwise the JSON text of the reply.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // Appends the reply and then a blank line, so separate replies stay visibly apart in
            // the console.
            logText += result;
            logText += "\n\n";

            console.setText(logText);
        }
    }

    /**
     * Signals that no request kind is selected. Because it is a checked Throwable, getCommandType
     * must declare it and onClick must catch it.
     */
    private class RequestNotFoundException extends Throwable {
    }
}

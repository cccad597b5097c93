/*
 * Runs a developer screen that shows the firmware version bundled with the app and pushes that
 * firmware to the controller. onCreate resolves the option from DevOptionsContent.ITEM_MAP and
 * titles the toolbar, and onCreateView then builds the widgets only when that option was found.
 * Creating the view pauses controller communication, and onDetach resumes it. Pressing the push
 * button runs UpdateVersionTask, and on success a confirmation dialog hands the bundled version
 * stream to PushAppTask. The public setters let other code write download progress into the text
 * views.
 */
package com.peldavia.pelletburner.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.PushAppTask;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.utils.UpdateVersionTask;

import java.io.InputStream;

public class DevFirmwareFragment extends Fragment {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The option this fragment is presenting.
     */
    private DevOptionsContent.DevOption mItem;

    /**
     * These views are assigned only in onCreateView when mItem is non-null, so the setters below
     * need the view to have been created for a found option first.
     */
    private TextView downloadPercent, downloadVersion, downloadSize, downloadStartTime;
    private Button pushButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevFirmwareFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id argument, or an id absent from ITEM_MAP, leaves mItem null, and
        // onCreateView then skips all widget setup.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            Activity activity = this.getActivity();
            // The toolbar exists only in some host layouts, so it is null-checked before the title
            // is set.
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                appBarLayout.setTitle(mItem.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devoperation_firmware, container, false);

        if (mItem != null) {
            // The version label is "v13." followed by the controller13 integer resource, so a
            // value of 5 gives "v13.5".
            String firmwareVersion = "v13." + getResources().getInteger(R.integer.controller13);

            ((TextView) rootView.findViewById(R.id.dev_firmware_version)).setText(firmwareVersion);

            pushButton = (Button) rootView.findViewById(R.id.dev_firmware_push);
            pushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push();
                }
            });

            downloadVersion = (TextView) rootView.findViewById(R.id.download_version);
            downloadSize = (TextView) rootView.findViewById(R.id.download_size);
            downloadStartTime = (TextView) rootView.findViewById(R.id.download_time_start);
            downloadPercent = (TextView) rootView.findViewById(R.id.download_percent);
        }

        // This runs whether or not an option was found, and each view creation pauses
        // communication again. It is undone only by the reset in onDetach.
        ControllerConnection.getInstance().pauseCommunication.set(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This resumes the communication that onCreateView paused, once the fragment leaves its
        // activity.
        ControllerConnection.getInstance().pauseCommunication.set(false);
    }

    private void push() {
        // The success flag checked below belongs to UpdateVersionTask and is read after its own
        // onPostExecute has run.
        new UpdateVersionTask(getActivity()) {
            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The task can finish after the fragment has detached, when getActivity is null,
                // and in that case no dialog is shown.
                if (success && getActivity() != null) {
                    // The stream is opened while the dialog is being built, before the user
                    // chooses, and it reaches PushAppTask only through the positive button.
                    final InputStream controllerVersionStream = new ControllerVersionManager(getActivity()).getFileStream(R.raw.version13);

                    new AlertDialog.Builder(getActivity())
                            .setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning"))
                            .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // PushAppTask gets the controller13 and build integer
                                    // resources along with the raw version13 stream passed to
                                    // execute.
                                    new PushAppTask(getActivity(), getResources().getInteger(R.integer.controller13), getResources().getInteger(R.integer.build),
                                            new PushAppTask.PushAppTaskListener() {

                                                @Override
                                                public void onFinished() {

                                                }
                                            })
                                            .execute(controllerVersionStream);
                                }
                            })
                            .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Each setter writes straight to its view, so it has to be called on the UI thread, like any
     * Android view update.
     */
    public void setDownloadPercent(String text) {
        downloadPercent.setText(text);
    }

    public void setDownloadVersion(String text) {
        downloadVersion.setText(text);
    }

    public void setDownloadSize(String text) {
        downloadSize.setText(text);
    }
}

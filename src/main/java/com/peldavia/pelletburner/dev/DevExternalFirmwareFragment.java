/*
 * A screen that sends a firmware image from device storage to the controller. Tapping the push
 * button scans the external storage root for the first file whose name ends in ".dat". It then
 * runs an UpdateVersionTask, and only if that succeeds does it ask for confirmation before handing
 * the file stream to PushAppTask, together with version numbers taken from integer resources.
 * ControllerConnection's pauseCommunication flag is set while the view is created and cleared in
 * onDetach. The public setters write into text views that are bound only when mItem was found.
 */
package com.peldavia.pelletburner.dev;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A fragment that pushes a firmware file from external storage to the controller.
 */
public class DevExternalFirmwareFragment extends Fragment {
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The dev option this fragment is presenting.
     */
    private DevOptionsContent.DevOption mItem;

    //View
    private Button pushButton;
    /**
     * These views are bound only when mItem is non-null, and the setters at the bottom dereference
     * them without a check.
     */
    private TextView downloadPercent;
    private TextView downloadStartTime;
    private TextView downloadSize;
    private TextView downloadVersion;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevExternalFirmwareFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same precondition as the other dev screens: an arguments bundle is required, and the id
        // must be a key in ITEM_MAP for mItem.content to be read.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            //Get the content for the operation
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            //Update title
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);

            if (appBarLayout != null) {
                appBarLayout.setTitle(mItem.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the operation view
        View rootView = inflater.inflate(R.layout.devoperation_firmware, container, false);

        // Without an item no views are bound and the button gets no listener, yet the layout is
        // still returned and communication is still paused.
        if (mItem != null) {
            // Builds the label from an integer resource; a value of 7, for example, gives "v13.7".
            String version = "v13." + getResources().getInteger(R.integer.controller13);
            //Set firmware version
            ((TextView) rootView.findViewById(R.id.dev_firmware_version)).setText(version);

            //Scan views
            pushButton = (Button) rootView.findViewById(R.id.dev_firmware_push);
            pushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getlist();
                }
            });

            downloadVersion = ((TextView) rootView.findViewById(R.id.download_version));
            downloadSize = ((TextView) rootView.findViewById(R.id.download_size));
            downloadStartTime = (TextView) rootView.findViewById(R.id.download_time_start);
            downloadPercent = (TextView) rootView.findViewById(R.id.download_percent);
        }

        // Halts the regular controller traffic while this screen is up. The flag is cleared only
        // in onDetach, not when the view alone is destroyed.
        ControllerConnection.getInstance().pauseCommunication.set(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ControllerConnection.getInstance().pauseCommunication.set(false);
    }

    // Pushes the first .dat file found in the external storage root
    private void getlist(){

        // listFiles returns null when the path cannot be read or is not a directory, which is why
        // the method returns early.
        String filePath= Environment.getExternalStorageDirectory().getPath();
        Log.e("Files", "Path: " + filePath);
        File f = new File(filePath);
        File[] files = f.listFiles();
        if (files == null) {
            return;
        }
        Log.e("Files", "Size: "+ files.length);
        // File.listFiles gives no ordering guarantee, so which ".dat" file counts as first depends
        // on the file system. The break means at most one file is pushed per tap.
        for (int i = 0; i < files.length; i++)
        {
            // The suffix test is case-sensitive, so a file named "FW.DAT" is skipped.
            if (files[i].getName().endsWith(".dat")){
                Log.e("Files", "FileName:" + files[i].getName());
                Log.e("Files", "FilePath:" + files[i].getPath());
                Log.e("Files", "FileAbsosultePath:" + files[i].getAbsolutePath());
                externalpush(files[i]);
                break;
            }

        }

    }

    private void push() {

        new UpdateVersionTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success && DevExternalFirmwareFragment.this.getActivity() != null) {
                    final ControllerVersionManager controllerVersionManager = new ControllerVersionManager(DevExternalFirmwareFragment.this.getActivity());
                    final InputStream controllerVersionStream = controllerVersionManager.getFileStream(R.raw.version13);

                    new AlertDialog.Builder(DevExternalFirmwareFragment.this.getActivity()).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning"))
                            .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PushAppTask pushAppTask = new PushAppTask(DevExternalFirmwareFragment.this.getActivity(), DevExternalFirmwareFragment.this.getResources().getInteger(R.integer.controller13), DevExternalFirmwareFragment.this.getResources().getInteger(R.integer.build), new PushAppTask.PushAppTaskListener() {
                                        @Override
                                        public void onFinished() {

                                        }
                                    });
                                    pushAppTask.execute(controllerVersionStream);
                                }
                            })
                            .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                            .show();
                }

            }
        }.execute();
    }

    /**
     * Runs UpdateVersionTask first. Its success field, read in onPostExecute, decides whether the
     * push is offered at all.
     */
    private void externalpush(final File file) {

        new UpdateVersionTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The fragment may have been detached by the time the task finishes, so a null
                // activity skips the dialog.
                if (success && DevExternalFirmwareFragment.this.getActivity() != null) {
                    final ControllerVersionManager controllerVersionManager = new ControllerVersionManager(DevExternalFirmwareFragment.this.getActivity());

                    try {
                        FileInputStream fis = null;
                        // The file is opened before the dialog appears, so a missing file is
                        // caught below and no dialog is shown.
                        fis = new FileInputStream(file);

                        final InputStream controllerVersionStream = fis;

                    new AlertDialog.Builder(DevExternalFirmwareFragment.this.getActivity()).setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning"))
                            .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The pushed version comes from the controller13 and build
                                    // integer resources, not from the chosen file. The completion
                                    // listener does nothing.
                                    PushAppTask pushAppTask = new PushAppTask(DevExternalFirmwareFragment.this.getActivity(), DevExternalFirmwareFragment.this.getResources().getInteger(R.integer.controller13), DevExternalFirmwareFragment.this.getResources().getInteger(R.integer.build), new PushAppTask.PushAppTaskListener() {
                                        @Override
                                        public void onFinished() {

                                        }
                                    });
                                    pushAppTask.execute(controllerVersionStream);
                                }
                            })
                            .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), null)
                            .show();
                    } catch (FileNotFoundException e) {
                        // The failure is only printed to the log, and the user gets no message.
                        e.printStackTrace();
                    }
                }

            }
        }.execute();
    }

    /**
     * Callers must wait until onCreateView has bound the views with a non-null mItem. The same
     * holds for the two setters below.
     */
    public void setDownloadPercent(String percent) {
        downloadPercent.setText(percent);
    }

    public void setDownloadVersion(String version) {
        downloadVersion.setText(version);
    }

    public void setDownloadSize(String size) {
        downloadSize.setText(size);
    }
}

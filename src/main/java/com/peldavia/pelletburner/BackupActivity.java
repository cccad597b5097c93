/*
 * Shows the controller's cloud backups in a list and lets the user request a new backup, push one
 * back, delete it or rename it. onCreate builds a BackupController over a StokerCloudService and
 * loads the list once through ListBackupsTask. While the activity is resumed it is registered on
 * the default EventBus, and list-updated or error events replace the list or show a Snackbar on
 * the UI thread. Each user action runs as its own AsyncTask that calls the controller in the
 * background and reports the outcome in onPostExecute. The backups field and the adapter are state
 * shared by all of these: confirmation dialogs read them, and list loads and events replace them.
 */
package com.peldavia.pelletburner;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.peldavia.common.events.BackupsListUpdatedErrorEvent;
import com.peldavia.common.events.BackupsListUpdatedEvent;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Backup;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.adaptors.BackupListAdapter;
import com.peldavia.pelletburner.controllers.BackupController;
import com.peldavia.pelletburner.dialog.RenameDialogFragment;
import com.peldavia.pelletburner.helper.StokerCloudService;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BackupActivity extends AppCompatActivity {
    /**
     * Status codes compared with a push response's status in handleStatus; values 0 to 6 each map
     * to one localized message.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_BAD_USER_PASS = 1;
    public static final int STATUS_TARGET_FW_OLD = 2;
    public static final int STATUS_NO_BLOB_FOUND = 3;
    public static final int STATUS_BACKUP_PENDING = 4;
    public static final int STATUS_SOURCE_FW_OLD = 5;
    public static final int STATUS_TARGET_OFFLINE = 6;



    private TextView txtHeaderTop;
    private RelativeLayout btnBack;
    private RelativeLayout btnBackup;
    private TextView txtBack;
    private TextView txtBackup;

    private ProgressBar backupProgress;
    private ProgressBar listProgress;

    private ListView list;
    /**
     * The list the adapter shows, found by id through adapter.getIndexOfId; list loads and events
     * replace it, and a delete edits it in place.
     */
    private ArrayList<Backup> backups;
    private BackupListAdapter adapter;

    private BackupController controller;
    private ListBackupsTask listBackupsTask;
    /**
     * Counts consecutive list updates in which the list did not grow; listUpdatedEvent uses it to
     * stop waiting for a requested backup.
     */
    int backupCheckCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means events are handled only while the
        // activity is in the foreground; controller updates start and stop with the same pairing.
        EventBus.getDefault().register(this);
        controller.startUpdating();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
        controller.stopUpdating();
    }

    private void init() {
        // The controller must exist before the first ListBackupsTask runs, since every task calls
        // it.
        controller = new BackupController(new StokerCloudService(ControllerConnection.getInstance()));

        findViews();
        setLanguageText();
        setClickListeners();

        // The list must be created before listBackups, because ListBackupsTask reads
        // backups.size() in a field initializer when it is constructed.
        backups = new ArrayList<Backup>();
        // The adapter's callbacks pass backup ids, not row positions; each handler maps the id
        // back to an index in backups.
        adapter = new BackupListAdapter(this, R.layout.backup_list_item, backups, new BackupListAdapter.BackupListener() {
            @Override
            public void push(int id) {
                pushBackup(id);
            }

            @Override
            public void delete(int id) {
                deleteBackup(id);
            }

            @Override
            public void edit(int id, String currentName) {
                renameBackup(id, currentName);
            }
        });
        list.setAdapter(adapter);

        // This runs last because the task's onPostExecute calls adapter.setData and reports errors
        // on the list view.
        listBackups();
    }

    private void findViews() {
        txtHeaderTop = (TextView) findViewById(R.id.txtHeaderTop);
        btnBack = (RelativeLayout) findViewById(R.id.llBack);
        btnBackup = (RelativeLayout) findViewById(R.id.backup);
        txtBack = (TextView) findViewById(R.id.txtBack);
        txtBackup = (TextView) findViewById(R.id.txt_force_backup);

        list = (ListView) findViewById(R.id.list_backup);
        backupProgress = (ProgressBar) findViewById(R.id.backup_progress);
        listProgress = (ProgressBar) findViewById(R.id.backup_list_progress);
    }

    private void setLanguageText() {
        txtHeaderTop.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_settings_backup_label"));
        txtBack.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_back"));
        txtBackup.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_backup_label"));
    }

    private void setClickListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can execute only once, so each click builds a new one; its
                // onPreExecute disables the button until listUpdatedEvent enables it again.
                new BackupTask().execute();
            }
        });
    }

    /**
     * EventBus delivers on the posting thread by default, so the handler moves its view work to
     * the UI thread.
     */
    @Subscribe
    public void listUpdatedEvent(final BackupsListUpdatedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Backup> newBackups = event.getBundle().getParcelableArrayList("backups");

                // Only a longer list counts as the new backup having arrived. For example, going
                // from 3 to 4 entries hides the progress bar and resets the counter, while 4 to 4,
                // a shorter list or a null list increments it.
                if (newBackups != null && backups != null && newBackups.size() > backups.size()) {
                    backupProgress.setVisibility(View.GONE);
                    btnBackup.setEnabled(true);
                    btnBackup.setAlpha(1f);

                    backupCheckCount = 0;
                } else {
                    backupCheckCount++;
                }
                // Give up waiting for a new backup after too many unchanged updates
                if (backupCheckCount > 12) {
                    // Starting from 0, the 13th consecutive unchanged update makes the counter 13,
                    // which is above 12, so the button is enabled again and the count restarts.
                    // The counter also runs when no backup was requested, and then this only
                    // restates the enabled state.
                    backupProgress.setVisibility(View.GONE);
                    btnBackup.setEnabled(true);
                    btnBackup.setAlpha(1f);

                    backupCheckCount = 0;
                }


                // The field takes the event's list even when it is null; in that case the adapter
                // keeps showing its previous data.
                backups = newBackups;
                if (backups != null) {
                    adapter.setData(backups);
                }
            }
        });
    }

    @Subscribe
    public void listUpdateErrorEvent(final BackupsListUpdatedErrorEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error travels in the bundle as a Serializable under "error".
                // UnknownHostException gets a localized message, any other exception shows its raw
                // message, and a missing error shows nothing.
                Exception e = (Exception) event.getBundle().getSerializable("error");
                if (e != null) {
                    if (e instanceof UnknownHostException) {
                        Snackbar.make(list, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_list_updated_error"),
                                Snackbar.LENGTH_LONG).show();

                    } else {
                        Snackbar.make(list, "Error: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    private void listBackups() {
        // Cancelling the earlier load stops two loads from racing to set the data; a cancelled
        // AsyncTask gets onCancelled instead of onPostExecute, so it won't overwrite the list.
        if (listBackupsTask != null) {
            listBackupsTask.cancel(true);
        }

        listBackupsTask = new ListBackupsTask();
        listBackupsTask.execute();
    }

    private void pushBackup(final int id) {
        // Only the positive button starts the push; the negative button just dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new PushBackupTask().execute(id);
                        break;
                }
            }
        };

        // Requires that the adapter's index refers to positions in backups, so both must hold the
        // same list in the same order. An empty name is shown as the localized default name,
        // followed by the date on a new paragraph.
        Backup backupToPush = backups.get(adapter.getIndexOfId(id));
        String backupName;
        if (backupToPush.getName().equals("")) {
            backupName = LanguageLoaderSingleton.getStringFromLanguage("lng_default_backup_name");
        } else {
            backupName = backupToPush.getName();
        }
        String yesLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_yes");
        String noLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_no");
        String areYouSureLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_push_confirm_message");
        areYouSureLabel += "\n\n" + backupName + " (" + backupToPush.getDate() + ")";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(areYouSureLabel).setPositiveButton(yesLabel, dialogClickListener)
                .setNegativeButton(noLabel, dialogClickListener).show();
    }

    /**
     * Any status outside 0 to 6 falls through the switch and returns an empty string.
     */
    public static String handleStatus(int status) {
        String message = "";
        switch (status) {
            case STATUS_OK:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_success");
                break;
            case STATUS_BAD_USER_PASS:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_bad_user_pass");
                break;
            case STATUS_TARGET_FW_OLD:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_target_fw_old");
                break;
            case STATUS_NO_BLOB_FOUND:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_no_blob");
                break;
            case STATUS_BACKUP_PENDING:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_pending");
                break;
            case STATUS_SOURCE_FW_OLD:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_source_fw_old");
                break;
            case STATUS_TARGET_OFFLINE:
                message = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_change_target_offline");
                break;

        }

        return message;
    }

    private void deleteBackup(final int id) {
        // As with a push, only the positive answer starts the background delete.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteBackupTask().execute(id);
                        break;
                }
            }
        };

        Backup backup = backups.get(adapter.getIndexOfId(id));
        String yesLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_yes");
        String noLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_no");
        String areYouSureLabel = LanguageLoaderSingleton.getStringFromLanguage("lng_delete_confirm_message");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(areYouSureLabel).setPositiveButton(yesLabel, dialogClickListener)
                .setNegativeButton(noLabel, dialogClickListener).show();
    }

    private void renameBackup(final int id, String currentName) {
        String dialogTitle = LanguageLoaderSingleton.getStringFromLanguage("lng_backup_rename_title");

        // Any rename dialog already showing under the same tag is removed first, so only one is on
        // screen at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("rename-dialog");
        if (prev != null) {
            ft.remove(prev).commit();
        }
        ft.addToBackStack(null);

        RenameDialogFragment dialog = RenameDialogFragment.getInstance(id, currentName, dialogTitle);

        dialog.setListener(new RenameDialogFragment.RenameDialogFragmentListener() {
            @Override
            public void onRename(int id, String newValue) {
                // The rename request carries only the id and the new name; the date is left empty.
                new RenameBackupTask().execute(new Backup(id, newValue, ""));
            }
        });

        dialog.show(getSupportFragmentManager(), "rename-dialog");
    }

    class ListBackupsTask extends AsyncTask<Integer, Void, AsyncTaskResult<ArrayList<Backup>>> {
        /**
         * Read when the task object is built, on the UI thread, so backups must not be null at
         * that moment.
         */
        int listSize = backups.size();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected AsyncTaskResult<ArrayList<Backup>> doInBackground(Integer... params) {
            // Every background task checks isConnected through a fresh StokerCloudService wrapper
            // over the ControllerConnection instance and connects if needed before calling the
            // controller.
            StokerCloudService stokerCloudService = new StokerCloudService(ControllerConnection.getInstance());
            // This local shadows the activity field, so the background thread never touches the
            // shared list.
            ArrayList<Backup> backups;
            try {
                if (!stokerCloudService.isConnected()) {
                    stokerCloudService.connect();
                }
                backups = controller.list();
            } catch (Exception e) {
                e.printStackTrace();
                return new AsyncTaskResult<ArrayList<Backup>>(e);
            }

            return new AsyncTaskResult<ArrayList<Backup>>(backups);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<Backup>> result) {
            super.onPostExecute(result);

            listProgress.setVisibility(View.GONE);

            if (result.getError() != null) {
                Snackbar.make(list, "Error: " + result.getError().getMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }

            // The result replaces the shared list on the UI thread, and the adapter shows it.
            backups = result.getResult();
            adapter.setData(backups);
        }
    }

    class DeleteBackupTask extends AsyncTask<Integer, Void, AsyncTaskResult<Boolean>> {
        /**
         * Set in doInBackground and read in onPostExecute, so the entry can be removed locally
         * without fetching the list again.
         */
        private int id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Integer... params) {
            StokerCloudService stokerCloudService = new StokerCloudService(ControllerConnection.getInstance());
            id = params[0];
            try {
                if (!stokerCloudService.isConnected()) {
                    stokerCloudService.connect();
                }
                controller.delete(id);
            } catch (Exception e) {
                e.printStackTrace();
                return new AsyncTaskResult<Boolean>(e);
            }

            return new AsyncTaskResult<Boolean>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> stringAsyncTaskResult) {
            super.onPostExecute(stringAsyncTaskResult);

            if (stringAsyncTaskResult.getError() != null) {
                Snackbar.make(list, "Error: " + stringAsyncTaskResult.getError().getMessage(), Snackbar.LENGTH_SHORT).show();
                return;
            }

            // The index is negative when the list changed in the meantime, for example after an
            // event removed the entry; the adapter is refreshed anyway.
            int index = adapter.getIndexOfId(id);
            if (index >= 0) {
                backups.remove(index);
            }
            adapter.setData(backups);
        }
    }

    private class RenameBackupTask extends AsyncTask<Backup, Void, AsyncTaskResult<BackupController.BackupResponse>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<BackupController.BackupResponse> doInBackground(Backup... params) {
            StokerCloudService stokerCloudService = new StokerCloudService(ControllerConnection.getInstance());
            BackupController.BackupResponse response;
            try {
                if (!stokerCloudService.isConnected()) {
                    stokerCloudService.connect();
                }
                if (params[0] != null) {
                    response = controller.rename(params[0]);
                } else {
                    // A null backup is turned into an exception, so the user sees the same
                    // rename-failed Snackbar as for a network error.
                    throw new Exception("Backup not given");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new AsyncTaskResult<BackupController.BackupResponse>(e);
            }

            return new AsyncTaskResult<BackupController.BackupResponse>(response);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<BackupController.BackupResponse> response) {
            super.onPostExecute(response);

            if (response.getError() != null) {
                Snackbar.make(list, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_failed_rename"), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(list, LanguageLoaderSingleton.getStringFromLanguage("lng_success"), Snackbar.LENGTH_SHORT).show();
                // A successful rename reloads the whole list so the new name appears.
                listBackups();
            }
        }
    }

    private class PushBackupTask extends AsyncTask<Integer, Void, AsyncTaskResult<BackupController.BackupResponse>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Push buttons stay disabled while a push is running; onPostExecute enables them again
            // whether it succeeded or failed.
            adapter.setPushAllowed(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected AsyncTaskResult<BackupController.BackupResponse> doInBackground(Integer... params) {
            StokerCloudService stokerCloudService = new StokerCloudService(ControllerConnection.getInstance());
            BackupController.BackupResponse response;
            try {
                if (!stokerCloudService.isConnected()) {
                    stokerCloudService.connect();
                }
                response = controller.push(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return new AsyncTaskResult<BackupController.BackupResponse>(e);
            }

            return new AsyncTaskResult<BackupController.BackupResponse>(response);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<BackupController.BackupResponse> response) {
            super.onPostExecute(response);

            if (response.getError() != null) {
                Snackbar.make(list, response.getError().getMessage(), Snackbar.LENGTH_SHORT).show();
            } else {
                // The controller's status is turned into text; for example, status 4
                // (STATUS_BACKUP_PENDING) shows the localized pending message.
                String message = handleStatus(response.getResult().getStatus());

                Snackbar.make(list, message, Snackbar.LENGTH_SHORT).show();
            }

            adapter.setPushAllowed(true);
            adapter.notifyDataSetChanged();
        }
    }

    private class BackupTask extends AsyncTask<Void, Void, AsyncTaskResult<BackupController.BackupResponse>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            backupProgress.setVisibility(View.VISIBLE);
            btnBackup.setEnabled(false);
            btnBackup.setAlpha(0.3f);
        }

        @Override
        protected AsyncTaskResult<BackupController.BackupResponse> doInBackground(Void... params) {
            try {
                // Unlike the other tasks, this one skips the connection check, and only
                // IOException becomes an error result.
                BackupController.BackupResponse response = controller.backup();
                return new AsyncTaskResult<BackupController.BackupResponse>(response);
            } catch (IOException e) {
                return new AsyncTaskResult<BackupController.BackupResponse>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<BackupController.BackupResponse> backupResponseAsyncTaskResult) {
            super.onPostExecute(backupResponseAsyncTaskResult);

            // Success only means the request was accepted. In both branches the progress bar stays
            // visible, and only listUpdatedEvent hides it and enables the button again.
            if (backupResponseAsyncTaskResult.getError() == null) {
                Snackbar.make(list, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_in_progress"), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(list, LanguageLoaderSingleton.getStringFromLanguage("lng_backup_failed"), Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}

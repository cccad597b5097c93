package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.helper.StokerCloudService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.cloud.CloudStandIn;
import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.cloud;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore of the controller settings in the cloud (BackupActivity), against the cloud and controller stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private ActivityController<BackupActivity> screen;
    private final String boilerTemp = controller().get("boiler.temp");

    @After
    public void putBack() {
        if (screen != null) {
            screen.pause(); // stops the list polling
        }
        cloud().reach(null);
        controller().put("boiler.temp", boilerTemp);
    }

    @Test
    public void aBackupIsMadeRenamedRestoredAndDeleted() {
        ControllerStandIn controller = controller();
        CloudStandIn cloud = cloud();
        cloud.reach(controller);
        StokerCloudService.stokercloudToken = null; // the app starts without a cloud login
        MainActivity main = loggedInMainScreen();
        main.findViewById(R.id.img_system).performClick();
        Activity settings = next(main, SystemSettings.class).get();
        settings.findViewById(R.id.backup).performClick();
        screen = next(settings, BackupActivity.class);
        ListView list = screen.get().findViewById(R.id.list_backup);
        int kept = cloud.backups("12345").size(); // the automatic one in cloud.properties
        waitFor(() -> list.getAdapter().getCount() == kept);
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_default_backup_name"), row(list, kept - 1, R.id.txt_backup_name).getText());

        screen.get().findViewById(R.id.backup).performClick();
        waitFor(() -> cloud.backups("12345").size() == kept + 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the screen asks for the list every 5 s
        waitFor(() -> list.getAdapter().getCount() == kept + 1); // newest first

        row(list, 0, R.id.btn_backup_list_edit).performClick();
        waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("rename-dialog") != null);
        View rename = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("rename-dialog")).getView();
        ((EditText) rename.findViewById(R.id.dialog_rename_input)).setText("Before winter");
        rename.findViewById(R.id.ok).performClick();
        waitFor(() -> "Before winter".contentEquals(row(list, 0, R.id.txt_backup_name).getText()));
        CloudStandIn.Backup made = cloud.backups("12345").get(kept);
        assertEquals("Before winter", made.name);
        assertEquals(boilerTemp, made.values.get("boiler.temp"));

        controller.put("boiler.temp", "59"); // changed at the burner since
        row(list, 0, R.id.btn_backup_list_push).performClick();
        confirm();
        waitFor(() -> boilerTemp.equals(controller.get("boiler.temp")));

        row(list, 0, R.id.btn_backup_list_delete).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getCount() == kept);
        assertEquals(kept, cloud.backups("12345").size());
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(type.getName())); // (past e.g. permission requests)
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    private static TextView row(ListView list, int position, int id) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static void confirm() {
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
    }
}

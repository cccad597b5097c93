package com.peldavia.pelletburner.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.SystemSettings;
import com.peldavia.pelletburner.develop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.cloud.CloudStandIn;
import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.cloud;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The developer screens (list, detail fragments, the old `develop` console) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DevScreensTest {

    @Test
    public void theRawConsolesReadSetAndAskForInfo() {
        loggedInMainScreen();
        ControllerStandIn controller = controller();
        String temp = controller.get("boiler.temp");
        SystemSettings settings = Robolectric.buildActivity(SystemSettings.class).setup().get();
        settings.findViewById(R.id.develop).performClick();
        ActivityController<DevListActivity> list = Robolectric.buildActivity(DevListActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        assertEquals(7, ((ListView) list.get().findViewById(R.id.dev_list)).getAdapter().getCount());
        try {
            View console = open(list, "Controller").get().findViewById(R.id.devoperation_detail);
            TextView log = console.findViewById(R.id.dev_controller_response);
            command(console, R.id.dev_radio_read, "boiler.temp", "");
            waitFor(() -> log.getText().toString().contains("{\"temp\":\"" + temp + "\"}"));
            command(console, R.id.dev_radio_write, "boiler.temp", "66");
            waitFor(() -> "66".equals(controller.get("boiler.temp")) && log.getText().toString().contains("true"));
            command(console, R.id.dev_radio_info, "", "");
            waitFor(() -> log.getText().toString().contains("[]"));
            command(console, R.id.dev_radio_read, "boiler.no_such_value", ""); // answered with a bad status
            waitFor(() -> log.getText().toString().contains("errorCode: 1"));

            develop old = Robolectric.buildActivity(develop.class).setup().get(); // the older console, which nothing starts
            ((RadioGroup) old.findViewById(R.id.radioGroup)).check(R.id.wright_setup);
            ((EditText) old.findViewById(R.id.udpvalue)).setText("boiler.temp");
            ((EditText) old.findViewById(R.id.value)).setText("67");
            old.findViewById(R.id.sendValue).performClick();
            waitFor(() -> "67".equals(controller.get("boiler.temp")));
            waitFor(() -> "true".equals(((TextView) old.findViewById(R.id.response)).getText().toString()));
        } finally {
            controller.put("boiler.temp", temp);
        }
    }

    @Test
    public void theChangeControllerDialogHandsTheOldControllersBackupOver() {
        loggedInMainScreen();
        CloudStandIn cloud = cloud();
        int before = cloud.pushes().size();
        try {
            DevDetailActivity detail = open(devList(), "Controller").get();
            detail.findViewById(R.id.dev_controller_button_change).performClick();
            shadowOf(getMainLooper()).idle();
            View dialog = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("change-dialog")).getView();
            ((EditText) dialog.findViewById(R.id.dialog_change_serial)).setText("23456");
            ((EditText) dialog.findViewById(R.id.dialog_change_password)).setText("Old2345678");
            dialog.findViewById(R.id.ok).performClick();
            waitFor(() -> cloud.pushes().size() > before);
            CloudStandIn.Push push = cloud.pushes().get(before);
            assertEquals("12345", push.serial);
            assertEquals("Old boiler", push.backup.name);
            assertEquals("3", push.query.get("type"));
        } finally {
            CloudStandIn.stop(); // the next start begins again from the cloud's data file
        }
    }

    @Test
    public void infoPackagesLiveMenuLogsAndExternalFirmware() throws Exception {
        loggedInMainScreen();
        cloud();
        ActivityController<DevListActivity> list = devList();

        ActivityController<DevDetailActivity> info = open(list, "Info");
        assertEquals("12345", text(info.get(), R.id.dev_info_controller_serial));
        info.get().findViewById(R.id.dev_ping_stoker).performClick();
        waitFor(() -> text(info.get(), R.id.dev_ping_time).endsWith("ms"));
        ((EditText) info.get().findViewById(R.id.input_serial)).setText("54321"); // no controller answers to that serial
        info.get().findViewById(R.id.dev_ping_stoker).performClick();
        waitFor(() -> text(info.get(), R.id.dev_ping_time).startsWith("Could not connect"));

        ActivityController<DevDetailActivity> packages = open(list, "Packages");
        ListView packageList = packages.get().findViewById(R.id.dev_package_list);
        waitFor(() -> packageList.getAdapter().getCount() == 1);
        View row = packageList.getAdapter().getView(0, null, packageList);
        assertEquals("Service tools", ((TextView) row.findViewById(R.id.dev_package_name)).getText().toString());
        ImageView icon = row.findViewById(R.id.dev_package_image);
        waitFor(() -> { // the icon, loaded through Picasso from the download site (Picasso hands results on in 200 ms batches)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return icon.getDrawable() != null;
        });

        ActivityController<DevDetailActivity> liveMenu = open(list, "Live Menu");
        RecyclerView items = liveMenu.get().findViewById(R.id.live_menu_list);
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            View first = items.getLayoutManager().findViewByPosition(0);
            return items.getAdapter().getItemCount() == 3 && first != null
                    && ((TextView) first.findViewById(R.id.live_menu_item_value)).getText().toString().equals(controller().get("boiler.temp"));
        });

        ActivityController<DevDetailActivity> logs = open(list, "Logs");
        waitFor(() -> text(logs.get(), R.id.dev_logs_text).length() > 0);

        ActivityController<DevDetailActivity> bundled = open(list, "Firmware");
        bundled.get().findViewById(R.id.dev_firmware_push).performClick(); // checks the controller's version first
        bundled.pause().stop().destroy(); // the user leaves before the check ends
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        File image = new File(Environment.getExternalStorageDirectory(), "v13_test.dat");
        Files.write(image.toPath(), new byte[1024]);
        ActivityController<DevDetailActivity> firmware = open(list, "External Firmware");
        assertEquals("v13.1008", text(firmware.get(), R.id.dev_firmware_version));
        firmware.get().findViewById(R.id.dev_firmware_push).performClick(); // finds the .dat file and asks before pushing it
        String warning = LanguageLoaderSingleton.getStringFromLanguage("lng_push_version_warning");
        waitFor(() -> warning.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        firmware.pause().stop().destroy(); // leaving the firmware screen lets the app poll the controller again
        assertTrue(image.delete());
    }

    private static ActivityController<DevListActivity> devList() {
        return Robolectric.buildActivity(DevListActivity.class, new Intent().putExtra("menu_type", 1)).setup();
    }

    /** Taps the named option of the developer list and opens the detail screen it starts. */
    private static ActivityController<DevDetailActivity> open(ActivityController<DevListActivity> list, String name) {
        ListView options = list.get().findViewById(R.id.dev_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().equals(name)) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                return Robolectric.buildActivity(DevDetailActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void command(View console, int type, String command, String payload) {
        ((RadioGroup) console.findViewById(R.id.radioGroup)).check(type);
        ((EditText) console.findViewById(R.id.dev_controller_command)).setText(command);
        ((EditText) console.findViewById(R.id.dev_controller_command_payload)).setText(payload);
        console.findViewById(R.id.dev_controller_command_submit).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

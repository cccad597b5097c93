package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import stubs.cloud.CloudStandIn;
import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.cloud;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App updates (from the download server, or from the controller on the wall tablet) and controller firmware updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String HIDE_DATE = "yyyy:MM:dd HH:mm:ss";

    @After
    public void putBack() {
        ControllerStandIn controller = controller();
        controller.put("id.build", "12");
        controller.put("F11.apk_version", "0");
        controller.put("F11.apk_filesize", "0");
        ControllerDataModel.getInstance().getFrontData().put("apk_version", "0"); // as the app's next F11 read would take it
        cloud().setOnlineVersion("1.757");
    }

    @Test
    public void aNewerAppOnlineIsOfferedAndDownloadedUntilTheUserHidesIt() {
        CloudStandIn cloud = cloud();
        MainActivity main = loggedInMainScreen();
        // unknown sources allowed, a language chosen at the first start, the prompt hidden until yesterday
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        SecurePreferences.savePreferences(main, "lng_chosen", 1);
        SecurePreferences.savePreferences(main, "hideAutoUpdate", 1);
        SecurePreferences.savePreferences(main, "hideAutoUpdateTimeout", DateTime.now().minusDays(1).toString(HIDE_DATE));
        cloud.setOnlineVersion("1.758");

        Intent offer = next(main, UpdateDialogActivity.class); // the background check runs every 10 s
        assertEquals(1.758, offer.getDoubleExtra("new", 0), 0);
        Activity update = Robolectric.buildActivity(UpdateDialogActivity.class, offer).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(prompt).getView()).performClick(); // don't show again
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // download
        shadowOf(getMainLooper()).idle();
        Cursor download = ((DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals(CloudStandIn.BASE + "/v13download.php?serial=12345", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(DateTime.now().plusDays(30).toString("yyyy:MM:dd"),
                SecurePreferences.getStringPreference(main, "hideAutoUpdateTimeout").substring(0, 10));

        long checks = versionChecks(cloud);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get(); // checks at once
        waitFor(() -> versionChecks(cloud) > checks);
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled); // time enough for an offer to open
        assertFalse(started(main, UpdateDialogActivity.class) || started(again, UpdateDialogActivity.class));
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void theWallTabletFetchesTheAppFromTheControllerInPieces() throws Exception {
        ControllerStandIn controller = controller();
        byte[] app = Base64.getDecoder().decode(controller.get("F01.app.1758"));
        controller.put("F11.apk_version", "1758");
        controller.put("F11.apk_filesize", String.valueOf(app.length));
        controller.put("F01.app_bad_checksums", "1"); // one piece arrives damaged
        ShadowBuild.setModel("rk312x"); // the vendor's wall tablet takes app updates from the controller
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard")); // a tablet path, with no "-" in it
        new File(Environment.getExternalStorageDirectory(), "NBE").mkdirs(); // the app's folder on the tablet
        loggedInMainScreen();
        Constants.setLastTouched(0); // nobody has touched the screen for a while

        String title = LanguageLoaderSingleton.getStringFromLanguage("lng_new_version_available_title");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("A new version of the app (1.758) is ready, you have 1.757. Install it now?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", controller.get("F01.app_bad_checksums"));
        File fetched = new File(Environment.getExternalStorageDirectory(), "NBE/NBE-V13-1758.apk");
        assertArrayEquals(app, Files.readAllBytes(fetched.toPath()));
    }

    @Test
    public void theLoginOffersTheBundledFirmwareAndPushesItInPieces() throws Exception {
        ControllerStandIn controller = controller();
        controller.put("id.build", "11"); // older than the app's firmware (controller13 1008, build 12)
        controller.put("id.push_size", "");
        MainActivity main = loggedInMainScreen();
        String offer = LanguageLoaderSingleton.getStringFromLanguage("lng_should_install_controller_version");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(offer));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !controller.get("id.push_size").isEmpty());
        byte[] firmware = IOUtils.toByteArray(main.getResources().openRawResource(R.raw.version13));
        assertArrayEquals(firmware, Base64.getDecoder().decode(controller.get("id.push")));
        assertEquals(String.valueOf(firmware.length), controller.get("id.push_size"));

        controller.put("id.build", "12"); // the controller installs it; the app waits 40 s for that:
        waitFor(UpdateTest::endTheInstallWait);
        String installing = LanguageLoaderSingleton.getStringFromLanguage("lng_installing_version", true);
        waitFor(() -> !ControllerConnection.getInstance().firmwareUpdating.get() && ShadowDialog.getLatestDialog().isShowing()
                && installing.contentEquals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        waitFor(() -> !ControllerConnection.getInstance().getReadOnly()); // logged in again
    }

    @Test
    public void aFirmwarePushTheControllerRefusesIsReportedAsFailed() {
        ControllerStandIn controller = controller();
        controller.put("id.build", "11");
        loggedInMainScreen();
        String offer = LanguageLoaderSingleton.getStringFromLanguage("lng_should_install_controller_version");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(offer));
        String password = controller.get("id.password");
        controller.put("id.password", "0000000000"); // the controller refuses every piece
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String failed = LanguageLoaderSingleton.getStringFromLanguage("lng_error_happened_installing", true);
            waitFor(() -> failed.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            controller.put("id.password", password);
        }
    }

    @Test
    public void theDownloadScreenListsTheControllersFirmwareVersions() {
        MainActivity main = loggedInMainScreen();
        main.findViewById(R.id.img_download).performClick();
        Activity screen = Robolectric.buildActivity(DownloadActivity.class, next(main, DownloadActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.version_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount()); // F10=240115,12,2;231102,11,1;230601,10,3;240301,13,0
        TextView version = list.getAdapter().getView(0, null, list).findViewById(R.id.version);
        TextView type = list.getAdapter().getView(0, null, list).findViewById(R.id.type);
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.date);
        assertEquals("12", version.getText().toString());
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_version_type_2"), type.getText().toString());
        assertEquals("15/01/2024", date.getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // picking one asks before installing it
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" 12?"));
    }

    private static boolean started(Activity from, Class<? extends Activity> screen) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The next start of that screen (skipping e.g. the permission requests). */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    private static long versionChecks(CloudStandIn cloud) {
        return cloud.requests().stream().filter(r -> r.startsWith("GET /v13version.php")).count();
    }

    /** Ends PushAppTask's 40 s sleep (the controller's install time) once it has started. */
    private static boolean endTheInstallWait() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean sleeping = false, pushing = false;
            for (StackTraceElement frame : thread.getStackTrace()) {
                sleeping |= frame.getClassName().equals("android.os.SystemClock") && frame.getMethodName().contains("sleep");
                pushing |= frame.getClassName().endsWith("PushAppTask") && frame.getMethodName().contains("doInBackground");
            }
            if (sleeping && pushing) {
                thread.interrupt();
                return true;
            }
        }
        return false;
    }
}

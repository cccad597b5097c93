package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.StandIns;
import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.helper.StokerCloudService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import stubs.cloud.CloudStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.cloud;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud services: notifications (the mail icon), the log upload, and how a failed login and a server error show. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Before
    public void freshStart() {
        cloud();
        StokerCloudService.stokercloudToken = null; // the app starts without a cloud login
    }

    @After
    public void putBack() {
        cloud().fail("/v2/dataout2/updatevalue.php", 0);
        Constants.uploadLogs = false;
        if (Logs.reporter != null) {
            Logs.reporter.interrupt();
            Logs.reporter = null;
        }
    }

    @Test
    public void theMailScreenListsTheNotificationsTheCloudHolds() {
        LinearLayout list = notifications(loggedInMainScreen());
        assertTrue(((CheckBox) list.getChildAt(0)).isChecked()); // alarm_mail=1
        assertFalse(((CheckBox) list.getChildAt(1)).isChecked()); // info_mail=0
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("mail_address") + ": owner@home.example",
                ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void aSettingTheServerFailsToSaveSwitchesBack() {
        CloudStandIn cloud = cloud();
        LinearLayout list = notifications(loggedInMainScreen());
        cloud.fail("/v2/dataout2/updatevalue.php", 500);
        CheckBox alarmMail = (CheckBox) list.getChildAt(0);
        alarmMail.performClick();
        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_error_saving_setting");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(alarmMail.isChecked());
        assertEquals("1", cloud.notifications("12345").get("alarm_mail"));
    }

    @Test
    public void aRejectedCloudLoginShowsAnError() {
        Intent intent = StandIns.connect("Wrong12345"); // the app keeps the password the user typed (read-only)
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.img_mail).performClick();
        Activity screen = next(main, NotificationsActivity.class);
        TextView status = screen.findViewById(R.id.notifications_status);
        String error = LanguageLoaderSingleton.getStringFromLanguage("lng_error");
        waitFor(() -> error.contentEquals(status.getText()));
        assertTrue(cloud().requests().stream().anyMatch(r -> r.contains("login.php?user=12345&ctrlpassword=Wrong12345")));
    }

    @Test
    public void theCommunicationLogReachesTheServerWhenTheUserTurnsItOn() {
        MainActivity main = loggedInMainScreen();
        main.findViewById(R.id.img_system).performClick();
        Activity settings = next(main, SystemSettings.class);
        settings.findViewById(R.id.onlog).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView onOff = choice.findViewById(R.id.dialoglist);
        onOff.performItemClick(null, 1, 1); // "On"
        choice.findViewById(android.R.id.button1).performClick();
        waitFor(() -> Constants.uploadLogs);
        StandIns.connect(controller().get("id.password")); // the user connects again (login icon)
        waitFor(() -> cloud().logs().stream().map(CloudTest::decode).anyMatch(log -> log.contains("Socket recieved following packet - ")
                && log.contains("controllerid1=12345")));
    }

    private static String decode(String posted) {
        try {
            return URLDecoder.decode(posted, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static LinearLayout notifications(MainActivity main) {
        main.findViewById(R.id.img_mail).performClick();
        Activity screen = next(main, NotificationsActivity.class);
        LinearLayout list = screen.findViewById(R.id.notifications_list);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static Activity next(Activity from, Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(type.getName())); // (past e.g. permission requests)
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }
}

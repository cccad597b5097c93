package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.datamodel.LocalDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service screens: manual output test, remote sensors and the factory auto-test, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    @Test
    public void theManualTestSwitchesOutputsWhileTheControllerIsInManualMode() {
        MainActivity main = loggedInMainScreen();
        ControllerStandIn controller = controller();
        controller.put("manual.keep_alive", null);
        ActivityController<ManuelActivity> manual = openManual(main);
        LinearLayout rows = manual.get().findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() == 13 && "1".equals(controller.get("manual.keep_alive")));
        assertEquals("1", controller.get("manual.manual_mode"));

        rows.getChildAt(0).performClick(); // output 1: bit 0 of the standard outputs
        waitFor(() -> "1".equals(controller.get("manual.output_std")));
        rows.getChildAt(10).performClick(); // output 11: bit 0 of the expansion outputs
        waitFor(() -> "1".equals(controller.get("manual.output_ext")));
        assertEquals("1", controller.get("manual.output_std"));
        manual.pause().stop();
        waitFor(() -> "0".equals(controller.get("manual.manual_mode")));
        // the controller leaves manual mode by itself: the screen closes at its next check
        ActivityController<ManuelActivity> again = openManual(main);
        waitFor(() -> "1".equals(controller.get("manual.manual_mode")));
        controller.put("manual.manual_mode", "0");
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return again.get().isFinishing();
        });
        controller.put("manual.output_std", "0");
        controller.put("manual.output_ext", "0");
    }

    @Test
    public void remoteSensorsAreListedFromTheController() {
        loggedInMainScreen();
        SystemSettings settings = Robolectric.buildActivity(SystemSettings.class).setup().get();
        settings.findViewById(R.id.system_button_remote_sensor_connect).performClick();
        RemoteSensorActivity screen = Robolectric.buildActivity(RemoteSensorActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.remote_sensor_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("00:1A:22:00:00:02", text(row, R.id.remote_sensor_list_item_mac));
        assertEquals("19.0 " + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE"), text(row, R.id.remote_sensor_list_item_temp));

        list.performItemClick(row, 1, 1); // the rename dialog shows the sensor's transmissions
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("20500", ((TextView) dialog.findViewById(R.id.dialog_remote_sensor_transmissions)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void autoTestResultsOpenTheirScreenAndAreCleared() {
        ControllerStandIn controller = controller();
        controller.put("F11.output_test_flag", "1"); // the controller has auto-test results when the tablet connects
        try {
            MainActivity main = loggedInMainScreen();
            Intent[] autoTest = new Intent[1];
            waitFor(() -> {
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(AutoTestActivity.class.getName())) {
                    autoTest[0] = next;
                }
                return autoTest[0] != null;
            });
            AutoTestActivity screen = Robolectric.buildActivity(AutoTestActivity.class, autoTest[0]).setup().get();
            RecyclerView list = screen.findViewById(R.id.list);
            assertEquals(4, list.getAdapter().getItemCount());
            View igniter = list.getLayoutManager().findViewByPosition(1), pump = list.getLayoutManager().findViewByPosition(2);
            assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_output") + " 2", text(igniter, R.id.autoTestId));
            assertEquals("1450 mA", text(igniter, R.id.autoTestMillis));
            assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_pass"), text(igniter, R.id.autoTestResult));
            assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_fail"), text(pump, R.id.autoTestResult));

            screen.findViewById(R.id.autoTestClearButton).performClick();
            assertEquals("0", LocalDataModel.getInstance().getFrontData().get("output_test_flag"));
            assertTrue(screen.isFinishing());
        } finally {
            controller.put("F11.output_test_flag", "0");
        }
    }

    /** Taps "manual" on the main screen and confirms the warning. */
    private static ActivityController<ManuelActivity> openManual(MainActivity main) {
        main.findViewById(R.id.img_manual).performClick();
        ActivityController<ManuelActivity> manual = Robolectric.buildActivity(ManuelActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_manual_warning", true),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return manual;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

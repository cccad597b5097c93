package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldavia.StandIns;
import com.peldavia.common.Authentication;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.activities.AdvancedSetupActivity;
import com.peldavia.pelletburner.activities.BoilerSetupActivity;
import com.peldavia.pelletburner.activities.CleaningSetupActivity;
import com.peldavia.pelletburner.activities.ExternalFeedSetupActivity;
import com.peldavia.pelletburner.activities.HopperSetupActivity;
import com.peldavia.pelletburner.activities.MiniSettingsActivity;
import com.peldavia.timingview.Cell;
import com.peldavia.timingview.TimeSelectionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.enterPassword;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Week timers, the system settings and the choice of what the front page shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final ControllerStandIn controller = controller();
    private final Map<String, String> before = new HashMap<>();
    private MainActivity main;

    @Before
    public void noServiceLevel() {
        Authentication.getInstance().setPassword("");
    }

    @After
    public void restoreController() {
        before.forEach(controller::put);
    }

    @Test
    public void theBoilerWeekIsSetHourByHour() {
        connect("boiler.monday", "boiler.tuesday", "boiler.wednesday", "boiler.thursday", "boiler.friday",
                "boiler.saturday", "boiler.sunday");
        Activity boiler = open(main, R.id.img_boiler, BoilerSetupActivity.class);
        TimeManagementActivity week = open(boiler, R.id.button, TimeManagementActivity.class);
        Button six = week.getWindow().getDecorView().findViewWithTag("monday_06");
        assertEquals("off", six.getText().toString());
        six.performClick(); // off -> reduced
        assertEquals(controller.get("boiler.reduction"), six.getText().toString());
        week.findViewById(R.id.time_save).performClick();
        waitFor(() -> "000000211111111111111100".equals(controller.get("boiler.monday")));
        waitFor(() -> TimeManagementActivity.changed);
        assertEquals("000000011111111111111100", controller.get("boiler.sunday"));
    }

    @Test
    public void theCompressorCleaningTimesAreTappedOnTheGrid() {
        connect("cleaning.monday", "cleaning.tuesday", "cleaning.wednesday", "cleaning.thursday", "cleaning.friday",
                "cleaning.saturday", "cleaning.sunday");
        Activity cleaning = Robolectric.buildActivity(CleaningSetupActivity.class).setup().get();
        TimeSelectionView grid = grid(cleaning);
        tap(grid, 6, 23); // sunday 23:00 off
        waitFor(() -> "000000000000000000000001".equals(controller.get("cleaning.sunday")));
        assertEquals("000000000000000000000000", controller.get("cleaning.monday"));
    }

    @Test
    public void theVacuumTimesKeepOneHourOn() {
        connect("vacuum.monday", "vacuum.tuesday", "vacuum.wednesday", "vacuum.thursday", "vacuum.friday",
                "vacuum.saturday", "vacuum.sunday");
        controller.put("vacuum.monday", "111111111111111111111110");
        Activity hopper = open(main, R.id.img_hooper, HopperSetupActivity.class);
        Activity feed = open(hopper, R.id.ext_feed, ExternalFeedSetupActivity.class);
        TimeSelectionView grid = grid(feed);
        tap(grid, 0, 23); // the last hour on
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("LNG_SETUP_CLEANING_TIMER_ALL_OFF_WARNING"),
                ShadowToast.getTextOfLatestToast());
        tap(grid, 0, 0);
        waitFor(() -> "011111111111111111111110".equals(controller.get("vacuum.monday")));
    }

    @Test
    public void theControllerNameSetInTheSystemSettingsShowsOnTheMainScreen() {
        ActivityController<MainActivity> front = mainScreen();
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);
        front.pause();
        settings.findViewById(R.id.name_serial_button).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Boiler room");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Boiler room", text(settings, R.id.name_serial_button));
        settings.finish();
        front.resume();
        assertEquals("Boiler room / " + ControllerConnection.getInstance().getController().getSerial(),
                text(main, R.id.controller_name));
    }

    @Test
    public void theSensorsAndTheExpansionModuleAreSetOnTheControllerAtServiceLevel() {
        connect("misc.smoke_sensor", "misc.shaft_sensor", "misc.expansion_module");
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);
        waitFor(() -> settings.findViewById(R.id.extModuleCheckbox).isEnabled()); // misc.* read
        assertEquals(lng("lng_smoke_sensor_0"), text(settings, R.id.smokeSensorButton));

        settings.findViewById(R.id.smokeSensorButton).performClick();
        assertEquals(lng("lng_smith_warning"), message());
        enterPassword("911");
        pick(1);
        waitFor(() -> "1".equals(controller.get("misc.smoke_sensor")));
        waitFor(() -> lng("lng_smoke_sensor_1").equals(text(settings, R.id.smokeSensorButton)));

        settings.findViewById(R.id.shaftSensorButton).performClick();
        pick(1);
        waitFor(() -> "1".equals(controller.get("misc.shaft_sensor")));

        settings.findViewById(R.id.extModuleCheckbox).performClick();
        assertEquals(lng("lng_setExpansionModule_warning"), message());
        click(DialogInterface.BUTTON_POSITIVE);
        pick(1);
        waitFor(() -> lng("lng_On").equals(text(settings, R.id.extModuleCheckbox)));
        assertEquals("1", controller.get("misc.expansion_module"));
    }

    @Test
    public void theAppSettingsAreKept() {
        connect();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the first start asks for the layout: tablet for now
            if (dialog instanceof AlertDialog && lng("lng_switch_to_mobile").equals(message((AlertDialog) dialog))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(getMainLooper()).idle();
            }
        }
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);

        settings.findViewById(R.id.txtSpinnerAutoStartApp).performClick();
        pick(0);
        assertEquals(lng("lng_Off"), text(settings, R.id.txtSpinnerAutoStartApp));
        assertEquals(1, SecurePreferences.getIntPreference(settings, "AutoStartApp"));

        settings.findViewById(R.id.boilerType).performClick();
        pick(1);
        assertEquals(lng("lng_rtb"), text(settings, R.id.boilerType));

        settings.findViewById(R.id.parentLockPassword).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("123");
        click(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.parentLockActive).performClick();
        pick(2);
        assertTrue(ParentLock.getEnabled(settings));
        assertEquals(5, ParentLock.getTimeoutLength(settings));

        settings.findViewById(R.id.switchLayout).performClick();
        assertEquals(MainActivity.class.getName(), started(settings));
        assertFalse(settings.showTabletLayout()); // the phone layout from now on
    }

    @Test
    public void theSystemSettingsOpenTheOtherScreens() {
        connect();
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);
        settings.findViewById(R.id.NBEAuthMode).performClick();
        pick(1); // factory level: asks for its password, then shows the advanced settings
        enterPassword("nbe911");
        pick(1);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.Advanced).getVisibility());
        settings.findViewById(R.id.NBEAuthMode).performClick();
        shadowOf(getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE); // OK on the list as it opened keeps the level
        assertEquals(View.VISIBLE, settings.findViewById(R.id.Advanced).getVisibility());
        int[] views = {R.id.img_screen, R.id.img_manual, R.id.Advanced, R.id.newip, R.id.txtButtonChangelanguage,
                R.id.system_button_remote_sensor_connect, R.id.backup};
        Class<?>[] screens = {ScreenSettings.class, ManuelActivity.class, AdvancedSetupActivity.class,
                DiscoveryActivity.class, LanguageGuideActivity.class, RemoteSensorActivity.class, BackupActivity.class};
        for (int i = 0; i < views.length; i++) {
            settings.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), started(settings));
        }

        Activity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get(); // not connected yet
        MiniSettingsActivity mini = open(discovery, R.id.discovery_settings_button, MiniSettingsActivity.class);
        mini.findViewById(R.id.newip).performClick();
        assertTrue(nextScreen(mini).getBooleanExtra("is-from-mini-settings", false));
        mini.findViewById(R.id.txtButtonChangelanguage).performClick();
        assertEquals(LanguageGuideActivity.class.getName(), started(mini));
    }

    @Test
    public void theFrontPageShowsWhatTheScreenSettingsChoose() {
        ActivityController<MainActivity> front = mainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBoiler2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llDHW4).getVisibility());
        ScreenSettings screen = open(main, R.id.img_screen, ScreenSettings.class);
        front.pause();
        LinearLayout fields = screen.findViewById(R.id.screen_settings_container);
        choose(fields, 2, "-"); // boiler field 2 hidden
        choose(fields, 11 + 11 + 4, Parameter.DHW.get("sun_temp").getTitleAndUnit()); // hot water field 4
        assertEquals("", SecurePreferences.getStringPreference(screen, "kedel2"));
        screen.finish();
        front.resume();
        assertEquals(View.GONE, main.findViewById(R.id.llBoiler2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDHW4).getVisibility());
    }

    private void connect(String... touched) {
        for (String key : touched) {
            before.put(key, controller.get(key));
        }
        main = loggedInMainScreen();
    }

    /** Connects and keeps the main screen's controller, to pause and resume it around the screens it opens. */
    private ActivityController<MainActivity> mainScreen() {
        ActivityController<MainActivity> front =
                Robolectric.buildActivity(MainActivity.class, StandIns.connect(controller.get("id.password"))).setup();
        main = front.get();
        waitFor(() -> !ControllerConnection.getInstance().getReadOnly());
        return front;
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static String lng(String key) {
        return LanguageLoaderSingleton.getStringFromLanguage(key, true);
    }

    private static String message() {
        return message(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The next screen started; Android's permission requests are answered by the system, not by a screen. */
    private static Intent nextScreen(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    private static String started(Activity from) {
        return nextScreen(from).getComponent().getClassName();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks a row of the list dialog that opened and confirms. */
    private static void pick(int row) {
        shadowOf(getMainLooper()).idle();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialoglist);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Chooses an entry in the spinner of a row of the screen settings. */
    private static void choose(LinearLayout fields, int row, String entry) {
        Spinner spinner = (Spinner) ((LinearLayout) fields.getChildAt(row)).getChildAt(1);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Clicks a view of a screen and starts the screen it opens, as Android does. */
    private static <T extends Activity> T open(Activity from, int view, Class<T> screen) {
        from.findViewById(view).performClick();
        Intent next = nextScreen(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Opens the week grid of a setup screen and waits until it shows the controller's times. */
    private static TimeSelectionView grid(Activity setup) {
        TimeManagementActivityRework screen = open(setup, R.id.button, TimeManagementActivityRework.class);
        TimeSelectionView grid = screen.findViewById(R.id.cleaning_time_selection);
        waitFor(() -> screen.findViewById(R.id.cleaning_progress).getVisibility() == View.GONE);
        Cell first = cell(grid, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the screen reads the times again, now laid out
        waitFor(() -> cell(grid, 0, 0) != first && cell(grid, 0, 0).getRect().width() > 0);
        return grid;
    }

    /** Taps the cell of a day and hour where the grid draws it. */
    private static void tap(TimeSelectionView grid, int day, int hour) {
        float x = cell(grid, day, hour).getRect().centerX(), y = cell(grid, day, hour).getRect().centerY();
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Cell cell(TimeSelectionView grid, int day, int hour) {
        try {
            Field cells = TimeSelectionView.class.getDeclaredField("cells");
            cells.setAccessible(true);
            for (Cell cell : (List<Cell>) cells.get(grid)) {
                if (cell.getxIndex() == day && cell.getyIndex() == hour) {
                    return cell;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return null;
    }
}

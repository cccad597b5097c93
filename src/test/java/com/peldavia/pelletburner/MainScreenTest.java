package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.DataRunner;
import com.peldavia.networkingrework.core.IDataRunner;
import com.peldavia.networkingrework.core.State;
import com.peldavia.pelletburner.activities.BoilerSetupActivity;
import com.peldavia.pelletburner.activities.CleaningSetupActivity;
import com.peldavia.pelletburner.activities.FanSetupActivity;
import com.peldavia.pelletburner.activities.HopperSetupActivity;
import com.peldavia.pelletburner.activities.HotWaterSetupActivity;
import com.peldavia.pelletburner.activities.IgnitionSetupActivity;
import com.peldavia.pelletburner.activities.OxygenSetupActivity;
import com.peldavia.pelletburner.activities.PumpSetupActivity;
import com.peldavia.pelletburner.activities.RegulationSetupActivity;
import com.peldavia.pelletburner.activities.SunSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity;
import com.peldavia.pelletburner.activities.WeatherSetupActivity2;
import com.peldavia.pelletburner.utils.RightMenuGridItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.connect;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the main screen, run as a user would against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();
    private final Map<String, String> changed = new HashMap<>();
    private boolean clockMoved;

    @After
    public void restoreController() throws Exception {
        closeScreens();
        changed.forEach((key, value) -> controller().put(key, value));
        if (clockMoved) { // back to the real time, for the tests that follow
            LocalDateTime now = LocalDateTime.now();
            Map<String, String> clock = new HashMap<>();
            clock.put("clock_year", String.valueOf(now.getYear()));
            clock.put("clock_month", String.valueOf(now.getMonthValue()));
            clock.put("clock_date", String.valueOf(now.getDayOfMonth()));
            clock.put("clock_hour", String.valueOf(now.getHour()));
            clock.put("clock_minute", String.valueOf(now.getMinute()));
            clock.put("clock_second", String.valueOf(now.getSecond()));
            ControllerConnection.getInstance().getControllerClock().setTimeInController(clock);
        }
    }

    // --- 2. live status ---

    @Test
    public void showsTheControllersStatusAndFollowsItsChanges() {
        MainActivity main = mainScreen();
        assertEquals("63.4°C", text(main, R.id.boilertemp));
        assertEquals("(65°C)", text(main, R.id.boilertempWanted));
        assertEquals("52.1°C", text(main, R.id.dhwtemp));
        assertEquals("(55°C)", text(main, R.id.dhwtempWanted));
        assertEquals("150kg", text(main, R.id.content));
        assertEquals("Power  60%  12.3kW", text(main, R.id.stopped_reached_temp));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtSubstate).getVisibility());
        poll(() -> picture(main, R.id.hopperImage) == R.drawable.rtb_silo_5); // 60 cm below the sensor
        assertEquals(0, grid(main, R.id.gridView1).getCount());
        assertEquals(0, grid(main, R.id.gridView2).getCount());

        set("F04.boiler_temp", "70.5");
        set("F04.state", "4");
        set("F04.substate", "4");
        set("F04.substate_sec", "90");
        set("F04.distance", "130");
        set("F09", "1");
        set("pump.output", "1");
        set("sun.output_pump", "2");
        poll(() -> text(main, R.id.boilertemp).equals("70.5°C"));
        assertEquals("Start-up", text(main, R.id.stopped_reached_temp));
        int left = countdown(text(main, R.id.txtSubstate), "Igniter heating");
        assertTrue(left > 80 && left <= 90);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left - 2, countdown(text(main, R.id.txtSubstate), "Igniter heating"));
        assertEquals(R.drawable.rtb_silo_1, picture(main, R.id.hopperImage));
        assertEquals("On", ((RightMenuGridItem) grid(main, R.id.gridView1).getItem(0)).getOutputText()); // boiler pump
        assertEquals("Off", ((RightMenuGridItem) grid(main, R.id.gridView2).getItem(0)).getOutputText()); // sun pump
        poll(() -> "Boiler temperature sensor error".equals(infoMessage(main)));
    }

    // --- 3. start/stop, alarm, warning, vacuum pause ---

    @Test
    public void startsAndStopsTheBoiler() {
        remember("F04.state", "F04.off_on_alarm");
        MainActivity main = mainScreen();
        main.findViewById(R.id.onoff).performClick();
        answer(dialog("Stop the boiler?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "0".equals(controller().get("F04.off_on_alarm")));
        poll(() -> text(main, R.id.stopped_reached_temp).equals("Off"));

        main.findViewById(R.id.onoff).performClick();
        answer(dialog("Start the boiler?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(controller().get("F04.off_on_alarm")));
        poll(() -> text(main, R.id.stopped_reached_temp).equals("Ignition 1"));
    }

    @Test
    public void resetsAnAlarm() {
        remember("F04.state");
        MainActivity main = mainScreen();
        set("F04.off_on_alarm", "2");
        View reset = main.findViewById(R.id.alarm_reset_button);
        poll(() -> reset.getVisibility() == View.VISIBLE);
        reset.performClick();
        answer(dialog("Reset the alarm? Make sure the cause has been fixed first."), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "0".equals(controller().get("F04.off_on_alarm")));
        poll(() -> reset.getVisibility() == View.GONE && text(main, R.id.stopped_reached_temp).equals("Off"));
    }

    @Test
    public void resetsOrIgnoresAWarning() {
        MainActivity main = mainScreen();
        set("F09", "40");
        View reset = main.findViewById(R.id.warning_reset_button), ignore = main.findViewById(R.id.warning_ignore_button);
        poll(() -> ignore.getVisibility() == View.VISIBLE);
        ignore.performClick();
        answer(dialog("Hide this warning until it is raised again?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, ignore.getVisibility());
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick();
        answer(dialog("Reset the warning?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", controller().get("F09"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12)); // polls: the warning does not come back
        assertEquals(View.GONE, reset.getVisibility());
    }

    @Test
    public void pausesVacuumFilling() {
        remember("cleaning.vacuum_timer");
        MainActivity main = mainScreen();
        set("F11.drift.vacuum_aktiv", "1");
        View pause = main.findViewById(R.id.vacuum_pause_button);
        TextView paused = main.findViewById(R.id.vacuum_paused_readout);
        poll(() -> pause.getVisibility() == View.VISIBLE);
        pause.performClick();
        waitFor(() -> paused.getVisibility() == View.VISIBLE);
        assertEquals("3600", controller().get("cleaning.vacuum_timer"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Vacuum paused 59:59", paused.getText().toString());

        paused.performClick(); // ends the pause
        waitFor(() -> paused.getVisibility() == View.GONE);
        assertEquals("0", controller().get("cleaning.vacuum_timer"));
    }

    @Test
    public void aReadOnlyConnectionCannotStartOrStop() {
        MainActivity main = build(MainActivity.class, connect("Wrong12345"));
        waitFor(() -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.onoff).performClick();
        assertEquals("You are connected with read-only access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onOffReportsWhatTheControllerRefuses() {
        remember("F04.state", "F04.off_on_alarm", "id.password");
        MainActivity main = mainScreen();
        View onoff = main.findViewById(R.id.onoff);

        set("F04.off_on_alarm", "3"); // an alarm the app cannot reset
        poll(() -> background(main, R.id.buttons) == R.drawable.border_alarm); // flashes
        assertEquals(View.GONE, main.findViewById(R.id.alarm_reset_button).getVisibility());
        onoff.performClick();
        answer(dialog("The controller reported an error that cannot be reset from the app. Please contact your installer."),
                DialogInterface.BUTTON_POSITIVE);

        controller().put("F04.off_on_alarm", null); // the controller does not answer the status
        onoff.performClick();
        waitFor(() -> "Not connected to a controller".equals(ShadowToast.getTextOfLatestToast()));

        controller().put("F04.off_on_alarm", "1");
        controller().put("id.password", "Other12345"); // the controller refuses the app's sets
        onoff.performClick();
        answer(dialog("Stop the boiler?"), DialogInterface.BUTTON_POSITIVE);
        dialog("Not connected to a controller");
        assertEquals("1", controller().get("F04.off_on_alarm"));
    }

    @Test
    public void aResetOrPauseThatDoesNotReachTheControllerIsReported() {
        remember("id.xtea_key", "cleaning.vacuum_timer");
        MainActivity main = mainScreen();
        set("F09", "41");
        set("F11.drift.vacuum_aktiv", "1");
        View reset = main.findViewById(R.id.warning_reset_button), pause = main.findViewById(R.id.vacuum_pause_button);
        poll(() -> reset.getVisibility() == View.VISIBLE && pause.getVisibility() == View.VISIBLE);
        controller().put("id.xtea_key", "LostTheAppsKey00"); // e.g. restarted: the app's sets get no answer

        reset.performClick();
        answer(dialog("Reset the warning?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "The backup failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("41", controller().get("F09"));
        assertEquals(View.VISIBLE, reset.getVisibility());

        pause.performClick();
        waitFor(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.vacuum_paused_readout).getVisibility());
        assertEquals("0", controller().get("cleaning.vacuum_timer"));
    }

    // --- 4. what a front-page field shows ---

    @Test
    public void choosesWhatAFieldShows() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.llHopper3).performClick(); // hopper field 3: consumption
        DialogFragment chooser = chooser(main);
        assertEquals("Currently selected: " + text(main, R.id.mid_label3),
                ((TextView) chooser.getDialog().findViewById(R.id.txtCurrent)).getText().toString());
        choose(chooser, "Max. power (kW)");
        assertEquals("kw_max", SecurePreferences.getStringPreference(main, "silo3"));
        assertEquals("Max. power", text(main, R.id.m_label3));
        assertEquals("15kW", text(main, R.id.mid_label3));

        assertEquals(View.GONE, main.findViewById(R.id.llWeather1).getVisibility()); // empty: its "+" shows
        main.findViewById(R.id.addweather).performClick();
        chooser = chooser(main);
        assertEquals("vejr 1", shadowOf((AlertDialog) chooser.getDialog()).getTitle().toString());
        choose(chooser, "Humidity (%)");
        assertEquals(View.VISIBLE, main.findViewById(R.id.llWeather1).getVisibility());
        assertEquals("70%", text(main, R.id.w_label1));

        set("F11.city", ""); // the controller has no internet: no internet weather
        poll(() -> main.findViewById(R.id.llWeather1).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.llWeather2).getVisibility()); // wind speed
    }

    // --- 5. the controller clock ---

    @Test
    public void setsTheControllerClock() {
        remember("id.xtea_key");
        MainActivity main = mainScreen();
        main.findViewById(R.id.clock).performClick();
        AlertDialog popup = dialog(d -> d.findViewById(R.id.timepicker) != null);
        ((DatePicker) popup.findViewById(R.id.datepicker)).updateDate(2030, 5, 15);
        ((TimePicker) popup.findViewById(R.id.timepicker)).setCurrentHour(8);
        ((TimePicker) popup.findViewById(R.id.timepicker)).setCurrentMinute(45);
        clockMoved = true;
        answer(popup, DialogInterface.BUTTON_POSITIVE);
        poll(() -> text(main, R.id.clock).equals("08:45"));
        assertEquals("30,06,15,08,45,00", String.join(",", controller().get("misc.clock_year"), controller().get("misc.clock_month"),
                controller().get("misc.clock_date"), controller().get("misc.clock_hour"), controller().get("misc.clock_minute"),
                controller().get("misc.clock_second")));

        main.findViewById(R.id.clock).performClick();
        popup = dialog(d -> d.findViewById(R.id.timepicker) != null);
        ((TimePicker) popup.findViewById(R.id.timepicker)).setCurrentHour(3);
        controller().put("id.xtea_key", "LostTheAppsKey00"); // e.g. restarted: the app's sets get no answer
        answer(popup, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "The clock could not be set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("08", controller().get("misc.clock_hour"));
    }

    // --- 7. navigation ---

    @Test
    public void eachIconOpensItsScreen() {
        MainActivity main = mainScreen();
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.img_mail, NotificationsActivity.class);
        screens.put(R.id.img_boiler, BoilerSetupActivity.class);
        screens.put(R.id.boilerimage, BoilerSetupActivity.class);
        screens.put(R.id.img_hooper, HopperSetupActivity.class);
        screens.put(R.id.hopperImage, HopperSetupActivity.class);
        screens.put(R.id.img_dhw, HotWaterSetupActivity.class);
        screens.put(R.id.DHWImage, HotWaterSetupActivity.class);
        screens.put(R.id.img_weather, WeatherSetupActivity.class);
        screens.put(R.id.img_weather2, WeatherSetupActivity2.class);
        screens.put(R.id.img_suncontrol, SunSetupActivity.class);
        screens.put(R.id.img_compustion, ConsumptionActivity.class);
        screens.put(R.id.img_charts, GraphActivity.class);
        screens.put(R.id.img_download, DownloadActivity.class);
        screens.put(R.id.img_log, EventsViewPage.class);
        screens.put(R.id.img_system, SystemSettings.class);
        screens.put(R.id.img_screen, ScreenSettings.class);
        screens.put(R.id.img_manual, ManuelActivity.class);
        screens.put(R.id.img_login, DiscoveryActivity.class);
        screens.put(R.id.network_state, NetworkDiagramActivity.class);
        startedScreens(main);
        screens.forEach((id, screen) -> {
            main.findViewById(id).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(main.getResources().getResourceEntryName(id), screen.getName(), next.getComponent().getClassName());
        });

        ControllerConnection.getInstance().setState(State.DISCONNECTED); // stops the polls
        SystemClock.sleep(300); // a poll under way ends (and says connected)
        ControllerConnection.getInstance().setState(State.DISCONNECTED);
        try {
            for (int id : new int[]{R.id.img_boiler, R.id.img_charts, R.id.img_log, R.id.img_download}) {
                main.findViewById(id).performClick();
                assertNull(shadowOf(main).getNextStartedActivity());
                assertEquals("Not connected to a controller", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            ControllerConnection.getInstance().setState(State.CONNECTED);
        }
    }

    @Test
    public void thePhoneLayoutNavigatesThroughTheDrawer() {
        SecurePreferences.savePreferences(RuntimeEnvironment.getApplication(), "layout_set", 1);
        SecurePreferences.savePreferences(RuntimeEnvironment.getApplication(), "tablet_layout", 0);
        MainActivity main = mainScreen();
        main.findViewById(R.id.burger).performClick();
        Class<?>[] screens = {NotificationsActivity.class, BoilerSetupActivity.class, HopperSetupActivity.class,
                HotWaterSetupActivity.class, WeatherSetupActivity.class, SunSetupActivity.class, OxygenSetupActivity.class,
                CleaningSetupActivity.class, RegulationSetupActivity.class, FanSetupActivity.class, IgnitionSetupActivity.class,
                PumpSetupActivity.class, ConsumptionActivity.class, GraphActivity.class, EventsViewPage.class, SystemSettings.class};
        ListView items = main.findViewById(R.id.navList);
        startedScreens(main);
        for (int i = 0; i < screens.length; i++) {
            items.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        items.performItemClick(null, screens.length, screens.length); // the last item is start/stop
        dialog("Stop the boiler?").dismiss();
    }

    // --- helpers ---

    /**
     * Opens the logged-in main screen. Robolectric empties every Looper's queue after each test, which stops the data
     * runners (app singletons) an earlier test started; they are started anew, as a new app process would.
     */
    static MainActivity mainScreen() {
        MainActivity main = build(MainActivity.class, connect(controller().get("id.password")));
        waitFor(() -> !ControllerConnection.getInstance().getReadOnly());
        restartPolling();
        return main;
    }

    /** Builds a screen as Android would; it is paused and stopped after the test (it then stops taking the app's events). */
    static <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    static void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            controller.pause().stop();
        }
        OPENED.clear();
    }

    /** Takes the screens started so far (e.g. the permission request) off the list. */
    static void startedScreens(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    static void restartPolling() {
        DataRunner.getInstanceOfController().init(IDataRunner.TYPE_CONTROLLER);
        DataRunner.getInstanceOfController().start();
        DataRunner.getInstanceOfLocal().init(IDataRunner.TYPE_LOCAL);
        DataRunner.getInstanceOfLocal().start();
    }

    private void set(String key, String value) {
        remember(key);
        controller().put(key, value);
    }

    /** Keeps the stand-in's values of these keys, to be put back after the test. */
    private void remember(String... keys) {
        for (String key : keys) {
            changed.putIfAbsent(key, controller().get(key));
        }
    }

    private static int background(MainActivity main, int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Lets the app's clock run (it polls every 5 s) until the condition holds. */
    static void poll(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the screen", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a dialog with that title or message. */
    static AlertDialog dialog(String text) {
        return dialog(d -> {
            ShadowAlertDialog shadow = shadowOf(d);
            return text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()));
        });
    }

    static AlertDialog dialog(Predicate<AlertDialog> wanted) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
                    && wanted.test((AlertDialog) latest)) {
                found[0] = (AlertDialog) latest;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The list dialog a front-page field opens. */
    static DialogFragment chooser(BaseActivity main) {
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_country_list");
    }

    static void choose(DialogFragment chooser, String item) {
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        ListView list = dialog.findViewById(R.id.dialoglist);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int picture(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static ListAdapter grid(MainActivity main, int id) {
        return ((GridView) main.findViewById(id)).getAdapter();
    }

    private static String infoMessage(MainActivity main) {
        return ((TextView) ((TextSwitcher) main.findViewById(R.id.txtInfoMessages)).getCurrentView()).getText().toString();
    }

    /** Seconds left in a "text ( mm : ss )" countdown. */
    private static int countdown(String shown, String text) {
        Matcher m = Pattern.compile(Pattern.quote(text) + " \\( (\\d\\d) : (\\d\\d) \\)").matcher(shown);
        assertTrue(shown, m.matches());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }
}

package com.peldavia.pelletburner.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.common.Authentication;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.pelletburner.MainActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.enterPassword;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setup screens: changing a value (numpad, dropdown, service levels), calibrations and the ignition counter. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    private final ControllerStandIn controller = controller();
    private final Map<String, String> before = new HashMap<>();
    private MainActivity main;

    @After
    public void restoreController() {
        before.forEach(controller::put);
    }

    @Test
    public void aValueTypedOnTheNumpadOrChosenIsSentAndShownAsReadBack() {
        connect();
        BoilerSetupActivity boiler = open(R.id.img_boiler, BoilerSetupActivity.class);
        TextView temp = field(boiler, "boiler.temp");
        assertEquals(controller.get("boiler.temp"), text(temp));

        temp.performClick();
        typeOnNumpad("72");
        waitFor(() -> "72".equals(controller.get("boiler.temp")));
        waitFor(() -> "72".equals(stored("boiler.temp")));
        assertEquals("72", text(temp));

        TextView timer = field(boiler, "boiler.timer");
        timer.performClick();
        choose(1);
        waitFor(() -> "1".equals(controller.get("boiler.timer")));
        assertEquals(lng("setup_yes"), text(timer));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everySetupScreenShowsTheControllersValues() {
        connect();
        Object[][] shown = { // screen, tag of a field, setting
                {BoilerSetupActivity.class, "boiler.diff_over", "boiler.diff_over"},
                {HotWaterSetupActivity.class, "hot_water.diff_under", "hot_water.diff_under"},
                {WeatherSetupActivity.class, "ref_7", "weather.ref_7"},
                {WeatherSetupActivity2.class, "temp_7", "weather2.temp_7"},
                {SunSetupActivity.class, "sun.tank_max", "sun.tank_max"},
                {PumpSetupActivity.class, "pump.start_temp_idle", "pump.start_temp_idle"},
                {RegulationSetupActivity.class, "regulation.boiler_gain_i", "regulation.boiler_gain_i"},
                {OxygenSetupActivity.class, "oxygen.oxygen_low", "oxygen.oxygen_low"},
                {FanSetupActivity.class, "fan.exhaust_50", "fan.exhaust_50"},
                {IgnitionSetupActivity.class, "ignition.pellets", "ignition.pellets"},
                {CleaningSetupActivity.class, "cleaning.ash_interval", "cleaning.ash_interval"},
                {HopperSetupActivity.class, "hopper.distance_max", "hopper.distance_max"},
                {ExternalFeedSetupActivity.class, "vacuum.max_distance", "vacuum.max_distance"}};
        for (Object[] screen : shown) {
            SetupBaseActivity setup = start((Class<? extends SetupBaseActivity>) screen[0]);
            assertEquals(screen[0] + "", controller.get((String) screen[2]), text(field(setup, (String) screen[1])));
        }
    }

    @Test
    public void aValueOutsideMinMaxIsRefused() {
        connect();
        BoilerSetupActivity boiler = open(R.id.img_boiler, BoilerSetupActivity.class);
        String temp = controller.get("boiler.temp");
        field(boiler, "boiler.temp").performClick();
        typeOnNumpad("99");
        assertEquals(lng("lng_not_valid_interval") + " 40.0 - 85.0", message());
        assertEquals(temp, text(field(boiler, "boiler.temp")));
        assertEquals(temp, controller.get("boiler.temp"));
    }

    @Test
    public void aServiceFieldAsksForThePasswordLevelFirst() {
        connect();
        IgnitionSetupActivity ignition = start(IgnitionSetupActivity.class);
        field(ignition, "ignition.max_time").performClick();
        assertEquals(lng("lng_smith_warning"), message());
        click(DialogInterface.BUTTON_POSITIVE); // no password typed: no level
        assertEquals(Authentication.NONE, Authentication.getInstance().getCurrentAuthLevel());
        field(ignition, "ignition.max_time").performClick();
        enterPassword("911");
        assertEquals(Authentication.SMITH, Authentication.getInstance().getCurrentAuthLevel());
        typeOnNumpad("900");
        waitFor(() -> "900".equals(controller.get("ignition.max_time")));
    }

    @Test
    public void theOxygenSensorIsCalibrated() {
        connect();
        OxygenSetupActivity oxygen = start(OxygenSetupActivity.class);
        assertEquals(controller.get("oxygen.calibration_number"), text(field(oxygen, "oxygen.calibration_number")));
        oxygen.findViewById(R.id.the_button).performClick();
        enterPassword("911"); // service level
        assertEquals(lng("lng_calibrate_warning"), message());
        click(DialogInterface.BUTTON_POSITIVE); // the calibrater starts and polls oxygen.* until it is done
        waitFor(() -> lng("lng_calibrate_success").equals(message()));
        assertEquals("0", controller.get("oxygen.start_calibrate"));
    }

    @Test
    public void theFanIsCalibratedWhenTheBoilerIsOffAndTheAirflowProfileIsShown() {
        given("fan.available", "1");
        connect();
        remember("fan.use_fan_rpm", "fan.calibrated", "F04.state");
        FanSetupActivity fan = start(FanSetupActivity.class);
        field(fan, "fan.use_fan_rpm").performClick();
        choose(1); // regulating by rpm needs a calibrated fan: the screen reloads with the calibration
        Intent[] reload = new Intent[1];
        waitFor(() -> (reload[0] = nextScreen(fan)) != null);
        assertEquals("1", controller.get("fan.use_fan_rpm"));
        FanSetupActivity calibration = Robolectric.buildActivity(FanSetupActivity.class, reload[0]).setup().get();
        waitFor(() -> calibration.setupGraphMakerAirflow != null);
        assertEquals(101, calibration.xValsAirflow.size());
        assertNotNull(calibration.setupGraphMakerAirflow.GetGraphView().getParent());

        calibration.findViewById(R.id.the_button).performClick();
        enterPassword("911"); // service level
        assertEquals(lng("lng_fancalibration_wrongstate"), ShadowToast.getTextOfLatestToast());

        controller.put("F04.state", "14"); // switched off
        loggedInMainScreen(); // the app reads the state anew
        calibration.findViewById(R.id.the_button).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> lng("lng_fancalibrate_success").equals(message()));
        assertEquals("1", controller.get("fan.calibrated"));
    }

    @Test
    public void theIgnitionCounterIsCleared() {
        given("ignition.ignition_number", "152");
        connect();
        IgnitionSetupActivity ignition = start(IgnitionSetupActivity.class);
        TextView counter = field(ignition, "ignition.ignition_number");
        assertEquals("152", text(counter));
        ignition.findViewById(R.id.the_button).performClick();
        assertEquals(lng("lng_clear_warning"), message());
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "0".equals(controller.get("ignition.ignition_number")));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the screen reads its values again
        waitFor(() -> "0".equals(text(counter)));
    }

    @Test
    public void theAugerTestRunCountsDownAndTheWeighedPelletsBecomeTheAugerCapacity() {
        connect();
        remember("hopper.auger_test", "hopper.auger_consumption", "auger.auger_capacity");
        HopperSetupActivity hopper = open(R.id.img_hooper, HopperSetupActivity.class);
        hopper.findViewById(R.id.the_button).performClick();
        assertEquals(lng("lng_countdown_warning"), message());
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "360".equals(controller.get("hopper.auger_test")));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        int left = Integer.parseInt(text(hopper.findViewById(R.id.value)));
        assertTrue(left < 360 && left > 350);
        click(DialogInterface.BUTTON_NEGATIVE); // stopped early
        waitFor(() -> "0".equals(controller.get("hopper.auger_test")));

        field(hopper, "hopper.auger_consumption").performClick();
        typeOnNumpad("4200");
        waitFor(() -> "4200".equals(controller.get("hopper.auger_consumption")));
        assertTrue(message().startsWith(lng("lng_dialog_auger_changed_prefix")));
        click(DialogInterface.BUTTON_POSITIVE); // use the weight as the auger capacity too
        waitFor(() -> "4200".equals(controller.get("auger.auger_capacity")));
        waitFor(() -> "4200".equals(stored("auger.auger_capacity")));
    }

    /** Connects as the user does, with no service level and the setup values read anew. */
    private void connect() {
        remember("boiler.temp", "boiler.timer", "ignition.max_time", "ignition.ignition_number");
        Authentication.getInstance().setPassword("");
        ControllerDataModel.getInstance().getMenuData().clear();
        main = loggedInMainScreen();
        waitFor(() -> ControllerDataModel.getInstance().getMenuData().containsKey("sun.tank_max"));
    }

    private void remember(String... keys) {
        for (String key : keys) {
            before.putIfAbsent(key, controller.get(key));
        }
    }

    private void given(String key, String value) {
        remember(key);
        controller.put(key, value);
    }

    /** Opens a setup screen from its icon on the main screen. */
    private <T extends SetupBaseActivity> T open(int icon, Class<T> screen) {
        main.findViewById(icon).performClick();
        Intent next = nextScreen(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return shown(Robolectric.buildActivity(screen, next).setup().get());
    }

    /** The next screen started; Android's permission requests are answered by the system, not by a screen. */
    private static Intent nextScreen(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Starts a setup screen as the main screen's service menu does. */
    private <T extends SetupBaseActivity> T start(Class<T> screen) {
        return shown(Robolectric.buildActivity(screen, new Intent(main, screen)).setup().get());
    }

    /** Waits until the screen has read its values from the controller (once from onCreate, once from onStart). */
    private static <T extends SetupBaseActivity> T shown(T screen) {
        waitFor(() -> screen.progressBar.getVisibility() == View.GONE
                && screen.populateMenusTask.getStatus() == AsyncTask.Status.FINISHED);
        return screen;
    }

    /** The value the app holds for a setting, as last read from the controller. */
    private static String stored(String udp) {
        return ControllerDataModel.getInstance().getMenuData().get(udp).getValue();
    }

    private static TextView field(Activity screen, String udp) {
        return screen.getWindow().getDecorView().findViewWithTag(udp);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String lng(String key) {
        return LanguageLoaderSingleton.getStringFromLanguage(key, true);
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Types the digits on the numpad that opened with the field and saves. */
    private static void typeOnNumpad(String digits) {
        AlertDialog numpad = ShadowAlertDialog.getLatestAlertDialog();
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            numpad.findViewById(keys[c - '0']).performClick();
        }
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a row in the dropdown that opened and saves. */
    private static void choose(int row) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialoglist);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        click(DialogInterface.BUTTON_POSITIVE);
    }
}

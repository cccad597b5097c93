package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;


import com.peldavia.common.Constants;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.pelletburner.activities.BoilerSetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.peldavia.StandIns.waitFor;
import static com.peldavia.pelletburner.MainScreenTest.answer;
import static com.peldavia.pelletburner.MainScreenTest.build;
import static com.peldavia.pelletburner.MainScreenTest.dialog;
import static com.peldavia.pelletburner.MainScreenTest.mainScreen;
import static com.peldavia.pelletburner.MainScreenTest.startedScreens;
import static com.peldavia.pelletburner.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the language (first run and from System settings) and the parental lock. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndLockTest {

    @After
    public void backToEnglish() { // the loaded texts outlive the test
        MainScreenTest.closeScreens();
        SecurePreferences.savePreferences(RuntimeEnvironment.getApplication(), Constants.prefLanguage, Constants.languageNameEnglise);
        LanguageLoaderSingleton.getInstance(RuntimeEnvironment.getApplication());
    }

    // --- 1. the language ---

    @Test
    public void theFirstRunAsksForTheLanguageAndTheScreensUseIt() {
        Activity splash = build(SplashScreen.class, null);
        LanguageGuideActivity guide = start(splash, LanguageGuideActivity.class);
        GridView languages = guide.findViewById(R.id.languageList);
        assertEquals("Choose", text(guide, R.id.btnSave));
        languages.performItemClick(null, 3, 3); // Deutsch does not ship
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());
        assertEquals("Choose", text(guide, R.id.btnSave));

        languages.performItemClick(null, 0, 0); // Dansk
        assertEquals("Dansk", text(guide, R.id.txtHeaderTop));
        assertEquals("Vælg", text(guide, R.id.btnSave));
        guide.findViewById(R.id.btnSave).performClick();
        answer(dialog("Appen bruger nu det valgte sprog"), DialogInterface.BUTTON_POSITIVE);
        DiscoveryActivity connect = start(guide, DiscoveryActivity.class);
        assertEquals("Forbind", text(connect, com.peldavia.networkingrework.R.id.connect_connect_button));

        start(build(SplashScreen.class, null), DiscoveryActivity.class); // not asked again
    }

    @Test
    public void theLanguageChangesFromSystemSettings() {
        MainActivity main = mainScreen();
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);
        LanguageGuideActivity guide = open(settings, R.id.txtButtonChangelanguage, LanguageGuideActivity.class);
        ((GridView) guide.findViewById(R.id.languageList)).performItemClick(null, 0, 0);
        guide.findViewById(R.id.btnCancel).performClick(); // changed the mind: English stays
        assertTrue(guide.isFinishing());
        assertEquals("Charts", LanguageLoaderSingleton.getStringFromLanguage("lng_button_charts"));

        guide = open(settings, R.id.txtButtonChangelanguage, LanguageGuideActivity.class);
        ((GridView) guide.findViewById(R.id.languageList)).performItemClick(null, 0, 0);
        guide.findViewById(R.id.btnSave).performClick();
        answer(dialog("Appen bruger nu det valgte sprog"), DialogInterface.BUTTON_POSITIVE);
        LanguageGuideActivity chosen = guide;
        waitFor(chosen::isFinishing);
        assertEquals("Effekt  60%  12.3kW", text(main, R.id.stopped_reached_temp)); // the main screen in Danish
    }

    // --- 6. the parental lock ---

    @Test
    public void theLockSetInSystemSettingsGuardsTheSetupScreens() {
        MainActivity main = mainScreen();
        SystemSettings settings = open(main, R.id.img_system, SystemSettings.class);
        settings.findViewById(R.id.parentLockPassword).performClick();
        AlertDialog code = dialog("Choose a password for the parental lock.\nIt is needed to open the settings.");
        ((EditText) shadowOf(code).getView()).setText("123");
        answer(code, DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.parentLockActive).performClick();
        MainScreenTest.choose(MainScreenTest.chooser(settings), "1 min");

        assertEquals(BoilerSetupActivity.class, openedBy(main, R.id.img_boiler)); // within the minute: straight on
        SecurePreferences.savePreferences(main, "parentlock_last_unlock", System.currentTimeMillis() - 61000); // a minute on
        for (int id : new int[]{R.id.img_boiler, R.id.img_system, R.id.img_download, R.id.onoff}) {
            main.findViewById(id).performClick();
            answer(dialog("Parental lock password"), DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        main.findViewById(R.id.img_boiler).performClick();
        enterCode(dialog("Parental lock password"), "123");
        assertEquals(BoilerSetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongParentalCodeIsRefused() {
        MainActivity main = mainScreen();
        ParentLock.savePassword(main, "123");
        ParentLock.saveTimeoutLength(main, 5);
        ParentLock.setEnabled(main, true); // never unlocked: timed out
        startedScreens(main);
        main.findViewById(R.id.onoff).performClick();
        AlertDialog lock = dialog("Parental lock password");
        enterCode(lock, "999");
        assertFalse(lock.isShowing());
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity(); // at most Robolectric's permission request, no screen
        assertTrue(next == null || next.getComponent() == null);
        assertEquals(GraphActivity.class, openedBy(main, R.id.img_charts)); // not a setup screen: not guarded
    }

    // --- helpers ---

    private static void enterCode(AlertDialog lock, String code) {
        ((EditText) lock.findViewById(R.id.lockbox1)).setText(code.substring(0, 1));
        ((EditText) lock.findViewById(R.id.lockbox2)).setText(code.substring(1, 2));
        ((EditText) lock.findViewById(R.id.lockbox3)).setText(code.substring(2, 3));
    }

    private static Class<?> openedBy(Activity activity, int id) throws AssertionError {
        startedScreens(activity);
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view and builds the screen it starts, as Android would. */
    private static <T extends Activity> T open(Activity activity, int id, Class<T> screen) {
        startedScreens(activity);
        activity.findViewById(id).performClick();
        return start(activity, screen);
    }

    /** Waits for the activity to start that screen and builds it. */
    private static <T extends Activity> T start(Activity activity, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            while (next[0] != null && !screen.getName().equals(next[0].getComponent() == null ? null : next[0].getComponent().getClassName())) {
                next[0] = shadowOf(activity).getNextStartedActivity(); // e.g. a permission request
            }
            return next[0] != null;
        });
        return build(screen, next[0]);
    }
}

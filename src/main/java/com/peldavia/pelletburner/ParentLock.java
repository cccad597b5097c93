package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.pelletburner.utils.LockBoxes;

/**
 * The parental lock: a 3-digit code guards the setup screens once the chosen number of
 * minutes has passed since the code was last entered (or the screen last touched).
 */
public class ParentLock {

    private static final String KEY_ENABLED = "parentlock_enabled";
    private static final String KEY_PASSWORD = "parentlock_password";
    private static final String KEY_TIMEOUT_LENGTH = "parentlock_timeout_length";
    private static final String KEY_LAST_UNLOCK = "parentlock_last_unlock";

    /** Choices offered in the settings, in minutes; the first entry stands for "off". */
    private static final String[] TIMEOUT_LENGTHS = {"0", "1", "5", "10", "15", "30", "60"};

    public static boolean getEnabled(Context context) {
        return SecurePreferences.getBooleanPreference(context, KEY_ENABLED);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SecurePreferences.savePreferences(context, KEY_ENABLED, enabled);
    }

    public static void savePassword(Context context, String password) {
        SecurePreferences.savePreferences(context, KEY_PASSWORD, password);
    }

    public static String[] getTimeoutLengths() {
        return TIMEOUT_LENGTHS.clone();
    }

    public static int getTimeoutLength(Context context) {
        return SecurePreferences.getIntPreference(context, KEY_TIMEOUT_LENGTH);
    }

    public static void saveTimeoutLength(Context context, int minutes) {
        SecurePreferences.savePreferences(context, KEY_TIMEOUT_LENGTH, minutes);
    }

    /**
     * Starts a new timeout period now.
     */
    public static void setTimeputToNow(Context context) {
        SecurePreferences.savePreferences(context, KEY_LAST_UNLOCK, System.currentTimeMillis());
    }

    /**
     * Extends the current period (on user activity); a lock that already timed out stays locked.
     */
    public static void resetTimeout(Context context) {
        if (!getTimeout(context)) {
            setTimeputToNow(context);
        }
    }

    /**
     * @return true when the timeout has passed and the code must be entered again
     */
    public static boolean getTimeout(Context context) {
        long lastUnlock = SecurePreferences.getLongPreference(context, KEY_LAST_UNLOCK);
        long timeoutMillis = getTimeoutLength(context) * 60L * 1000L;
        return System.currentTimeMillis() - lastUnlock >= timeoutMillis;
    }

    /**
     * Asks for the code; runs onUnlocked when the right code is entered. A wrong code is refused.
     * Without a saved code there is nothing to check, so onUnlocked runs at once.
     */
    public static void makeParentLockWarning(final Activity activity, final Runnable onUnlocked) {
        final String password = SecurePreferences.getStringPreference(activity, KEY_PASSWORD);
        if (password.equals("")) {
            Logs.getInstance().createLog("Parent lock has no code set");
            setTimeputToNow(activity);
            onUnlocked.run();
            return;
        }

        LockBoxes lockBoxes = new LockBoxes(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_enter_parent_password"))
                .setView(lockBoxes.getBoxesView())
                .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        lockBoxes.setOnNumbersEnteredListener(new LockBoxes.OnNumbersEnteredListener() {
            @Override
            public void onNumberEnteredEntered(String complete) {
                dialog.dismiss();
                if (complete.equals(password)) {
                    setTimeputToNow(activity);
                    onUnlocked.run();
                } else {
                    Logs.getInstance().createLog("Parent lock: wrong code entered");
                    Toast.makeText(activity, LanguageLoaderSingleton.getStringFromLanguage("lng_Invalid_Password"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }
}

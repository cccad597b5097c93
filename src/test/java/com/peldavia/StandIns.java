package com.peldavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.peldavia.networkingrework.R;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;
import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The stand-ins the jobs run against (started once per test JVM), and the waits a test needs while the app works. */
public final class StandIns {

    private static ControllerStandIn controller;

    private StandIns() {
    }

    public static synchronized ControllerStandIn controller() {
        if (controller == null) {
            controller = ControllerStandIn.start();
        }
        return controller;
    }

    public static CloudStandIn cloud() {
        return CloudStandIn.start();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the password into the service-level dialog that opened and confirms. */
    public static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Connects as the user does on the connect screen and returns the Intent of the screen it opens. */
    public static Intent connect(String password) {
        ControllerStandIn controller = controller();
        Activity discovery = Robolectric.buildActivity(DiscoveryActivity.class,
                new Intent().putExtra("is-internal", true)).setup().get();
        ((EditText) discovery.findViewById(R.id.connection_serial_input)).setText(controller.get("id.serial"));
        ((EditText) discovery.findViewById(R.id.connection_password_input)).setText(password);
        discovery.findViewById(R.id.connect_connect_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(discovery).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Connects with the right password and opens the main screen; returns when it is logged in (read-write). */
    public static MainActivity loggedInMainScreen() {
        Intent main = connect(controller().get("id.password"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !ControllerConnection.getInstance().getReadOnly());
        return activity;
    }
}

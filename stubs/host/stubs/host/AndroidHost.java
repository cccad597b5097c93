package stubs.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.StandIns;
import com.peldavia.networkingrework.connection.DiscoveryActivity;
import com.peldavia.pelletburner.LanguageGuideActivity;
import com.peldavia.pelletburner.MainActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host for the start command, played by Robolectric: starts the controller and server stand-ins on
 * 127.0.0.1, creates the Application and the launcher SplashScreen from the manifest, then each Activity the app
 * starts itself. On a first run it confirms the language the guide offers, and on the connect screen it types the
 * stand-in's serial and password, as the user would. It prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static final int[] SHOWN = {R.id.controller_name, R.id.stopped_reached_temp, R.id.txtSubstate,
            R.id.txtSubstateCounter, R.id.boilertemp, R.id.boilertempWanted, R.id.dhwtemp, R.id.content, R.id.clock};

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        for (int id : SHOWN) {
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + text(main, id));
        }
    }

    /** Launches the app from its launcher and returns the main screen once it shows the boiler temperature. */
    public static MainActivity launch() throws Exception {
        ControllerStandIn controller = StandIns.controller();
        StandIns.cloud();
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        while (!(activity instanceof MainActivity)) {
            Activity current = activity;
            Intent[] next = new Intent[1];
            StandIns.waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            System.out.println("Android starts " + next[0].getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            if (activity instanceof LanguageGuideActivity) {
                activity.findViewById(R.id.btnSave).performClick();
                shadowOf(getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (activity instanceof DiscoveryActivity) {
                ((EditText) activity.findViewById(com.peldavia.networkingrework.R.id.connection_serial_input)).setText(controller.get("id.serial"));
                ((EditText) activity.findViewById(com.peldavia.networkingrework.R.id.connection_password_input)).setText(controller.get("id.password"));
                activity.findViewById(com.peldavia.networkingrework.R.id.connect_connect_button).performClick();
            }
        }
        MainActivity main = (MainActivity) activity;
        StandIns.waitFor(() -> !text(main, R.id.boilertemp).isEmpty());
        return main;
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}

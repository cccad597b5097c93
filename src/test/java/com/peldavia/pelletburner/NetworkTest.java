package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.WifiPasswordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.cloud.CloudStandIn;
import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.cloud;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network diagram and the controller's Wi-Fi setup (scan, join, reset, access point) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final ControllerStandIn controller = controller();
    private final String router = controller.get("wifi.router"), networks = controller.get("wifi.networklist");

    @After
    public void restoreTheControllersWifi() {
        controller.put("wifi.router", router);
        controller.put("wifi.networklist", networks);
    }

    @Test
    public void theDiagramShowsTabletRouterCloudAndBoiler() throws Exception {
        cloud();
        MainActivity main = loggedInMainScreen();
        tabletOnWifi("HomeNet", "192.168.1.20");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the main screen sets its network icon
        assertTrue(drawnTexts(main.findViewById(R.id.network_state)).containsAll(asList("HomeNet", "-55")));
        main.findViewById(R.id.network_state).performClick();
        Activity diagram = Robolectric.buildActivity(NetworkDiagramActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> diagram.findViewById(R.id.network_diagram_progress).getVisibility() == View.GONE);
        View view = diagram.findViewById(R.id.network_diagram);
        assertTrue(drawnTexts(view).containsAll(asList("HomeNet", "192.168.1.20", "rssi: -50", "192.168.1.1",
                CloudStandIn.BASE + "/", "192.168.1.50", "00:11:22:33:44:55", "rssi: -55")));

        // wifi.router answered with a bad status: the next refresh shows the boiler as not connected
        controller.put("wifi.router", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> !drawnTexts(view).contains("192.168.1.50"));
    }

    @Test
    public void theControllerJoinsANetworkFromItsScan() throws Exception {
        ListView list = scan(settingsOnTheControllersAccessPoint());
        View office = row(list, "Office");
        assertEquals("(-70 dBm)", ((TextView) office.findViewById(R.id.wifi_signal_strength_dbm)).getText().toString());
        join(list, office, "office-pw");
        waitFor(() -> LanguageLoaderSingleton.getStringFromLanguage("lng_connecting_wifi_success").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(controller.get("wifi.router").startsWith("Office,1,0,"));
        assertEquals("office-pw", new WifiPasswordManager(RuntimeEnvironment.getApplication()).getPassword("Office"));
    }

    @Test
    public void aFailedJoinAndTheChecksBeforeItAreReported() throws Exception {
        ListView list = scan(settingsOnTheControllersAccessPoint());
        list.performItemClick(row(list, "Neighbour"), position(list, "Neighbour"), 0); // -90 dBm: too weak
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_wifi_connect_signal_strength_too_low"), ShadowToast.getTextOfLatestToast());
        join(list, row(list, "Office"), "a-password-of-thirty-chars-xyz");
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_network_setup_password_long_message"), message(ShadowAlertDialog.getLatestAlertDialog()));

        join(list, row(list, "Office"), "wrong-pw");
        String wrongPassword = LanguageLoaderSingleton.getStringFromLanguage("lng_controller_connect_ap_code_2");
        waitFor(() -> wrongPassword.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertTrue(controller.get("wifi.router").startsWith("Office,0,2,"));
    }

    @Test
    public void anOlderThreeFieldRouterAnswerStillJoins() throws Exception {
        controller.put("wifi.router", "HomeNet,secret123,1"); // ssid,password,connection: too few fields for the new layout
        ListView list = scan(settingsOnTheControllersAccessPoint());
        join(list, row(list, "Office"), "office-pw");
        waitFor(() -> LanguageLoaderSingleton.getStringFromLanguage("lng_connecting_wifi_success").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Office,office-pw,1", controller.get("wifi.router"));
    }

    @Test
    public void resetWifiMakeAccessPointAndAFailedScan() throws Exception {
        SystemSettings settings = settingsOnTheControllersAccessPoint();
        scan(settings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> LanguageLoaderSingleton.getStringFromLanguage("lng_reset_wifi_success").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(controller.get("wifi.router").startsWith("NBE-,0,0,"));
        assertEquals("", ((TextView) settings.findViewById(R.id.setControllerRouter)).getText().toString());

        CloudStandIn cloud = cloud();
        settings.findViewById(R.id.makeAccessPoint).performClick(); // programs the W-NET extender as access point
        waitFor(() -> cloud.wnetForm() != null && "RTB".equals(cloud.wnetForm().get("ssid0")));
        assertEquals("192.168.10.1", cloud.wnetForm().get("lan_ip"));

        controller.put("wifi.networklist", null); // the scan is answered with a bad status: the list stays empty
        settings.findViewById(R.id.setControllerRouter).performClick();
        ListView again = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialoglist);
        View progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressBar);
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return progress.getVisibility() == View.GONE;
        });
        assertEquals(0, again.getAdapter().getCount());
    }

    private static SystemSettings settingsOnTheControllersAccessPoint() throws Exception {
        loggedInMainScreen();
        tabletOnWifi("RTB-12345", "192.168.4.2");
        return Robolectric.buildActivity(SystemSettings.class).setup().get();
    }

    /** Opens the controller's network list and waits for the controller's scan. */
    private static ListView scan(SystemSettings settings) {
        settings.findViewById(R.id.setControllerRouter).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialoglist);
        waitFor(() -> { // the app reads the list 10 s after it asked for a scan
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter().getCount() == 3;
        });
        return list;
    }

    /** Taps the network and enters the password in the dialog that asks for it. */
    private static void join(ListView list, View row, String password) {
        String ssid = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
        list.performItemClick(row, position(list, ssid), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle(); // the dialog hands the click on through the main looper
    }

    private static int position(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString().equals(ssid)) {
                return i;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    private static View row(ListView list, String ssid) {
        return list.getAdapter().getView(position(list, ssid), null, list);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tabletOnWifi(String ssid, String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] gateway = InetAddress.getByName(ip.replaceFirst("\\d+$", "1")).getAddress();
        dhcp.gateway = (gateway[3] & 0xFF) << 24 | (gateway[2] & 0xFF) << 16 | (gateway[1] & 0xFF) << 8 | (gateway[0] & 0xFF);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The texts the view draws. */
    private static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}

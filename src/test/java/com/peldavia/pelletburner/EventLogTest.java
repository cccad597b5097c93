package com.peldavia.pelletburner;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The event log (F08) against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    private ActivityController<EventsViewPage> log;

    @After
    public void closeTheLog() { // stops its 8 s refresh
        if (log != null) {
            log.pause().stop().destroy();
        }
    }

    @Test
    public void theLogShowsTheControllersEventsAndLoadsOlderOnesWhenScrolledDown() {
        ListView list = openLog().findViewById(R.id.listView1);
        waitFor(() -> list.getCount() == 10); // the controller answers 10 events at a time, newest first
        assertRow(list, 0, "Start-up -> Power", R.drawable.one);
        assertRow(list, 1, "Boiler - Wanted boiler temperature: 60->65", R.drawable.zero); // menu text from event_mappings

        list.setSelection(list.getCount() - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(() -> list.getCount() == 14);
        assertRow(list, 13, "Boiler - Start difference: 5->6", R.drawable.zero);
    }

    @Test
    public void aNewEventComesOnTopAtTheNextRefresh() {
        ControllerStandIn controller = controller();
        ListView list = openLog().findViewById(R.id.listView1);
        waitFor(() -> list.getCount() == 10);
        String batch = controller.get("F08.batch");
        controller.put("F08.0", "0,1,0,5,4,0"); // the newest event, alone in the refresh's answer
        controller.put("F08.batch", "1");
        try {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
            waitFor(() -> list.getCount() == 11);
            assertRow(list, 0, "Power -> Start-up", R.drawable.one);
        } finally {
            controller.put("F08.0", null);
            controller.put("F08.batch", batch);
        }
    }

    @Test
    public void anEmptyAnswerLeavesAnEmptyLog() {
        ControllerStandIn controller = controller();
        String batch = controller.get("F08.batch");
        controller.put("F08.batch", "0"); // no events: an empty payload, which the app cannot parse
        try {
            ListView list = openLog().findViewById(R.id.listView1);
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
            assertEquals(0, list.getCount());
        } finally {
            controller.put("F08.batch", batch);
        }
    }

    private EventsViewPage openLog() {
        MainActivity main = loggedInMainScreen();
        main.findViewById(R.id.img_log).performClick();
        log = Robolectric.buildActivity(EventsViewPage.class, shadowOf(main).getNextStartedActivity()).setup();
        return log.get();
    }

    private static void assertRow(ListView list, int position, String text, int icon) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(text, ((TextView) row.findViewById(R.id.event)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }
}

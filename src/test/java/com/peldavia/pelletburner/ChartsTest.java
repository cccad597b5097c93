package com.peldavia.pelletburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.DataSet;
import com.peldavia.common.Constants;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.pelletburner.fragments.Chart12Months;
import com.peldavia.pelletburner.fragments.Chart12Years;
import com.peldavia.pelletburner.fragments.Chart24Days;
import com.peldavia.pelletburner.fragments.Chart24Hour;
import com.peldavia.pelletburner.fragments.ChartFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.controller.ControllerStandIn;

import static android.os.Looper.getMainLooper;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Consumption charts (F06) and history charts (F07 values, F08 event markers, line colours) against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private ActivityController<? extends Activity> opened;

    @After
    public void closeTheScreen() { // stops its refresh timers
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void theConsumptionChartsStackHeatOverHotWaterWithTheirAverages() throws Exception {
        ControllerStandIn controller = controller();
        ConsumptionActivity screen = open(ConsumptionActivity.class, R.id.img_compustion);
        float[] total = floats(controller.get("F06.total_hours")), dhw = floats(controller.get("F06.dhw_hours"));
        BarChart hours = chart(screen, Chart24Hour.class, R.id.chart1);
        int hour = Integer.parseInt((String) ((List<?>) field(hours.getData(), "mXVals")).get(23)); // the controller's hour
        assertArrayEquals(new float[]{total[hour] - dhw[hour], dhw[hour]}, (float[]) field(entries(hours).get(23), "mVals"), 0f);
        assertEquals(sum(total) / 24, limits(hours).get(0), 0f);
        assertEquals(sum(dhw) / 24, limits(hours).get(1), 0f);

        ((RadioGroup) screen.findViewById(R.id.radioGroup1)).getChildAt(1).performClick();
        BarChart days = chart(screen, Chart24Days.class, R.id.chart1);
        total = floats(controller.get("F06.total_days")); // by day of the month
        float shown = 0;
        for (Object day : (List<?>) field(days.getData(), "mXVals")) {
            shown += total[Integer.parseInt((String) day) - 1];
        }
        assertEquals(shown / 24, limits(days).get(0), 0f); // the average of the 24 days shown

        ((RadioGroup) screen.findViewById(R.id.radioGroup1)).getChildAt(3).performClick();
        BarChart years = chart(screen, Chart12Years.class, R.id.chart1);
        total = floats(controller.get("F06.total_years"));
        dhw = floats(controller.get("F06.dhw_years"));
        assertEquals(12, entries(years).size());
        assertArrayEquals(new float[]{total[11] - dhw[11], dhw[11]}, (float[]) field(entries(years).get(11), "mVals"), 0f);
        assertEquals(sum(dhw) / 12, limits(years).get(1), 0f); // the hot-water average over 12 years, no longer / 24
    }

    @Test
    public void aTooShortMonthArrayLeavesTheMonthBarsOut() throws Exception {
        ControllerStandIn controller = controller();
        String months = controller.get("F06.total_months");
        controller.put("F06.total_months", "1850,1620");
        try {
            ConsumptionActivity screen = open(ConsumptionActivity.class, R.id.img_compustion);
            ((RadioGroup) screen.findViewById(R.id.radioGroup1)).getChildAt(2).performClick();
            BarChart chart = chart(screen, Chart12Months.class, R.id.chart1);
            assertEquals(0, entries(chart).size());
            assertEquals((1850f + 1620f) / 12f, limits(chart).get(0), 0f);
        } finally {
            controller.put("F06.total_months", months);
        }
    }

    @Test
    public void theHistoryChartShowsTheChosenParametersOverTheChosenHoursWithEventsAndTheChosenColour() throws Exception {
        GraphActivity screen = open(GraphActivity.class, R.id.img_charts);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter();
        assertEquals(LanguageLoaderSingleton.getStringFromLanguage("lng_hopper_chart"), tabs.getPageTitle(2));
        assertArrayEquals(Constants.getGraphIndexsHopper2(), tabs.getItem(2).getArguments().getIntArray(ChartFragment.ARG_INDEX));
        View page = fragment(screen, f -> f instanceof ChartFragment && f.getArguments().getInt(ChartFragment.ARG_VIEW_NUM) == 1).getView();
        LineChart chart = page.findViewById(R.id.graph_fragment);
        ListView events = page.findViewById(R.id.graph_event_list);
        loaded(page); // the parameters ticked by default over 1 hour
        ((Spinner) page.findViewById(R.id.interval_spinner)).setSelection(5, false); // 48 hours
        loaded(page);
        click(page, page.findViewById(R.id.graph_show_events));
        waitFor(() -> events.getAdapter().getCount() > 0);
        click(page, parameter(page, 2).findViewById(R.id.graphCheckBox)); // smoke temperature off; boiler, hot water, outdoor, light stay on

        assertEquals(11, events.getAdapter().getCount()); // the controller's events of the last 48 hours
        assertEquals(11, chart.getXAxis().getLimitLines().size());
        assertEquals(4, ((List<?>) field(chart.getData(), "mDataSets")).size());
        DataSet<?> boiler = chart.getLineData().getDataSetByLabel("1", true);
        List<?> values = entries(boiler);
        for (Object value : values) {
            assertEquals(Float.parseFloat(controller().get("F07.1")), (float) field(value, "mVal"), 0f);
        }
        assertEquals(48 * 60 - 1, field(values.get(0), "mXIndex"));
        assertEquals(0, field(values.get(values.size() - 1), "mXIndex"));

        parameter(page, 1).findViewById(R.id.colorPicker).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, hue.getHeight() / 2f, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        int cyan = 0xFF00FFFF; // the boiler line was red; half way down the hue bar is cyan
        assertEquals(cyan, SecurePreferences.getIntPreference(screen, "graphIndexColor1"));
        assertEquals(cyan, boiler.getColor(0));
    }

    /** The parameter row of a chart index (each row is followed by a separator). */
    private static View parameter(View page, int index) {
        int row = 0;
        while (Constants.getGraphIndexesBoiler1()[row] != index) {
            row++;
        }
        return ((ViewGroup) page.findViewById(R.id.check_box_layout)).getChildAt(2 * row);
    }

    private static void click(View page, View view) {
        view.performClick();
        loaded(page);
    }

    /** Waits until the chart page has loaded (its progress text is hidden again). */
    private static void loaded(View page) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(() -> page.findViewById(R.id.percentDone).getVisibility() == View.GONE);
    }

    /** Opens the screen from the main screen's button, as the user does. */
    private <T extends Activity> T open(Class<T> screen, int button) {
        MainActivity main = loggedInMainScreen();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        opened = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(opened.get());
    }

    private static Fragment fragment(FragmentActivity screen, Predicate<Fragment> which) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (which.test(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The chart of the page once it has data. */
    private static BarChart chart(FragmentActivity screen, Class<? extends Fragment> page, int id) {
        Fragment fragment = fragment(screen, page::isInstance);
        BarChart chart = fragment.getView().findViewById(id);
        waitFor(() -> chart.getData() != null);
        return chart;
    }

    private static List<?> entries(BarChart chart) throws Exception {
        return entries((DataSet<?>) ((List<?>) field(chart.getData(), "mDataSets")).get(0));
    }

    private static List<?> entries(DataSet<?> set) throws Exception {
        return (List<?>) field(set, "mYVals");
    }

    private static List<Float> limits(BarChart chart) throws Exception {
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : chart.getAxisLeft().getLimitLines()) {
            limits.add((Float) field(line, "mLimit"));
        }
        return limits;
    }

    /** What the MPAndroidChart stand-in keeps (it has no getters for these). */
    private static Object field(Object of, String name) throws Exception {
        Class<?> type = of.getClass();
        while (List.of(type.getDeclaredFields()).stream().noneMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static float[] floats(String list) {
        String[] parts = list.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float v : values) {
            sum += v;
        }
        return sum;
    }
}

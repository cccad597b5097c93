/*
 * Shows the controller's consumption for the last 24 hours, ending at the controller clock's
 * current hour, as a stacked bar chart of heat and hot-water production. While resumed it is in
 * ConsumptionActivity's listener list, and it draws once on activity creation unless an update is
 * running. Each load builds hour labels, reads ConsumptionActivity's static hourly arrays indexed
 * by hour of day, and finishes with loadLimitLines for the dashed average lines. Touch is switched
 * off, so bars cannot be selected.
 */
package com.peldavia.pelletburner.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.ConsumptionActivity;
import com.peldavia.pelletburner.ConsumptionListener;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.chart.MyValueFormatter;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Chart24Hour extends Fragment implements ConsumptionListener {



    public static final int TEXT_SIZE_LDPI = 5;
    public static final int TEXT_SIZE_MDPI = 7;
    public static final int TEXT_SIZE_HDPI = 12;
    public static final int TEXT_SIZE_XHDPI = 12;

    private BarChart mChart;
    BarDataSet set1;
    public Boolean Islive;
    /**
     * Bar entries, cleared and refilled on every load.
     */
    ArrayList<BarEntry> yVals1 = new ArrayList<>();
    /**
     * Hour-of-day labels, oldest first; each label is also the slot read from the hourly arrays.
     */
    ArrayList<String> xVals = new ArrayList<String>();
    /**
     * Controller time captured at the start of each load.
     */
    DateTime dt;


    /**
     * Returns a new instance of this fragment.
     */
    public static Chart24Hour newInstance() {
        Chart24Hour fragment = new Chart24Hour();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public Chart24Hour() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mpcommonchart, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the add in onResume, so only resumed instances receive load calls.
        ConsumptionActivity.consumptionListener.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConsumptionActivity.consumptionListener.add(this);
        App.getApp().trackScreenView("Consumption Hours");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While ConsumptionActivity.updating is set the first draw is skipped until a later call
        // through the listener list.
        if(!ConsumptionActivity.updating){
            loadCunsumptionData();
        }
    }


    @Override
    public void loadCunsumptionData(){
        // Both lists are reused across loads and must be cleared, or a second set of 24 hours
        // would be appended.
        yVals1.clear();
        xVals.clear();
        Islive = false;
        dt = ControllerConnection.getInstance().getControllerClock().getTime();

        mChart = (BarChart) getView().findViewById(R.id.chart1);

        mChart.getLegend().setEnabled(true);

        // With touch off, no value selection, zoom or drag happens on this chart.
        mChart.setTouchEnabled(false);

        mChart.animateY(1200);


        mChart.setPinchZoom(false);

        mChart.setScaleEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setDescription("");
        mChart.setDescriptionColor(Color.WHITE);
        mChart.setDrawValuesForWholeStack(false);

        mChart.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bgchart));

        Legend l = mChart.getLegend();

        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(2f);
        mChart.getAxisLeft().setTextColor(Color.WHITE);
        mChart.getAxisRight().setTextColor(Color.WHITE);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setTextColor(Color.WHITE);




       //display the xVals as the current hour of the day
        int THour = dt.getHourOfDay();
        //display the xVals as the last 24 hour from now
        ArrayList<String> tmpVals = new ArrayList<>();
        // Counts down from the current hour, wrapping from 0 to 23; at hour 2 this yields 2, 1, 0,
        // 23, down to 3.
        for (int i = 0; i < 24; i++) {
           tmpVals.add(String.valueOf(THour));
            if (--THour < 0) { //wrap around to the previous day's last hour
                THour = 23;
            }
        }


        tmpVals.trimToSize();
        // For that example the reversal gives 3, 4, up to 23, then 0, 1, 2, putting the current
        // hour last at x-index 23.
        for (int i = tmpVals.size() - 1; i >= 0; i--)
            xVals.add(tmpVals.get(i));





        // One try wraps the whole loop, so an hour slot past the end of either array stops every
        // remaining bar, not only that hour, and the error is just logged. Each bar stacks total
        // minus hot water on top of hot water, so the segments add up to the hour's total.
        try {
            for (int i = 0; i < xVals.size(); i++) {
                yVals1.add(new BarEntry(new float[]{Float.valueOf(ConsumptionActivity.totalHourArray[Integer.valueOf(xVals.get(i))]) - Float.valueOf(ConsumptionActivity.dhwHourArray[Integer.valueOf(xVals.get(i))]), Float.valueOf(ConsumptionActivity.dhwHourArray[Integer.valueOf(xVals.get(i))])}, (Integer.valueOf(i))));
            }
        }catch(ArrayIndexOutOfBoundsException e){
            Log.e("exception", "" + e.getMessage());
        }



        set1 = new BarDataSet(yVals1, "");

        int colors[] = {getResources().getColor(R.color.green),getResources().getColor(R.color.blue)};
        set1.setColors(colors);
        set1.setValueTextColor(Color.WHITE);


        set1.setStackLabels(new String[]{LanguageLoaderSingleton.getStringFromLanguage("lng_heat_production"), LanguageLoaderSingleton.getStringFromLanguage("lng_hot_water_production")});

        ArrayList<BarDataSet> dataSets = new ArrayList<>();

        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);

        data.setValueFormatter(new MyValueFormatter());

        mChart.setData(data);


        loadLimitLines();
        mChart.getXAxis();
        mChart.invalidate();


    }

    /**
     * Unlike the daily chart, each average sums every entry of its hourly array, not just the
     * labeled hours, then divides by 24; hourly totals summing to 36 give 1.5. A line is added
     * only when its average exceeds 0.1.
     */
    public void loadLimitLines(){
        float average = 0;
        String[] splittedValues = ConsumptionActivity.totalHourArray;

        for (String value : splittedValues){
            average += Float.valueOf(value);
        }
        average = average / 24;

        Logs.getInstance().createLog("Average Heat Production 24Hour  : ",String.valueOf(average));



        LimitLine llHeatAxis = new LimitLine(average, "");
        llHeatAxis.setLineWidth(2f);
        llHeatAxis.setLineColor(getResources().getColor(R.color.yellow));
        llHeatAxis.enableDashedLine(10f, 10f, 0f);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        if (average>0.1){
            leftAxis.addLimitLine(llHeatAxis);
        }

        float averageHeatHotWater = 0;
        String[] splittedHotWaterValues = ConsumptionActivity.dhwHourArray;

        for (String values : splittedHotWaterValues){
            averageHeatHotWater += Float.valueOf(values);
        }
        averageHeatHotWater = averageHeatHotWater / 24;
        Logs.getInstance().createLog("Average Hot Water Production 24 hours  : ",String.valueOf(averageHeatHotWater));

        LimitLine llHotWaterAxis = new LimitLine(averageHeatHotWater, "");
        llHotWaterAxis.setLineWidth(2f);
        llHotWaterAxis.setLineColor(Color.WHITE);
        llHotWaterAxis.enableDashedLine(10f, 10f, 0f);

        // The heat line added above stays; lines from earlier loads were already removed before
        // it.
        YAxis leftllHotWaterAxisAxis = mChart.getAxisLeft();
        if (averageHeatHotWater>0.1){
            leftllHotWaterAxisAxis.addLimitLine(llHotWaterAxis);
        }


    }

}

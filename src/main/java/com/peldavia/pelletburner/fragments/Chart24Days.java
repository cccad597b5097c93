/*
 * Shows the controller's daily consumption for the 24 days ending on the controller clock's
 * current date as a stacked bar chart, splitting each day's total into heat production and
 * hot-water production. While resumed, the fragment sits in ConsumptionActivity's listener list,
 * through which loadCunsumptionData can redraw it; it also draws once when its activity is created
 * unless the activity reports an update in progress. Each load rebuilds labels and bars from
 * ConsumptionActivity's static daily arrays, indexed by day of month, and then loadLimitLines adds
 * dashed average lines from the same arrays. Tapping a bar shows a toast with that day's date and
 * weekday.
 */
package com.peldavia.pelletburner.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.ConsumptionActivity;
import com.peldavia.pelletburner.ConsumptionListener;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.chart.MyValueFormatter;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Chart24Days extends Fragment implements ConsumptionListener{

    private BarChart mChart;
    /**
     * Rebuilt on every load; holds one two-segment stacked entry per day.
     */
    BarDataSet set1;

    /**
     * Day-of-month labels for the x-axis, oldest day first; each label also selects the slot read
     * from the daily arrays.
     */
    ArrayList<String> xVals = new ArrayList<>();
    /**
     * Working list of dd-MM-yyyy dates built newest first, read only while filling dateVals1.
     */
    ArrayList<String> dateVals = new ArrayList<>();
    /**
     * Same dates as dateVals but oldest first, so position i matches bar i and x-label i; the tap
     * handler reads it by highlight index.
     */
    ArrayList<String> dateVals1 = new ArrayList<>();



    /**
     * Returns a new instance of this fragment.
     */
    public static Chart24Days newInstance() {
        Chart24Days fragment = new Chart24Days();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public Chart24Days() {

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
        // Paired with the add in onResume, so only resumed instances are in the listener list and
        // receive load calls.
        ConsumptionActivity.consumptionListener.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConsumptionActivity.consumptionListener.add(this);
        App.getApp().trackScreenView("Consumption Days");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While ConsumptionActivity.updating is set the first draw is skipped, and the chart stays
        // empty until loadCunsumptionData is called through the listener list.
        if(!ConsumptionActivity.updating){
            loadCunsumptionData();
        }
    }


        @Override
        public void loadCunsumptionData(){
            // Clearing first stops labels and dates from earlier loads from piling up. The
            // fragment's view must already exist, since chart1 is found through getView().
            xVals.clear();
            dateVals.clear();
            dateVals1.clear();
            mChart = (BarChart) getView().findViewById(R.id.chart1);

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

            mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, int i, Highlight h) {
                    // The highlight's x-index is the bar position, which lines up with dateVals1
                    // because both run oldest to newest; Joda's dayOfWeek gives 1 for Monday
                    // through 7 for Sunday, which picks the lng_weekday_ string.
                    DateTime date = DateTime.parse(dateVals1.get(h.getXIndex()), DateTimeFormat.forPattern("dd-MM-yyyy"));
                    int dayOfWeek = date.dayOfWeek().get();

                    Toast.makeText(getActivity(), dateVals1.get(h.getXIndex()).toString() + "(" + LanguageLoaderSingleton.getStringFromLanguage("lng_weekday_" + dayOfWeek) + ")", Toast.LENGTH_SHORT).show();
                    Logs.getInstance().createLog(String.valueOf(h.getXIndex()));

                }


                @Override
                public void onNothingSelected() {

                }
            });

            Legend l = mChart.getLegend();

            l.setTextColor(Color.WHITE);
            l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
            l.setFormSize(8f);
            l.setFormToTextSpace(4f);
            l.setXEntrySpace(2f);
            mChart.getAxisLeft().setTextColor(Color.WHITE);
            mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            mChart.getXAxis().setTextColor(Color.WHITE);
            mChart.getAxisRight().setTextColor(Color.WHITE);






            // All dates come from the controller's clock.
            DateTime now = ControllerConnection.getInstance().getControllerClock().getTime();

            // x-axis A labels


            ArrayList<String> tmpVals = new ArrayList<>();
            // Steps back one day at a time from today, so both lists come out newest first; on the
            // 3rd, for example, labels run 3, 2, 1, then the last days of the previous month.
            for(int i = 0; i < 24; i++)
            {
                tmpVals.add(String.valueOf(now.getDayOfMonth()));
                dateVals.add(now.toString(org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yyyy")));
                now = now.minusDays(1);
            }

            dateVals.trimToSize();
            tmpVals.trimToSize();
            // Reversing puts the oldest day at x-index 0 and today at index 23.
            for (int i = tmpVals.size() - 1; i >= 0; i--)
            {
                xVals.add(tmpVals.get(i));
                dateVals1.add(String.valueOf(dateVals.get(i)));
            }

            dateVals1.trimToSize();
            xVals.trimToSize();



            // y-axis A data




            ArrayList<BarEntry> yVals1 = new ArrayList<>();

            for(int i = 0; i < xVals.size(); i++)
            {

                // day of month is 1-based, the consumption arrays are 0-based
                int tmp = Integer.valueOf(xVals.get(i))-1;
                // Label 31 reads slot 30; a slot past an array's end throws here, the error is
                // logged, and only that day gets no bar while later days keep their own x-index i.
                try {
                    float val = 0;
                    float value25 = Float.valueOf(ConsumptionActivity.totalDaysArray[tmp]);
                    float value50 = Float.valueOf(ConsumptionActivity.dhwDaysArray[tmp]);
                    // The heat segment is total minus hot water, so the two stacked segments add
                    // up to the day's total; a total of 12.5 with hot water 2.5 gives segments 10
                    // and 2.5.
                    val = value25-value50;
                    float val1 = value50;
                    float[] val3 = new float[]{val, val1};
                    yVals1.add(new BarEntry(val3, i));
                }catch(ArrayIndexOutOfBoundsException e){
                    Logs.getInstance().createLog("Graph Error: " + e.getMessage() + " | " + GsonHelper.getInstance().toJson(e.getStackTrace()), true, TimeUtils.getNow());
                }

            }
            yVals1.trimToSize();


            set1 = new BarDataSet(yVals1, "");

            // Colors pair with stack segments in order: green for heat, blue for hot water,
            // matching the stack labels below.
            int colors[] = {getResources().getColor(R.color.green),getResources().getColor(R.color.blue)};

            set1.setColors(colors);

            set1.setValueTextColor(Color.WHITE);

            set1.setStackLabels(new String[]{LanguageLoaderSingleton.getStringFromLanguage("lng_heat_production"), LanguageLoaderSingleton.getStringFromLanguage("lng_hot_water_production")});

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            // xVals supplies the label for each x-index used by the entries.
            BarData data = new BarData(xVals, dataSets);


            data.setValueFormatter(new MyValueFormatter());


            mChart.setData(data);

            // Limit lines are added before invalidate so the redraw includes them.
            loadLimitLines();


            mChart.getXAxis();
            mChart.invalidate();

        }

    /**
     * Each average sums the array slots of the labeled days that fit in the array and always
     * divides by 24, so skipped days count as zero; a heat sum of 60 gives 2.5. A line is drawn
     * only when its average exceeds 0.1.
     */
    public void loadLimitLines(){
        float average = 0;
        String[] splittedValues = ConsumptionActivity.totalDaysArray;

        for (String day : xVals){
            int index = Integer.valueOf(day) - 1;
            if (index < splittedValues.length) {
                average += Float.valueOf(splittedValues[index]);
            }
        }
        average = average / 24;

        Logs.getInstance().createLog("Average Heat Production 24 Days  : ",String.valueOf(average));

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
        String[] splittedHotWaterValues = ConsumptionActivity.dhwDaysArray;

        for (String day : xVals){
            int index = Integer.valueOf(day) - 1;
            if (index < splittedHotWaterValues.length) {
                averageHeatHotWater += Float.valueOf(splittedHotWaterValues[index]);
            }
        }
        averageHeatHotWater = averageHeatHotWater / 24;
        Logs.getInstance().createLog("Average Hot Water Production 24 Days  : ",String.valueOf(averageHeatHotWater));


        LimitLine llHotWaterAxis = new LimitLine(averageHeatHotWater, "");
        llHotWaterAxis.setLineWidth(2f);
        llHotWaterAxis.setLineColor(Color.WHITE);
        llHotWaterAxis.enableDashedLine(10f, 10f, 0f);

        YAxis leftllHotWaterAxisAxis = mChart.getAxisLeft();
        // No second removal here: the heat line added above must stay, and lines from earlier
        // loads were already removed before it.
        if (averageHeatHotWater>0.1){
            leftllHotWaterAxisAxis.addLimitLine(llHotWaterAxis);
        }


    }

}

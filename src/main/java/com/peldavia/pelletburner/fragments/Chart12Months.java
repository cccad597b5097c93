/*
 * Draws a stacked bar chart of the last 12 months, with heat production (total minus hot water)
 * and hot-water production in each bar. The monthly figures are strings in static arrays on
 * ConsumptionActivity, indexed by calendar month. The fragment adds itself to that activity's
 * listener list while it is resumed, so the activity can call loadCunsumptionData again when new
 * data arrive. It also loads once when the activity is created, unless an update is in progress.
 * The month labels are built from the controller's clock, oldest month on the left, and
 * loadLimitLines adds dashed average lines after the data are set.
 */
package com.peldavia.pelletburner.fragments;

import android.graphics.Color;
import android.os.Bundle;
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

public class Chart12Months extends Fragment implements ConsumptionListener {

	private BarChart mChart;
	/**
	 * Replaced by a new data set on every load.
	 */
	BarDataSet set1;
	/**
	 * Language keys with January at index 0, looked up with getMonthOfYear()-1.
	 */
	String[] monthNames = {"lng_januar", "lng_februar", "lng_marts", "lng_april", "lng_maj", "lng_juni", "lng_juli", "lng_august", "lng_september", "lng_oktober", "lng_november", "lng_december"};

	
	public static Chart12Months newInstance() {
		Chart12Months fragment = new Chart12Months();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = (View) inflater.inflate(R.layout.mpcommonchart, container, false);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing itself here means the activity only calls back while this chart is in the
		// foreground.
		ConsumptionActivity.consumptionListener.remove(this) ;
	} 





	@Override
	public void onResume() {
		super.onResume();
		ConsumptionActivity.consumptionListener.add(this);
		App.getApp().trackScreenView("Consumption Months");
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When an update is running, the first draw is left to the listener callback that follows
		// it.
		if(!ConsumptionActivity.updating) {
		loadCunsumptionData();
		}
	}




	@Override
	public void loadCunsumptionData() {
		// Relies on getView() being non-null, so this must run only after onCreateView has
		// returned.
		mChart = (BarChart) getView().findViewById(R.id.chart1);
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
		mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		mChart.getXAxis().setTextColor(Color.WHITE);
		mChart.getAxisRight().setTextColor(Color.WHITE);

		ArrayList<Integer> xValsint = new ArrayList<Integer>(0);
		ArrayList<String> xVals = new ArrayList<String>();

		// Months are taken from the controller's clock, not from the phone's clock.
		DateTime time = ControllerConnection.getInstance().getControllerClock().getTime();
		ArrayList<String> xValsReversed = new ArrayList<String>();
		ArrayList<Integer> xValsintReversed = new ArrayList<Integer>(); 

		// Walk back from the current month, collecting the last 12 months newest first
		DateTime month = time;
		// Starting from the current month and stepping back: if the controller month is March,
		// this yields March, February, January, December and so on, back to April; minusMonths
		// crosses the year boundary.
		for(int i=0 ; i< 12; i++) {
			xValsReversed.add(LanguageLoaderSingleton.getStringFromLanguage(monthNames[month.getMonthOfYear()-1]));
			xValsintReversed.add(month.getMonthOfYear());
			month = month.minusMonths(1) ;	
		}
		
		
		// Reversing puts the oldest month first; in the March example, x index 0 is April and
		// index 11 is March.
		for(int i = xValsReversed.size() - 1; i >=0; i--){
			xVals.add(xValsReversed.get(i)); 
			xValsint.add(xValsintReversed.get(i));
		}


		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

		if(xValsint.size() >= 12) {
			// Both arrays are read by calendar month (month number minus 1), so index 0 must hold
			// January, whichever month is current.
			if(ConsumptionActivity.totalMonthsArray.length >=12) {
				for (int i = 0; i < 12; i++) {
					float[] fs = new float[2];
					// Heat is total minus hot water; for example, total "30" and hot water "12"
					// give the stack [18, 12]. Float.valueOf throws NumberFormatException for text
					// that is not a number.
					fs[0] = Float.valueOf(ConsumptionActivity.totalMonthsArray[xValsint.get(i)-1])- Float.valueOf(ConsumptionActivity.dhwMonthsArray[xValsint.get(i)-1]); //Heat
					fs[1] = Float.valueOf(ConsumptionActivity.dhwMonthsArray[xValsint.get(i)-1]); //HotWater
					// The x index i matches the label at the same position in xVals.
					yVals1.add(new BarEntry(fs , i));
				}
			}
		}


		set1 = new BarDataSet(yVals1, "");

		// The colour order follows the stack order: green for heat and blue for hot water, as in
		// the stack labels below.
		int[] arrayColors = {getResources().getColor(R.color.green),getResources().getColor(R.color.blue)};
		set1.setColors(arrayColors);
		set1.setValueTextColor(Color.WHITE);
		set1.setStackLabels(new String[]{LanguageLoaderSingleton.getStringFromLanguage("lng_heat_production"),
		LanguageLoaderSingleton.getStringFromLanguage("lng_hot_water_production")});
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueFormatter(new MyValueFormatter());
		mChart.setData(data);

		// Called after setData so the lines are placed on the axis of the chart that now holds
		// this data.
		loadLimitLines() ;

		XAxis xAxis = mChart.getXAxis();

		mChart.invalidate();
	}


	/**
	 * Adds two dashed lines to the left axis at the average total and average hot-water values.
	 * The averages are taken over the whole arrays, not only over the months shown.
	 */
	public void loadLimitLines() {
		String[] splittedValues = ConsumptionActivity.totalMonthsArray;
		float heatAverage = 0;
		for(String value : splittedValues) {
			heatAverage +=Float.valueOf(value) ;
		}
		// Always divides by 12 whatever the array length; for example, totals that add up to 240
		// give a line at 20.
		heatAverage = heatAverage / 12f;
		Logs.getInstance().createLog("Average Heat Production 12 Months  : ", String.valueOf(heatAverage));
		LimitLine llHeatAxis = new LimitLine(heatAverage, "");
		llHeatAxis.setLineWidth(2f);
		llHeatAxis.setLineColor(getResources().getColor(R.color.yellow));
		llHeatAxis.enableDashedLine(10f, 10f, 0f);
		YAxis leftAxis = mChart.getAxisLeft();
		// Clears the lines from the previous load so repeated refreshes do not stack duplicates;
		// the hot-water block below adds to this same axis without clearing again.
		leftAxis.removeAllLimitLines();
		// An average of 0.1 or less draws no line, so an empty year shows no line at zero.
		if (heatAverage > 0.1) {
			leftAxis.addLimitLine(llHeatAxis);
		}
		
		String[] splittedHotWaterValues = ConsumptionActivity.dhwMonthsArray;
		float heatHotWaterAverage = 0;
		for(String values : splittedHotWaterValues) {
			heatHotWaterAverage +=Float.valueOf(values) ;
		}
		heatHotWaterAverage = heatHotWaterAverage / 12f;
		Logs.getInstance().createLog("Average Hot Water Production 12 Months  : ", String.valueOf(heatHotWaterAverage));
		LimitLine llHotWaterAxis = new LimitLine(heatHotWaterAverage, "");
		llHotWaterAxis.setLineWidth(2f);
		llHotWaterAxis.setLineColor(Color.WHITE );
		llHotWaterAxis.enableDashedLine(10f, 10f, 0f);
		// This is the same left axis as above, so both lines share one scale.
		YAxis leftllHotWaterAxisAxis = mChart.getAxisLeft();
		if (heatHotWaterAverage > 0.1) {
			leftllHotWaterAxisAxis.addLimitLine(llHotWaterAxis);
		}
		
	}

}

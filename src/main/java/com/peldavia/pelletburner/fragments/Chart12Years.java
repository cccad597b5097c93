/*
 * Draws a stacked bar chart of yearly heat and hot-water production over 13 year labels ending at
 * the controller's current year. The figures come as strings from the static year arrays on
 * ConsumptionActivity. The fragment adds itself to the activity's listener list while it is
 * resumed, and it loads once on activity creation unless an update is running. Each load clears
 * and refills the reused xVals and yVals1 lists, sets the data, and then redraws the average limit
 * lines.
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

public class Chart12Years extends Fragment implements ConsumptionListener {

	private BarChart mChart;
	BarDataSet set1;
	/**
	 * Kept as a field and cleared on each load, so the labels never build up across refreshes.
	 */
	ArrayList <String> xVals = new ArrayList <String>(); 

	String[] monthNames = {"lng_januar", "lng_februar", "lng_marts", "lng_april", "lng_maj", "lng_juni", "lng_juli", "lng_august", "lng_september", "lng_oktober", "lng_november", "lng_december"};



	/**
	 * Cleared at the start of loadCunsumptionData and again before it is filled.
	 */
	ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

	public static Chart12Years newInstance() {
		Chart12Years fragment = new Chart12Years();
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
		// Unregistering here stops the activity from calling back while this chart is not in the
		// foreground.
		ConsumptionActivity.consumptionListener.remove(this) ;
	} 





	@Override
	public void onResume() {
		super.onResume();
		ConsumptionActivity.consumptionListener.add(this);
		App.getApp().trackScreenView("Consumption Years");
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// During an update, the first draw is left to the listener callback.
		if(!ConsumptionActivity.updating) {
		loadCunsumptionData();
		}
	}




	@Override
	public void loadCunsumptionData() {
		yVals1.clear(); ;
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


		int afterCurrentTwelve = 0;
		int beforeCurrentTwelve = 0;
		
		// The year is read from the controller's clock, not from the phone's clock.
		afterCurrentTwelve = ControllerConnection.getInstance().getControllerClock().getTime().getYear(); ;
		// If the current year is Y, the loop below makes 13 labels, Y-12 up to Y.
		beforeCurrentTwelve = (afterCurrentTwelve - 12) ;
		
		
		xVals.clear();
		for(int i=beforeCurrentTwelve; i < afterCurrentTwelve+1; i++) {
			xVals.add(String.valueOf(i));
		}

		yVals1.clear();
		int j = 0;
		for(int i=0 ; i< 13; i++) {
			// This is true for every i from 1 up, so slot 0 (year Y-12) never gets a bar, and
			// array entry 0 lands on Y-11.
			if(beforeCurrentTwelve+i>beforeCurrentTwelve) {
				// j moves forward only when an entry is used, and filling stops when either array
				// runs out; with 5 entries, only Y-11 through Y-7 get bars.
				if((j<ConsumptionActivity.totalYearsArray.length) && (j<ConsumptionActivity.dhwYearsArray.length)) {
					float[] fs = new float[2];
					// Heat is total minus hot water; for example, total "500" and hot water "120"
					// give the stack [380, 120].
					fs[0] = Float.valueOf(ConsumptionActivity.totalYearsArray[j])-Float.valueOf(ConsumptionActivity.dhwYearsArray[j]); //Heating
					// Heating = Total - HotWater
					fs[1] = Float.valueOf(ConsumptionActivity.dhwYearsArray[j]); //HotWater
					// The x index i lines the bar up with the year label at xVals position i.
					yVals1.add(new BarEntry(fs, i));
					j++;
				}
			} 
		}
		// Only frees unused capacity; the contents stay the same.
		yVals1.trimToSize();


		set1 = new BarDataSet(yVals1, "");

		// Green for heat and blue for hot water, in the same order as the stack values and labels.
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
		mChart.invalidate();

		loadLimitLines() ;

		XAxis xAxis = mChart.getXAxis();

	}


	/**
	 * Adds dashed lines at the average total and average hot-water values, taken over every
	 * element of the year arrays.
	 */
	public void loadLimitLines() {
		String[] splittedValues = ConsumptionActivity.totalYearsArray;
		float heatAverage = 0;
		for(String value : splittedValues) {
			heatAverage +=Float.valueOf(value) ;
		}
		// Always divides by 12 whatever the array length; for example, totals that add up to 1200
		// give a line at 100.
		heatAverage = heatAverage / 12f;
		Logs.getInstance().createLog("Average Heat Production 12 Years  : ", String.valueOf(heatAverage));
		LimitLine llHeatAxis = new LimitLine(heatAverage, "");
		llHeatAxis.setLineWidth(2f);
		llHeatAxis.setLineColor(getResources().getColor(R.color.yellow));
		llHeatAxis.enableDashedLine(10f, 10f, 0f);
		llHeatAxis.setTextColor(Color.WHITE);
		YAxis leftAxis = mChart.getAxisLeft();
		// Clears the previous load's lines before adding new ones; the hot-water line below goes
		// on this same axis.
		leftAxis.removeAllLimitLines();
		// An average of 0.1 or less draws no line.
		if (heatAverage > 0.1) {
			leftAxis.addLimitLine(llHeatAxis);
		}
		
		String[] splittedHotWaterValues = ConsumptionActivity.dhwYearsArray;
		float heatHotWaterAverage = 0;
		for(String values : splittedHotWaterValues) {
			heatHotWaterAverage +=Float.valueOf(values) ;
		}
		heatHotWaterAverage = heatHotWaterAverage / 12f;
		Logs.getInstance().createLog("Average Hot Water Production 12 Years  : ", String.valueOf(heatHotWaterAverage));
		LimitLine llHotWaterAxis = new LimitLine(heatHotWaterAverage, "");
		llHotWaterAxis.setLineWidth(2f);
		llHotWaterAxis.setLineColor(Color.WHITE);
		llHotWaterAxis.enableDashedLine(10f, 10f, 0f);
		// Same left axis as the heat line, so both averages use one scale.
		YAxis leftllHotWaterAxisAxis = mChart.getAxisLeft();
		if (heatHotWaterAverage > 0.1) {
			leftllHotWaterAxisAxis.addLimitLine(llHotWaterAxis);
		}
		
	}

}

/*
 * Builds a line chart from string data. The constructor inflates the tablet or phone layout and
 * loads the legend typeface, updateGraphData stores new series and rebuilds the chart, and
 * GetGraphView returns the inflated view for placing on screen. setLimilineX adds a vertical
 * marker to the same chart.
 */
package com.peldavia.pelletburner;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.peldavia.pelletburner.utils.RoundedRecangleWithColor;

import java.util.ArrayList;
import java.util.List;

public class SetupGraphMaker {
    LineChart chart;
    View v;
    Typeface tf;
    Context context;
    List<String>xValues;
    List<List<String>>yValues;
    List<Integer> colors;
    List<String> labels;
    boolean tabletLayout;
    boolean drawCircles;

    public SetupGraphMaker(Context context, boolean tabletLayout) {
        this.tabletLayout = tabletLayout;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(tabletLayout) {
            v = inflater.inflate(R.layout.tablet_setup_graph, null);
        }
        else {
            v = inflater.inflate(R.layout.setup_graph, null);
        }
        chart  		= (LineChart) v.findViewById(R.id.graph);
        tf 			= Typeface.createFromAsset(context.getAssets(), "OPENSANS-REGULAR.TTF");
        this.context= context;
    }

    /**
     * The lists are matched by index: _yValues.get(j) is series j, drawn in _colors.get(j) and
     * labelled _labels.get(j). So colors and labels need at least as many entries as there are
     * series.
     */
    public void  updateGraphData(List<String>_xValues, List<List<String>> _yValues, List<Integer> _colors, List<String> _labels, boolean drawCircles){
        this.xValues = _xValues;
        this.yValues = _yValues;
        this.colors		= _colors;
        this.labels		= _labels;
        this.drawCircles = drawCircles;

        setChartData();
    }

    private void setChartData() {

        List<LineDataSet> dataSets	= new ArrayList<LineDataSet>();

        // Each inner list becomes one line whose point i sits at x index i. With xValues ["a","b"]
        // and a series ["1.5","2"], the points are 1.5 at "a" and 2 at "b". Float.parseFloat
        // throws on any entry that is not a number.
        for (int j = 0; j < yValues.size(); j++) {
            List<Entry> entries 		= new ArrayList<Entry>();

            for (int i = 0; i < yValues.get(j).size(); i++) {
                entries.add(new Entry(Float.parseFloat(yValues.get(j).get(i)), i));
            }

            LineDataSet dataSet = new LineDataSet(entries, labels.get(j)); // add entries to dataset
            dataSet.setColor(colors.get(j));
            // The tablet layout uses thicker lines here and, below, larger axis and legend text.
            dataSet.setLineWidth(tabletLayout?3F:1F);
            dataSet.setDrawValues(false);
            dataSet.setCircleColor(colors.get(j));
            dataSet.setDrawCircles(drawCircles);
            dataSets.add(dataSet);
        }
        int graycolour =  context.getResources().getColor(R.color.graph_views_text_color);
        LineData data 				= new LineData(xValues, dataSets);

        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisRight().setDrawLabels(false);
        chart.getXAxis().setTextSize(tabletLayout?14F:10F);
        chart.getXAxis().setGridColor(graycolour);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getAxisLeft().setTextSize(tabletLayout?14F:10F);
        chart.getAxisLeft().setTextColor(graycolour);
        chart.getAxisLeft().setGridColor(graycolour);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.setBackground(new RoundedRecangleWithColor(0x10101010));
        // Leaves headroom above the highest value, and the left axis is not forced to include
        // zero, so the lines fill the height around their own range.
        chart.getAxisLeft().setSpaceTop(50);
        chart.getAxisLeft().setStartAtZero(false);
        chart.getLegend().setTextSize(tabletLayout?12F:8F);
        chart.getLegend().setTypeface(tf);
        chart.setHighlightEnabled(false);
        chart.setData(data);

    }
    public View GetGraphView(){
        return v;
    }

    /**
     * Any earlier limit lines are removed first, so only the latest marker stays. value is an x
     * index in the same units as the entries' positions.
     */
    public void setLimilineX(float value, int color){
        XAxis ax = chart.getXAxis();
        ax.removeAllLimitLines();
        LimitLine ll = new LimitLine(value);
        ll.setLineColor(color);
        ll.setLineWidth(4f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
        ax.addLimitLine(ll);
    }
}

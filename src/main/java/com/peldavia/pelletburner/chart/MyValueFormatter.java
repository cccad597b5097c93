package com.peldavia.pelletburner.chart;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Formats the consumption bar values with one decimal.
 */
public class MyValueFormatter implements ValueFormatter {

    private final DecimalFormat format;

    public MyValueFormatter() {
        format = new DecimalFormat("###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}

/*
 * Formats chart values as whole numbers with thousands grouping; for example, 1234567.4f becomes
 * "1,234,567".
 */
package com.peldavia.pelletburner.utils;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

public class graphValueFormatter implements ValueFormatter {
    private DecimalFormat df;

    public graphValueFormatter() {
        this.df = new DecimalFormat("###,###,##0");
    }
    @Override
    public String getFormattedValue(float v) {
        return this.df.format(v);
    }
}

package com.peldavia.pelletburner.chart;

import android.content.Context;
import android.content.Intent;

/**
 * An interface for a chart demo.
 */
public interface IDemoChart {
    /**
     * Interface fields are implicitly public static final, so these keys are constants shared by
     * every implementation.
     */
    String NAME = "name";
    String DESC = "desc";

    /**
     * Returns the activity's name.
     * 
     * @return the name of the demo chart.
     */
    public String getName();

    /**
     * Returns the activity's description.
     * 
     * @return the description of the demo chart.
     */
    public String getDesc();

    /**
     * Executes the chart demo.
     * 
     * @param context the context
     * @return the Intent to start the chart
     */
    public Intent execute(Context context);

}

/*
 * Callback that ConsumptionActivity calls on each registered listener after a successful fetch.
 */
package com.peldavia.pelletburner;

public interface ConsumptionListener {

    public void loadCunsumptionData();
}

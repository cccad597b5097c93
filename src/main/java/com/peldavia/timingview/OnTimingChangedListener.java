/*
 * Callbacks reporting changed timing data, absent data, or a refused block switch-off.
 */
package com.peldavia.timingview;

public interface OnTimingChangedListener {

    void onTimingChanged(final TimeData[] data);

    void onNoDataReceived();

    void onTimeBlockOffDisallowed();
}

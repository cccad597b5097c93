package com.peldavia.pelletburner;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.peldavia.pelletburner.utils.RangeSeekBar;
import com.peldavia.pelletburner.views.HopperImageView;
import com.peldavia.pelletburner.views.NetworkStateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        for (int mainview : new int[]{R.layout.mainview, R.layout.tablet_mainview}) {
            View main = inflater.inflate(mainview, null);
            assertTrue(main.findViewById(R.id.boilertemp) instanceof TextView);
            assertTrue(main.findViewById(R.id.hopperImage) instanceof HopperImageView);
            assertTrue(main.findViewById(R.id.network_state) instanceof NetworkStateView);
        }
        assertTrue(inflater.inflate(R.layout.graph_layout_fragment, null).findViewById(R.id.graph_fragment) instanceof LineChart);
        assertTrue(inflater.inflate(R.layout.boilersliderpopup, null).findViewById(R.id.seekBar2) instanceof RangeSeekBar);
        assertTrue(inflater.inflate(R.layout.backup_list_item, null).findViewById(R.id.txt_backup_name) instanceof TextView);
    }
}

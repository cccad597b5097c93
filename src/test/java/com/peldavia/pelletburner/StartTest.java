package com.peldavia.pelletburner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AndroidHost;

import static com.peldavia.StandIns.controller;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherReachesTheMainScreenWithTheControllersValues() throws Exception {
        MainActivity main = AndroidHost.launch();
        assertEquals(controller().get("F04.boiler_temp") + "°C", AndroidHost.text(main, R.id.boilertemp));
    }
}

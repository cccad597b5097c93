package com.peldavia.networkingrework.connection;

import android.content.Intent;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.pelletburner.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.controller.ControllerStandIn;

import static com.peldavia.StandIns.connect;
import static com.peldavia.StandIns.controller;
import static com.peldavia.StandIns.loggedInMainScreen;
import static com.peldavia.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void theRightPasswordConnectsReadWrite() {
        loggedInMainScreen();
        assertEquals(State.CONNECTED, ControllerConnection.getInstance().getState());
        assertNotNull(controller().get("id.xtea_key"));
    }

    @Test
    public void aWrongPasswordLeavesTheAppReadOnly() {
        Intent main = connect("Wrong12345");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        String message = LanguageLoaderSingleton.getStringFromLanguage("lng_Invalid_Password");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ControllerConnection.getInstance().getReadOnly());
    }

    @Test
    public void aSetValueIsStoredAndReadBack() throws Exception {
        loggedInMainScreen();
        ControllerStandIn controller = controller();
        String before = controller.get("boiler.temp");
        List<ControllerSetResult> results = new ArrayList<>();
        new SetValueTask(results::addAll).execute(new ControllerSetRequest("boiler.temp", "71"));
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).isResult());
        assertEquals("71", controller.get("boiler.temp"));
        assertEquals("71", ControllerConnection.getInstance().requestRead("boiler.temp").get("temp"));
        controller.put("boiler.temp", before);
    }
}

package com.peldavia.networkingrework.core;

import com.peldavia.networkingrework.exception.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ControllerFrameTest {

    /** A controller answer: function, sequence and status, then the payload size as protocol v1 or v2 writes it. */
    private static byte[] answer(String functionSequenceStatus, String payload, int version, String end) {
        String size = version == 1 ? String.format("%03d", payload.length()) : String.format("%04d", payload.length()) + "0000";
        return ("ABCDEFGHIJKL012345\u0002" + functionSequenceStatus + size + payload + end).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readRequestIsFramedAndItsAnswerParsed() throws Exception {
        ControllerRequestImpl request = new ControllerRequestImpl();
        request.setAppId("ABCDEFGHIJKL");
        request.setSerial("012345");
        request.setSequenceNumber(7);
        request.setReadRequest("secret0000", "boiler.*");
        request.setLocalIp("127.0.0.1");
        request.setPort("1901");

        String frame = new String(request.getRawRequest(1), StandardCharsets.ISO_8859_1);
        assertEquals("ABCDEFGHIJKL012345 \u0002" + "0107" + "0000000000" + "0000000000" + "pad " + "008" + "boiler.*"
                + "\u0004:127.0.0.1:1901\u0004", frame);

        ControllerResponseImpl response = new ControllerResponseImpl();
        response.setData(answer("01070", "temp=65;diff_over=5;hysteresis", 1, "\u0004"), 1);
        assertEquals(7, response.getSequenceNumber());
        Map<String, String> values = response.getReadValues();
        assertEquals("65", values.get("temp"));
        assertEquals("5", values.get("diff_over"));
        assertEquals(2, values.size());

        response.setData(answer("01070", "temp=66;a", 2, "\u0004"), 2);
        assertEquals("66", response.getReadValues().get("temp"));
    }

    @Test
    public void answersThatBreakTheFrameAreRefused() {
        ControllerResponseImpl response = new ControllerResponseImpl();
        byte[] noStx = answer("01070", "temp=65", 1, "\u0004");
        noStx[18] = 'X';
        assertThrows(ParseException.class, () -> response.setData(noStx, 1));
        assertThrows(ParseException.class, () -> response.setData(answer("01079", "temp=65", 1, "\u0004"), 1));
        assertThrows(ParseException.class, () -> response.setData(answer("01070", "temp=65", 1, ";"), 1));
    }

    @Test
    public void aReadWithABadStatusGivesNoValues() throws Exception {
        ControllerResponseImpl response = new ControllerResponseImpl();
        response.setData(answer("01071", "", 1, "\u0004"), 1);
        assertThrows(ParseException.class, response::getReadValues);
    }
}

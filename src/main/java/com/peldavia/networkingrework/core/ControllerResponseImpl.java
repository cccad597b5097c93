/*
 * Parses framed controller response bytes into a function id, sequence number, status code and
 * payload, and then turns that payload into typed values on request. Either setData (header framed
 * after an 18-byte prefix, with a version 2 variant) or setDataOldProtocol (frame at offset 0)
 * must run first, because every accessor reads the functionId, statusCode and payload fields they
 * fill. Each accessor checks that the stored function id and status match the response kind it
 * decodes, and throws ParseException otherwise. It then splits the payload text on ';', ',' or '='
 * into maps, lists, arrays or model objects. Event responses go through getEvent, which builds
 * each Events entry and uses the shared eventlist to decide header rows. Event text comes from
 * LanguageLoaderSingleton lookups built from the event's numeric codes.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.exception.ChecksumException;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.exception.VersionNotFoundException;
import com.peldavia.networkingrework.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds a single parsed response; most parse and read methods are synchronized on the
 * instance, so a parse and a read of the same object do not interleave.
 */
public class ControllerResponseImpl implements ControllerResponse {

    protected int functionId;
    protected int statusCode;
    protected byte[] payload;
    /**
     * Stays -1 until a frame has been parsed, so a -1 means no setData call has completed its
     * sequence step.
     */
    protected int sequenceNumber = -1;
    protected String controllerIp;
    protected InetAddress senderAddress;
    protected long receiveTime;
    /**
     * Only setDataOldProtocol assigns this; after setData it keeps whatever it held before.
     */
    protected byte[] rawData;
    private int STX = 0x02;
    private int EOT = 0x04;
    /**
     * Compared as FUNCTION_ID_MAX + 48, so the accepted function id range in both parsers is 0 to
     * 53.
     */
    private int FUNCTION_ID_MAX = 5;
    private int STATUS_CODE_MAX = 3;
    /**
     * A three-digit size field tops out at 999; only the four-digit version 2 field can reach this
     * cap.
     */
    private int PAYLOAD_MAX = 2007;
    /**
     * Shared between getEventValues, which clears and fills it, and getEvent, which reads it to
     * set the header flag, so both must run on the same instance.
     */
    Set<Events> eventlist = new LinkedHashSet<>(0);

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int getFunctionId() {
        return functionId;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public synchronized void setData(byte[] response, int version) throws ParseException {
        // The frame starts after an 18-byte prefix; the STX byte is expected at index 18.
        int pos = 18;
        NetworkUtils.LogByteArrayToHex(response, "response ", false);

        String responseString = new String(response);

        // check start char
        if (response[pos++] != STX) {
            throw new ParseException("No STX start character");
        }

        String functionIdString = "";
        functionIdString = functionIdString.concat("" + (char) response[pos++]);
        functionIdString = functionIdString.concat("" + (char) response[pos++]);
        try {

            functionId = Integer.valueOf(functionIdString);

        } catch (Exception e) {
            throw new ParseException("Cant make function id in response ", e);
        }

        // Two ASCII digits can only give 0 to 99, so in practice this rejects ids 54 to 99.
        if (functionId < 0 || functionId > (FUNCTION_ID_MAX + 48)) {
            throw new ParseException("Bad function id");
        }
        String sequenceString = "";
        sequenceString = sequenceString.concat("" + (char) response[pos++]);
        sequenceString = sequenceString.concat("" + (char) response[pos++]);
        // No try block here, so a non-digit sequence field escapes as an unchecked
        // NumberFormatException rather than a ParseException.
        sequenceNumber = Integer.valueOf(sequenceString);

        // The status is a single ASCII digit; subtracting 48 turns '0' to '3' into 0 to 3, and any
        // other byte falls outside the range and is rejected.
        statusCode = response[pos++];

        statusCode = statusCode - 48;
        if (statusCode < 0 || statusCode > STATUS_CODE_MAX) {
            throw new ParseException("Bad status code");
        }

        String payloadSizeString = "";
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);

        // version 2 uses a 4-char payload size
        if (version == 2) {
            // With version 2 the size has four digits, for example "1500", which the three-digit
            // form could not express.
            payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);
        }

        // These four characters are read only to move pos past them; their value is not used
        // afterwards.
        String payloadTypeString = "";
        // version 2 carries 4 more header chars before the payload
        if (version == 2) {
            payloadTypeString = payloadTypeString.concat("" + (char) response[pos++]);
            payloadTypeString = payloadTypeString.concat("" + (char) response[pos++]);
            payloadTypeString = payloadTypeString.concat("" + (char) response[pos++]);
            payloadTypeString = payloadTypeString.concat("" + (char) response[pos++]);
        }

        // If the size text is not a number, the exception is swallowed and the size falls back to
        // 1000.
        int payloadSize = 1000;
        try {
            payloadSize = Integer.valueOf(payloadSizeString);
        } catch (Exception e) {
        }

        if (payloadSize < 0 || payloadSize > PAYLOAD_MAX) {
            throw new ParseException("Bad payload size");
        }
        // For version 1 the payload starts at index 27 (18 + 1 STX + 2 id + 2 sequence + 1 status
        // + 3 size); for version 2 it starts at 32.
        int startpayload = pos;
        int endpayload = startpayload + payloadSize;

        try {
            // copyOfRange throws when the start lies past the array end; an end past the array end
            // is padded with zero bytes instead of failing.
            payload = Arrays.copyOfRange(response, startpayload, endpayload);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ParseException("Bad payload data", e);
        }
        // The byte directly after the declared payload must be EOT; with a 5-byte version 1
        // payload that is index 32.
        if (response[startpayload + payloadSize] != EOT) { // EOT

            // Only chart responses (function "07") may lack the EOT; their payload is trimmed
            // rather than rejected.
            if (functionIdString.equals("07")) {
                // we got a chart value, scan-in to find end
                for (int i = payload.length - 1; i >= 0; i--) {
                    // 0x3B is ';'. If the payload holds no ';' at all, the loop ends without
                    // trimming and the payload stays as copied.
                    if (payload[i] == 0x3B) {
                        // keep everything up to and including the last ';'
                        payload = Arrays.copyOfRange(payload, 0, i + 1);
                        break;
                    }
                }
            } else {
                throw new ParseException("Bad EOT termination character");
            }
        }
    }

    @Override
    public synchronized int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSenderIp(String ip) {
        controllerIp = ip;
    }

    @Override
    public String getSenderIp() {
        return controllerIp;
    }

    @Override
    public InetAddress getSenderAddress() {
        return senderAddress;
    }

    @Override
    public void setSenderAddress(InetAddress sender) {
        senderAddress = sender;
    }

    @Override
    public long getReceiveTime() {
        return receiveTime;
    }

    @Override
    public void setReceiveTime(long time) {
        receiveTime = time;
    }

    @Override
    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public synchronized String[] getDiscoveryValues() throws ParseException {
        // Any exception from the splits below, such as a field without the expected label, is
        // wrapped in a single ParseException.
        try {
            String ip = "";
            String serial = "";
            String countryCode = "unknown";
            String controllerVersion = null;
            String buildVersion = null;

            // --- Can return the following string
            // 072;Serial=1235;IP=192.168.1.109;Type=NBE12
            // 072;Serial=1235;IP=192.168.1.109;
            String[] values = new String(payload).split(";");
            // Fields are read by position: field 1 must hold "IP=" and field 0 must hold
            // "Serial=", and the text after each label is taken.
            String[] splitval = values[1].split("IP=");
            ip = splitval[1];
            splitval = values[0].split("Serial=");
            serial = splitval[1];

            // --- Optional type ---
            if (values.length > 2) {
                splitval = values[2].split("Type=");
                // The third field's text after "Type=" is returned in the countryCode slot,
                // replacing the default "unknown".
                countryCode = splitval[1];
            }

            // --- Optional version and build ---
            if (values.length >= 4) {
                // --- Get versions ---
                splitval = values[3].split("Ver=");
                controllerVersion = splitval[1];

                // --- Get the build
                splitval = values.length > 4 ? values[4].split("Build=") : new String[0];
                if (splitval.length > 1) {
                    buildVersion = splitval[1];
                }
            }
            // Always five entries in this order: ip, serial, type, version, build; the last two
            // are null when the payload has fewer than four fields.
            return new String[]{ip, serial, countryCode, controllerVersion, buildVersion};
        } catch (Exception e) {
            throw new ParseException("An error happened parsing the discovery values -- " + e.toString());
        }
    }

    @Override
    public String getRemoteSensorValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized String[] getF11Values() throws ParseException {
        if (functionId == 11 && statusCode == 0) {
            // Comma-separated values, returned in payload order without trimming.
            return new String(payload).split(",");
        }
        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":11)");
    }

    @Override
    public synchronized Map<String, String> getReadValues() throws ParseException {
        if (functionId == 1 && statusCode == 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            try {
                String[] keyValues = new String(payload).split(";");
                // A read whose first field carries "networklist" is decoded as MAC-to-port pairs
                // instead of key=value entries.
                if (keyValues[0] != null && keyValues[0].contains("networklist")) {
                    // Stripping the prefix leaves the first field in the same "mac,port" form as
                    // the rest.
                    keyValues[0] = keyValues[0].replace("networklist=", "");
                    return parseNetworkListResponse(keyValues);
                } else {
                    for (int i = 0; i < keyValues.length; i++) {
                        // With a limit of 2, "a=b=c" maps "a" to "b=c"; an entry without '=' fails
                        // on keyVal[1], and that failure is logged and the entry skipped.
                        String[] keyVal = keyValues[i].split("=", 2); // split only on first '='
                        try {
                            values.put(keyVal[0], keyVal[1]);
                        } catch (Exception e) {
                            Logs.getInstance().createLog("The key value parse threw an exception, but was ignored -- " + e.toString(), true, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                        }
                    }
                    return values;
                }
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem in getReadValues", e);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":1)");
    }

    @Override
    public synchronized byte[] getReadBinaryValues() throws ParseException, VersionNotFoundException, ChecksumException {
        if (functionId == 1 && statusCode == 0) {
            // The payload must hold at least 7 bytes: 6 leading bytes are dropped and the last
            // byte is the checksum. A 10-byte payload gives a 3-byte result taken from indexes 6
            // to 8.
            byte[] newpayload = new byte[payload.length - 7];
            byte XOrcs = payload[payload.length - 1];
            byte cs = 0;
            // The XOR runs over every byte except the last, including the 6 leading bytes that the
            // result drops.
            for (int i = 0; i < payload.length - 1; i++) {
                cs = (byte) (payload[i] ^ cs);
            }
            System.arraycopy(payload, 6, newpayload, 0, payload.length - 7);
            String test = new String(newpayload);
            // The version text check comes before the checksum comparison, so an "Unknown Version"
            // reply raises VersionNotFoundException even when its checksum also fails.
            if (test.contains("Unknown Version")) {
                throw new VersionNotFoundException("Unknown Version");
            }
            if (cs == XOrcs) {
                return newpayload;
            } else {
                throw new ChecksumException("XOr checksum fail: " + test);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":1)");
    }

    private synchronized Map<String, String> parseNetworkListResponse(String[] keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int currentKey = 0; currentKey < keyValues.length; currentKey++) {
            // Splits on commas that have an even number of double quotes after them, so commas
            // inside a quoted field do not split it.
            String[] keyVal = keyValues[currentKey].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            // Quotes are removed only from the MAC field; the port is kept as text.
            String macAddress = keyVal[0].replace("\"", "");
            String port = keyVal[1];
            // A MAC seen twice keeps the larger port: "aa",5 and then "aa",7 leaves 7. The stored
            // port is parsed again each time, so a non-numeric port throws NumberFormatException
            // here.
            if (map.containsKey(macAddress)) {
                int portInt = Integer.parseInt(port);
                if (portInt > Integer.parseInt(map.get(macAddress))) {
                    map.put(macAddress, port);
                }
            } else {
                map.put(macAddress, port);
            }
        }
        return map;
    }

    @Override
    public synchronized Map<String, String> getOperationValues() throws ParseException {
        if (functionId == 4 && statusCode == 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            try {
                String[] keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    // Without a split limit, "a=b=c" maps "a" to only "b"; an entry lacking '=' is
                    // logged and skipped.
                    String[] keyVal = keyValues[i].split("=");
                    try {
                        values.put(keyVal[0], keyVal[1]);
                    } catch (Exception e) {
                        Logs.getInstance().createLog("The key value parse threw an exception, but was ignored -- " + e.toString(), true, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                    }
                }
                return values;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":4)");
    }

    @Override
    public synchronized Map<String, String> getAdvancedValues() throws ParseException {
        if (functionId == 5 && statusCode == 0) {

            HashMap<String, String> values = new HashMap<String, String>();
            try {
                String[] keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    // Same per-entry handling as getOperationValues: the second '='-separated part
                    // becomes the value, and malformed entries are logged and skipped.
                    String[] keyVal = keyValues[i].split("=");

                    try {
                        values.put(keyVal[0], keyVal[1]);
                    } catch (Exception e) {
                        Logs.getInstance().createLog("The key value parse threw an exception, but was ignored -- " + e.toString(), true, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                    }
                }
                return values;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":5)");
    }

    @Override
    public synchronized Map<String, String> getConsuptionValues() throws ParseException {
        if (functionId == 6 && statusCode == 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            try {
                String[] keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    // Same per-entry handling for consumption data: the value is the part between
                    // the first and second '=', and entries without '=' are skipped after logging.
                    String[] keyVal = keyValues[i].split("=");
                    try {
                        values.put(keyVal[0], keyVal[1]);
                    } catch (Exception e) {
                        Logs.getInstance().createLog("The key value parse threw an exception, but was ignored -- " + e.toString(), true, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                    }
                }
                return values;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":6)");
    }

    @Override
    public synchronized String getSingleReadValue() throws ParseException {
        // Only the function id is checked, not the status, and the result is the text between the
        // first and second '=' of the whole payload.
        if (functionId == 1) {
            String[] keyValue = new String(payload).split("=");
            return keyValue[1];
        }
        throw new ParseException("Response is not a read function response");
    }

    @Override
    public String toString() {
        String retur = "--- Controller response ---\r\n";
        retur += "Function id: " + getFunctionId() + "\r\n";
        retur += "Response code: " + getStatusCode() + "\r\n";
        retur += "Seq: " + getSequenceNumber() + "\r\n";
        retur += "Payload: " + new String(getPayload()) + "\r\n";
        retur += "Receive time: " + getReceiveTime() + "\r\n";
        return retur;
    }

    @Override
    public synchronized Set<Events> getEventValues() throws ParseException {
        // Cleared before the function check, so a call that throws still leaves the set empty. The
        // returned set is this same field, so a later call changes what earlier callers hold.
        eventlist.clear();
        if (functionId == 8 && statusCode == 0) {
            try {
                String[] keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    Events e = getEvent(keyValues[i]);
                    // Events whose text is "*" are dropped; GetEventInfoTypeOne produces "*" when
                    // its combined text is "**".
                    if (!e.getEventText().equals("*")) {
                        eventlist.add(e);
                    }
                }
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        } else {
            throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":8)");
        }
        return eventlist;
    }

    @Override
    public String getChartValues() {
        // Returns an empty string instead of throwing when this is not a successful function 7
        // response.
        if (functionId == 7 && statusCode == 0) {
            String strData = new String(payload);
            return strData;
        } else {
            return "";
        }
    }

    public Events getEvent(String eventdata) throws ParseException {

        // Fields are date, time, event type, then type-specific values in fields 3 to 5 and an
        // optional unit in field 6.
        String[] datasplit = eventdata.split(",");
        if (datasplit.length < 6) {
            throw new ParseException("Bad event data in event from controller");
        }

        try {

            Events tempEvent = new Events();
            tempEvent.setIsHeader(true);
            // Each pass overwrites the flag, so only the last event in insertion order counts: the
            // flag is false when that event has the same date and true otherwise. The first event
            // of a new date therefore becomes a header.
            for (Events _event : eventlist) {
                if (_event.getDate().equals(datasplit[0])) {
                    tempEvent.setIsHeader(false);
                } else {
                    tempEvent.setIsHeader(true);
                }
            }
            tempEvent.setDate(datasplit[0]);
            tempEvent.setTime(datasplit[1]);
            tempEvent.setEventType(Integer.valueOf(datasplit[2]));
            // Type 0: text comes from the setup id in field 3, and the value shows old and new,
            // for example "20->22".
            if (Integer.valueOf(datasplit[2]) == 0) { // event setpoint changed
                String changeValue = GetEventInfoTypeOne(Integer
                        .valueOf(datasplit[3]));
                tempEvent.setEventText(changeValue);
                tempEvent.setFirstValue(datasplit[4] + "->" + datasplit[5]);
            }
            // Type 1: fields 4 and 5 are the old and new state ids, both turned into language
            // strings.
            if (Integer.valueOf(datasplit[2]) == 1) { // event State Changed
                tempEvent.setEventText(GetEventInfoTypeTwo(datasplit[4],
                        datasplit[5]));
                tempEvent.setFirstValue("");
            }
            if (Integer.valueOf(datasplit[2]) == 2) { // event System
                tempEvent.setEventText(GetEventInfoTypeThree(Integer
                        .valueOf(datasplit[3])));
                // System sub-type 0 joins fields 4 and 5 with '.'; sub-type 2 shows a change
                // "a->b"; sub-types 11 and 16 show field 4; every other sub-type shows no value.
                if (Integer.valueOf(datasplit[3]) == 0) {

                    try {
                        tempEvent.setFirstValue(datasplit[4] + '.' + datasplit[5]);
                    } catch (Exception e) {
                        tempEvent.setFirstValue(datasplit[5]);
                    }
                } else if (Integer.valueOf(datasplit[3]) == 2) {
                    tempEvent.setFirstValue(datasplit[4] + "->" + datasplit[5]);
                } else if ((Integer.valueOf(datasplit[3]) == 11) || (Integer.valueOf(datasplit[3]) == 16)) {
                    tempEvent.setFirstValue(datasplit[4]);
                } else {
                    tempEvent.setFirstValue("");
                }
            }
            if (Integer.valueOf(datasplit[2]) == 3) { // event output

                // Field 3 is passed on, but the text is built only from field 4 (output number)
                // and field 5 (current in mA).
                tempEvent.setEventText(GetEventInfoTypeFour(
                        Integer.valueOf(datasplit[3]), datasplit[4],
                        datasplit[5]));
                tempEvent.setFirstValue("");
            }

            // Type 6 uses a fixed English text, not a language lookup, and sets no value.
            if (Integer.valueOf(datasplit[2]) == 6) { // event restart
                tempEvent.setEventText("Internet restart");
            }

            // EVENT Type four - info
            if (Integer.valueOf(datasplit[2]) == 4) {
                // Calls the private int overload, which builds "lng_info_<n>", not the public
                // three-argument method used for type 3.
                tempEvent.setEventText(getEventInfoTypeFour(Integer
                        .valueOf(datasplit[3])));
            }
            // EVENT Type 7 - manual / output switched on or off
            if (Integer.valueOf(datasplit[2]) == 7) {
                Logs.getInstance().createLog("eventparse", "Was in event type 7 ");
                int id = Integer.valueOf(datasplit[3]);
                // Field 4 is the on/off value here; 0 means off and any other number means on.
                int val = Integer.valueOf(datasplit[4]);
                Logs.getInstance().createLog("eventparse", "id:" + id + " value:" + val);
                tempEvent.setEventText(GetEventInfoTypeSeven(id, val));
            }
            // Airflow measurement - type 8
            if (Integer.valueOf(datasplit[2]) == 8) {
                tempEvent.setEventText(getEventInfoTypeEight(Integer
                        .valueOf(datasplit[3])));
                tempEvent.setFirstValue(datasplit[4]);
            }
            // Event info - type 9
            if (Integer.valueOf(datasplit[2]) == 9) {
                int value = Integer.valueOf(datasplit[3]);
                tempEvent.setEventText(getEventInfoTypeNine(value));
                // Only info sub-type 0 carries a value in field 4.
                if (value == 0) {
                    tempEvent.setFirstValue(datasplit[4]);
                }

            }
            // Types outside 0 to 4 and 6 to 9 reach this point with only date, time and type set.
            Logs.getInstance().createLog("Event Details ", tempEvent.getDate() + " " + tempEvent.getTime() + " " + tempEvent.getEventText() + " " + tempEvent.getFirstValue());

            if (datasplit.length > 6) {
                tempEvent.setEventUnit(datasplit[6]);
            }
            return tempEvent;

        } catch (Exception e) {
            // A non-numeric type or code field, or a missing field for the chosen type, surfaces
            // here as a ParseException.
            throw new ParseException(
                    "Bad event data in event from controller", e);
        }

    }

    @Override
    public synchronized List<Integer> getInfoValues() throws ParseException {
        if (functionId == 9 && statusCode == 0) {
            List<Integer> infowindow = new ArrayList<Integer>();
            String[] keyValues = null;
            try {
                String payloadstring = new String(payload);
                // An empty payload yields an empty list instead of failing on Integer.valueOf("").
                if (!payloadstring.equals("")) {
                    keyValues = payloadstring.split(",");
                    for (int i = 0; i < keyValues.length; i++) {
                        infowindow.add(Integer.valueOf(keyValues[i]));
                    }
                }
                return infowindow;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        }

        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":9)");
    }

    @Override
    public synchronized Map<String, String> getMinMaxValues() throws ParseException {
        if (functionId == 3 && statusCode == 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            try {
                String[] keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    String[] keyVal = keyValues[i].split("=");
                    // Unlike the other key=value readers there is no per-entry catch, so one entry
                    // without '=' fails the whole parse.
                    values.put(keyVal[0], keyVal[1]);
                }
                return values;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        } else if (statusCode == 1) {
            HashMap<String, String> values = new HashMap<>();
            return values;
        }
        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":3)");
    }

    public String GetEventInfoTypeOne(Integer setup) {
        // The setup number becomes a key such as "setup_12", which is then replaced by its
        // language string.
        String textId = "setup_".concat("" + setup);
        textId = LanguageLoaderSingleton.getStringFromLanguage(textId);

        // The mapping is looked up with the already translated text, and stringVarTwo translates
        // that text a second time.
        String mapVar = LanguageLoaderSingleton.getMapping(textId);
        String stringVarOne = LanguageLoaderSingleton.getStringFromLanguage(mapVar);
        String stringVarTwo = LanguageLoaderSingleton.getStringFromLanguage(textId);

        // If both lookups give the same text, it is returned once instead of being repeated.
        if (stringVarOne.equals(stringVarTwo)) {
            return stringVarOne;
        }
        // The " - " separator is added only when the mapping key is longer than two characters;
        // otherwise the two texts are joined directly.
        if (mapVar.length() > 2) {
            stringVarOne += " - ";
        }
        stringVarOne += stringVarTwo;

        // "**" becomes "*", which getEventValues treats as a marker for events to drop.
        if (stringVarOne.equals("**")) {
            stringVarOne = "*";
        }
        return stringVarOne;
    }

    /**
     * For states 1 and 3 the result is "<text of state_1> -> <text of state_3>".
     */
    public String GetEventInfoTypeTwo(String stateone, String statetwo) {
        String textId = "state_" + stateone;

        String textId2 = "state_" + statetwo;
        String Langstringone = LanguageLoaderSingleton.getStringFromLanguage(textId);

        String Langstringtwo = LanguageLoaderSingleton.getStringFromLanguage(textId2);
        return Langstringone + " -> " + Langstringtwo;
    }

    /**
     * Builds the key "lng_system_<n>" from the system sub-type and returns its language string.
     */
    public String GetEventInfoTypeThree(Integer type) {
        String textId = "lng_system_".concat("" + type);
        textId = LanguageLoaderSingleton.getStringFromLanguage(textId);

        return textId;
    }

    /**
     * With output "3" and current "120" the result is "<self-test output text> L3 <current text>
     * 120mA".
     */
    public String GetEventInfoTypeFour(Integer outnr, String outputnr, String current) {
        String textId = "lng_selftest_output";

        textId = LanguageLoaderSingleton.getStringFromLanguage(textId);
        textId += " L" + outputnr + " ";

        textId += LanguageLoaderSingleton.getStringFromLanguage("lng_current");
        textId += " " + current + "mA";

        return textId;
    }

    /**
     * Differs from GetEventInfoTypeFour only in letter case and parameters; this one is the type 4
     * info lookup by number.
     */
    private String getEventInfoTypeFour(int type) {
        String textId = "lng_info_" + type;

        return LanguageLoaderSingleton.getStringFromLanguage(textId);
    }

    /**
     * Output 0 means manual; for example output 2 with value 1 gives "<output text> 2 <on text>".
     */
    public String GetEventInfoTypeSeven(int outputid, int value) {
        String retur = "";

        if (outputid == 0) {
            retur += LanguageLoaderSingleton.getStringFromLanguage("lng_manual");
        } else {
            retur += LanguageLoaderSingleton.getStringFromLanguage("lng_output")
                    + " " + outputid;
        }

        retur += " ";

        retur += (value == 0 ? LanguageLoaderSingleton.getStringFromLanguage("lng_Off")
                : LanguageLoaderSingleton.getStringFromLanguage("lng_On"));

        return retur;
    }

    // Event Type 8
    public String getEventInfoTypeEight(int id) {
        String text = "";
        if (id == 0) {
            text = LanguageLoaderSingleton.getStringFromLanguage("lng_event_airflow_measured_cold");
        } else if (id == 1) {
            text = LanguageLoaderSingleton.getStringFromLanguage("lng_event_airflow_measured_warm");
        } else if (id == 2) {
            text = LanguageLoaderSingleton.getStringFromLanguage("lng_event_airflow_measured_cold_noair");
        } else if (id == 3) {
            text = LanguageLoaderSingleton.getStringFromLanguage("lng_event_airflow_measured_warm_noair");
        }
        return text;
    }

    // Event Type 9
    public String getEventInfoTypeNine(int id) {
        String text = "lng_eventinfo_" + id;
        return LanguageLoaderSingleton.getStringFromLanguage(text);
    }

    @Override
    public List<ControllerVersion> getVersionListValues() throws ParseException {
        String test = new String(payload);
        if (functionId == 10 && statusCode == 0) {
            List<ControllerVersion> myList = new ArrayList<ControllerVersion>();
            String[] keyValues = null;
            try {
                keyValues = new String(payload).split(";");
                for (int i = 0; i < keyValues.length; i++) {
                    String[] data = keyValues[i].split(",");
                    // An entry with fewer than three fields fails here and aborts the whole list
                    // as a ParseException.
                    String builtNr = data[1];
                    String dateBuilt = data[0];
                    String deployment = data[2];
                    myList.add(new ControllerVersion(builtNr, dateBuilt, deployment));
                    Logs.getInstance().createLog("Found controller version " + builtNr, ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
                }
                return myList;
            } catch (Exception e) {
                throw new ParseException("Key/value parse problem", e);
            }
        }
        throw new ParseException("Response function ID does not match, or error code set (errorCode: " + statusCode + " | Function ID: " + functionId + ":10)");
    }

    @Override
    public Integer[] getFunction14Values() throws ParseException {
        if (statusCode != 0) {
            throw new ParseException("Status code not 0");
        }
        String[] payloadArray = new String(payload).split(",");
        Integer[] ret = new Integer[payloadArray.length];
        for (int i = 0; i < payloadArray.length; i++) {
            ret[i] = Integer.parseInt(payloadArray[i]);
        }
        return ret;
    }

    @Override
    public ArrayList<AutoTestItem> getFunction15Values() throws ParseException {
        if (statusCode != 0) {
            throw new ParseException("Status code not 0");
        }
        String sPayload = new String(this.payload);
        String[] payloadItems = sPayload.split(";");
        ArrayList<AutoTestItem> autoTestItems = new ArrayList<>(payloadItems.length);
        for (int i = 0; i < payloadItems.length; i++) {
            String[] split = payloadItems[i].split(",");
            AutoTestItem autoTestItem = new AutoTestItem(Integer.parseInt(split[0]), split[1], Integer.parseInt(split[2]), Integer.parseInt(split[3]));
            autoTestItems.add(autoTestItem);
        }
        return autoTestItems;
    }

    @Override
    public void setDataOldProtocol(byte[] response) throws ParseException {
        // Unlike setData, the frame starts at index 0 with no prefix, and the payload begins at
        // index 9 (1 STX + 2 id + 2 sequence + 1 status + 3 size).
        int pos = 0;

        rawData = response;

        // check start char
        if (response[pos++] != STX) {
            throw new ParseException("No STX start character");
        }

        String functionIdString = "";
        functionIdString = functionIdString.concat("" + (char) response[pos++]);
        functionIdString = functionIdString.concat("" + (char) response[pos++]);
        try {

            functionId = Integer.valueOf(functionIdString);

        } catch (Exception e) {
            throw new ParseException("Cant make functionid in response ", e);
        }

        // Same id, status and size rules as setData, but there is no four-digit size or type
        // field.
        if (functionId < 0 || functionId > (FUNCTION_ID_MAX + 48)) {
            throw new ParseException("Bad function id");
        }
        String sequenceString = "";
        sequenceString = sequenceString.concat("" + (char) response[pos++]);
        sequenceString = sequenceString.concat("" + (char) response[pos++]);
        sequenceNumber = Integer.valueOf(sequenceString);

        statusCode = response[pos++];

        statusCode = statusCode - 48;
        if (statusCode < 0 || statusCode > STATUS_CODE_MAX) {
            throw new ParseException("Bad status code");
        }

        String payloadSizeString = "";
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);
        payloadSizeString = payloadSizeString.concat("" + (char) response[pos++]);

        // A non-numeric size again falls back to 1000 and is then checked against PAYLOAD_MAX.
        int payloadSize = 1000;
        try {
            payloadSize = Integer.valueOf(payloadSizeString);
        } catch (Exception e) {
        }
        if (payloadSize < 0 || payloadSize > PAYLOAD_MAX) {
            throw new ParseException("Bad payload size");
        }
        int startpayload = pos;
        int endpayload = startpayload + payloadSize;

        try {
            payload = Arrays.copyOfRange(response, startpayload, endpayload);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ParseException("Bad payload data", e);
        }
        // There is no chart exception here: a missing EOT always fails, whatever the function id.
        if (response[startpayload + payloadSize] != EOT) { // EOT
            throw new ParseException("Bad EOT termination character");
        }
    }
}

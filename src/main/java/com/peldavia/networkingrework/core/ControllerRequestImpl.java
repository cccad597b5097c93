/*
 * Turns request fields into controller byte frames. The typed set methods store a function id, a
 * code and a payload. getRawRequest(version) then writes, in order: app id, serial, mode, STX,
 * two-digit function and sequence, code, timestamp, a 4-byte version block, a three-digit payload
 * length, the payload, EOT, then ":ip", ":port" and a final EOT. For any mode other than a space,
 * bytes 19 to 82 go through makeEncryption. getRawRequestForOldProtocol writes a shorter frame
 * with no identifiers, timestamp or encryption. Bytes given to setRawData are returned once in
 * place of either frame, then dropped.
 */
package com.peldavia.networkingrework.core;

import android.util.Log;

import com.peldavia.common.logging.Logs;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.networkingrework.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Controller Requests.
 */
public class ControllerRequestImpl implements ControllerRequest {

    private static final String TAG = ControllerRequestImpl.class.getSimpleName();

    /**
     * Default app id of 12 characters. The frame layout and the IDENTIFIERS_SIZE offset assume app
     * id, serial and mode total 19 bytes.
     */
    private String appid = "1234567891t2";
    private String code;
    private String serial = "999999";
    private String timeString = "0000000000";

    private byte[] payload;

    /**
     * A single space means no encryption. The value is compared against the ControllerRequest mode
     * markers.
     */
    private String encrytionMode = " ";
    private String localIp =  "";
    private String port = "";

    private int functionId;
    private int sequenceNumber;

    private String protocolVersion = "2";
    private String v2Padding = "ad ";
    private String v1Padding = "pad ";


    /**
     * When set, the next getRawRequest or getRawRequestForOldProtocol call returns exactly these
     * bytes and clears the field.
     */
    private byte[] rawdata;

    @Override
    public void setFunctionId(int _functionId) {
        this.functionId = _functionId;
    }

    @Override
    public int getFunctionId() {
        return this.functionId;
    }

    @Override
    public void setCode(String _code) {
        this.code = _code;
    }

    @Override
    public void setPayload(byte[] _payload) {
        this.payload = _payload;
    }

    @Override
    public void setAppId(String _appId) {
        if (_appId == null)
            this.appid = "1234567891t2";
        else
            this.appid = _appId;
    }

    @Override
    public void setSerial(String _serial) {
        this.serial = _serial;
    }

    @Override
    public void setRawData(byte[] _rawdata) {
        this.rawdata = _rawdata;
    }

    @Override
    public void setEncryptionMode(String _encrytionMode) {
        this.encrytionMode = _encrytionMode;
    }

    @Override
    public void setTimeStamp(String timeString) {
        this.timeString = timeString;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public byte[] getRawRequest(int version) {

        byte[] request;

        // You can send raw data, not good practice but possible.
        if(this.rawdata != null) {

            byte[] rawTemp = this.rawdata;

            this.rawdata = null;

            return rawTemp;

        }

        int index = 0;

        // Population payload based on the size (minimum is 32 bytes) and if we should encrypt (if so size should have 32 bytes)
        int sizeOfPayload = (payload.length < HEADER_SIZE && !(this.encrytionMode.equals(" ")) ? HEADER_SIZE : payload.length);

        // 51 bytes of fixed header fields, then the payload and the EOT byte
        int size = 51 + sizeOfPayload + 1;
        // With the default empty ip and port, this adds only the trailing EOT byte. The setters
        // add a ':' before each value.
        size += localIp.getBytes().length + port.getBytes().length + 1;

        request = new byte[size];
        System.arraycopy(appid.getBytes(), 0, request, index, appid.getBytes().length);
        index += appid.getBytes().length;


        System.arraycopy(serial.getBytes(), 0, request, index, serial.getBytes().length);
        index += serial.getBytes().length;

        System.arraycopy(encrytionMode.getBytes(), 0, request, index, encrytionMode.getBytes().length);
        index += encrytionMode.getBytes().length;

        request[index] = STX;
        index += 1;

        // Function numbers must always be two numbers
        String funcId = String.valueOf(this.functionId);
        // Keeps the last two characters of a zero-prefixed string: 4 gives "004".substring(1) =
        // "04", and 11 gives "0011".substring(2) = "11".
        funcId = ("00" + funcId).substring(funcId.length());

        request[index] = funcId.getBytes()[0]; // Function field, represents what operation is requested, must be 2 bytes
        index += 1;
        request[index] = funcId.getBytes()[1]; // Second digit of string
        index += 1;

        String seqId = String.valueOf(this.sequenceNumber);
        // Works the same way as the function id, so 100 becomes "00100".substring(3) = "00".
        seqId = ("00" + seqId).substring(seqId.length());

        request[index] = seqId.getBytes()[0]; // Sequence number 0-99, always 2 digits
        index += 1;
        request[index] = seqId.getBytes()[1]; // Second digit of sequence number
        index += 1;

        // If no encryption, we use this zero-code.
        if(this.encrytionMode.equals(" ") || this.encrytionMode.equals("+"))
            this.code = "0000000000";

        // The code must be exactly 10 bytes; any other length shifts every later field.
        System.arraycopy(code.getBytes(), 0, request, index, code.getBytes().length);
        index += code.getBytes().length;

        System.arraycopy(timeString.getBytes(), 0, request, index, timeString.getBytes().length);
        index += timeString.getBytes().length;

        // "pad " and "2" + "ad " are both 4 bytes, which keeps the header at 51 bytes for either
        // version.
        if(version == 1) {

            System.arraycopy(v1Padding.getBytes(), 0, request, index, v1Padding.getBytes().length);
            index += v1Padding.getBytes().length;

        } else if (version == 2) {

            System.arraycopy(protocolVersion.getBytes(), 0, request, index, protocolVersion.getBytes().length);
            index += protocolVersion.getBytes().length;

            System.arraycopy(v2Padding.getBytes(), 0, request, index, v2Padding.getBytes().length);
            index += v2Padding.getBytes().length;

        }

        String payloadSize = String.valueOf(payload.length);
        // Pads the length to three digits: a 5-byte payload gives "0005".substring(1) = "005".
        payloadSize = ("000" + payloadSize).substring(payloadSize.length());

        System.arraycopy(payloadSize.getBytes(), 0, request, index, payloadSize.length());
        index += payloadSize.length();

        Logs.getInstance().createLog("Payload is: " + payload.toString());

        System.arraycopy(this.payload, 0, request, index, payload.length);
        index += payload.length;

        request[index] = EOT;
        index += 1;

        byte[] localIpPort = localIp.getBytes();
        System.arraycopy(localIpPort, 0, request, index, localIpPort.length);
        index += localIpPort.length;

        localIpPort = port.getBytes();
        System.arraycopy(localIpPort, 0, request, index, localIpPort.length);
        index += localIpPort.length;

        request[index] = EOT;

        // Every mode except a space, including "+", is passed to makeEncryption.
        if(!Objects.equals(this.encrytionMode, ControllerRequest.ENCRYPTIONMODE_DONT_ENCRYPT))
            request = this.makeEncryption(request, this.encrytionMode);

        NetworkUtils.LogByteArrayToHex(request, "request");
        Log.d(TAG, new String(request));

        return request;
    }

    /**
     * Overwrites bytes 19 to 82 of the given array in place and returns it. The early return
     * checks the argument, but the choice of cipher reads the field. If any exception occurs, it
     * returns an all-zero array of the same length instead of throwing.
     */
    public synchronized byte[] makeEncryption(byte[] request, String _encryptionMode){

        try {

            if(_encryptionMode.equals(ENCRYPTIONMODE_DONT_ENCRYPT))
                return request;

            NetworkUtils.LogByteArrayToHex(request, "Before encryption");

            byte[] indexesToEncrypt;

            // Encrypts the 64 bytes following the identifiers
            indexesToEncrypt = Arrays.copyOfRange(request, IDENTIFIERS_SIZE, 83);

            byte[] encryptedData = indexesToEncrypt;

            if (this.encrytionMode.equals(ENCRYPTIONMODE_RSA)) {

                RSAHelper rsaHelper = new RSAHelper();

                encryptedData = rsaHelper.encrypt(indexesToEncrypt, RSAHelper.getPubKey());

            }

            if (this.encrytionMode.equals(ENCRYPTIONMODE_XTEA)) {

                XTEAHelper xteaHelper = new XTEAHelper();

                encryptedData = xteaHelper.encrypt(indexesToEncrypt);

            }

            // Copies the cipher output back starting at offset 19. If the output would run past
            // the end of the array, the copy throws and the catch below handles it.
            System.arraycopy(encryptedData, 0, request, IDENTIFIERS_SIZE, encryptedData.length);

            NetworkUtils.LogByteArrayToHex(request, "After encryption");

            return request;

        } catch (Exception e) {

            return new byte[request.length];

        }

    }


    @Override
    public void setReadRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setOperationRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ_OPERATION_DATA);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setAdvancedRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ_ADVANCED_DATA);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setConsuptionRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_ID_6);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }


    @Override
    public void setSetRequest(String _password, String field, String requestData) {

        this.setFunctionId(FUNCTION_SET);
        this.setCode(_password);

        // Controller clock time in whole seconds, padded on the left to 10 digits, so 12345
        // becomes "0000012345". Longer values are left unchanged.
        String timestamp = String.valueOf((ControllerConnection.getInstance().getControllerClock().getTime().getMillis()/1000l));

        if(timestamp.length() < 10)
            do {

                timestamp = "0" + timestamp;

            } while (timestamp.length() != 10);

        this.setTimeStamp(timestamp);

        Logs.getInstance().createLog(timeString);

        // Set payloads take the form field=value.
        String payload = field + "=" + requestData;

        Log.d(TAG, payload);

        this.setPayload(payload.getBytes());

    }

    @Override
    public void setEventRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ_EVENT_LOG);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setChartRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ_CHART_DATA);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setInfoRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_INFO_ITEMS);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setMinMaxRequest(String _password, String requestData) {

        this.setFunctionId(FUNCTION_READ_MIN_MAX_DEFAULT);
        this.setCode(_password);
        this.setPayload(requestData.getBytes());

    }

    @Override
    public void setDiscoveryRequest() {

        this.setFunctionId(FUNCTION_DISCOVER);
        this.setCode("0000000000");
        this.setPayload("NBE Discovery".getBytes());

    }

    @Override
    public void setRemoteSensorReadRequest() {
        // Functions 12 and 13 set no code. With mode " " or "+", getRawRequest fills in the zero
        // code.
        this.setFunctionId(12);
        this.setPayload("*".getBytes());
    }

    @Override
    public void setRemoteSensorWriteRequest(RemoteSensor sensor) {
        this.setFunctionId(13);

        // The payload reads location, then a comma, the isDead value, then ",;".
        String payloadString = sensor.getLocation();
        payloadString += ",";
        payloadString += sensor.getIsDead();
        payloadString += ",";
        payloadString += ";";

        Logs.getInstance().createLog("Remote Sensor Write: " + payloadString);

        this.setPayload(payloadString.getBytes());
    }

    @Override
    public void setF11Request(String password, String req) {

        this.setFunctionId(FUNCTION_CUSTOM_VALUES);
        this.setCode(password);
        this.setPayload(req.getBytes());

    }

    @Override
    public void setVersionListRequest(String _password) {

        this.setFunctionId(FUNCTION_INFO_VERSIONS);
        this.setCode(_password);
        this.setPayload(new String("*").getBytes());

    }

    @Override
    public void setSetRequestRaw(String password, String field, byte[] request) {

        this.setFunctionId(FUNCTION_SET);
        this.setCode(password);

        // Joins the field= prefix with the given bytes unchanged, so a binary value can follow the
        // field name.
        String fieldString = field + "=";

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {

            byteArrayOutputStream.write(fieldString.getBytes());
            byteArrayOutputStream.write(request);

        } catch (IOException e) {}

        this.setPayload(byteArrayOutputStream.toByteArray());

    }

    @Override
    public byte[] getRawRequestForOldProtocol() {

        byte[] request;

        // You can send raw data, not good practice but possible.
        if(this.rawdata != null) {

            byte[] rawTemp = this.rawdata;

            this.rawdata = null;

            return rawTemp;

        }

        int index = 0;

        int sizeOfPayload = payload.length;

        // STX, function, sequence, code and payload size, then the payload and EOT
        int size = sizeOfPayload + 19;

        request = new byte[size];

        request[index] = STX;
        index += 1;

        // Function numbers must always be two numbers
        String funcId = String.valueOf(this.functionId);
        funcId = ("00" + funcId).substring(funcId.length());

        request[index] = funcId.getBytes()[0]; // Function field, represents what operation is requested, must be 2 bytes
        index += 1;
        request[index] = funcId.getBytes()[1]; // Second digit of string
        index += 1;

        String seqId = String.valueOf(this.sequenceNumber);
        seqId = ("00" + seqId).substring(seqId.length());

        request[index] = seqId.getBytes()[0]; // Sequence number 0-99, always 2 digits
        index += 1;
        request[index] = seqId.getBytes()[1]; // Second digit of sequence number
        index += 1;

        System.arraycopy(this.code.getBytes(), 0, request, index, this.code.getBytes().length);
        index += this.code.getBytes().length;

        String payloadSize = String.valueOf(payload.length);
        payloadSize = ("000" + payloadSize).substring(payloadSize.length());

        System.arraycopy(payloadSize.getBytes(), 0, request, index, payloadSize.length());
        index += payloadSize.length();

        System.arraycopy(this.payload, 0, request, index, payload.length);
        index += payload.length;

        request[index] = EOT;

        // For function 6, the frame is logged once and then once per byte in hex.
        // Integer.toHexString sign-extends negative bytes to eight hex digits.
        if (functionId == FUNCTION_ID_6) {

            String ConsumptionRequest = new String(request);

            Logs.getInstance().createLog("Started logging consumption raw request - " + ConsumptionRequest);

            for (byte b : request) {
                String hexValue = Integer.toHexString(b);
                Logs.getInstance().createLog("ConsumptionRequest: " + ConsumptionRequest + " -- " + hexValue);
            }

        }

        return request;

    }

    public void setLocalIp(String ip) {
        Logs.getInstance().createLog("The local ip that was set in request was " + ip);
        // A ':' is added in front, so the tail of the frame reads ":ip:port" before the last EOT.
        this.localIp = ":" + ip;
    }

    @Override
    public void setPort(String port) {
        this.port = ":" + port;
    }
}

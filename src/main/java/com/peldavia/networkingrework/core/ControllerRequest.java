/*
 * Defines the contract for building controller request frames. It holds the sizes, the STX/EOT
 * framing bytes, the function ids and the one-character encryption-mode markers. Each typed
 * setXRequest method chooses a function id, a code and a payload. The caller then calls
 * getRawRequest or getRawRequestForOldProtocol to get the encoded bytes.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.model.entities.RemoteSensor;

/**
 * Controller Requests.
 */
public interface ControllerRequest {

    /**
     * ControllerRequestImpl reserves at least this many payload bytes whenever the encryption mode
     * is not a space.
     */
    int HEADER_SIZE = 32;
    /**
     * Offset where encryption starts. With the default 12-character app id, the 6-character serial
     * and the 1-character mode, 12 + 6 + 1 = 19.
     */
    int IDENTIFIERS_SIZE = 19;
    int STX = 0x0002;
    int EOT = 0x0004;

    /**
     * Function ids are written into the frame as two ASCII digits, so 0x0B is sent as "11".
     */
    int FUNCTION_DISCOVER = 0x0;
    int FUNCTION_READ = 0x1;
    int FUNCTION_SET = 0x2;
    int FUNCTION_READ_MIN_MAX_DEFAULT = 0x3;
    int FUNCTION_READ_OPERATION_DATA = 0x4;
    int FUNCTION_READ_ADVANCED_DATA = 0x5;
    int FUNCTION_ID_6 = 0x06;
    int FUNCTION_READ_CHART_DATA = 0x07;
    int FUNCTION_READ_EVENT_LOG = 0x08;
    int FUNCTION_INFO_ITEMS = 0x09;
    int FUNCTION_INFO_VERSIONS = 0x0A;
    int FUNCTION_CUSTOM_VALUES = 0x0B;

    /**
     * With " " or "+" the implementation sends a zero code. "+" still passes through
     * makeEncryption but matches neither cipher, so the bytes stay unchanged.
     */
    String ENCRYPTIONMODE_DONT_ENCRYPT = " ";
    String ENCRYPTIONMODE_RSA = "*";
    String ENCRYPTIONMODE_XTEA = "-";
    String ENCRYPTIONMODE_PLUS = "+";

    /**
     * Setters for framework fields
     */

    void setFunctionId(int _functionId);

    int getFunctionId();

    void setCode(String _code);

    void setPayload(byte[] _payload);

    void setAppId(String _appId);

    void setSerial(String _serial);

    void setRawData(byte[] _rawdata);

    void setEncryptionMode(String _encrytionMode);

    /**
     * version 1 and 2 select the 4-byte padding block that ControllerRequestImpl writes after the
     * timestamp.
     */
    byte[] getRawRequest(int version);

    byte[] getRawRequestForOldProtocol();

    void setTimeStamp(String timeString);

    void setSequenceNumber(int sequenceNumber);

    void setLocalIp(String localIp);

    void setPort(String port);

    /**
     * Setters for header fields
     */

    void setReadRequest(String password, String requestData);

    void setOperationRequest(String password, String requestData);

    void setConsuptionRequest(String password, String requestData);

    void setAdvancedRequest(String password, String requestData);

    void setEventRequest(String password, String requestData);

    void setChartRequest(String password, String requestData);

    void setInfoRequest(String password, String requestData);

    void setSetRequest(String password, String field, String data);

    void setMinMaxRequest(String password, String requestData);

    void setF11Request(String password, String requestData);

    void setVersionListRequest(String password);

    void setRemoteSensorReadRequest();

    void setRemoteSensorWriteRequest(RemoteSensor sensor);

    void setDiscoveryRequest();

    void setSetRequestRaw(String password, String field, byte[] data);
}

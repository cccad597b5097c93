/*
 * Describes a parsed controller reply. setData and setDataOldProtocol take the raw bytes for the
 * two frame formats. Header getters expose the status, the sequence number and the function id.
 * One getter for each function type decodes the payload into a map, set, list, array or string,
 * and most can throw ParseException when the payload does not match the expected shape. The reply
 * also records its receive time and the sender's IP and address.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.exception.ChecksumException;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.exception.VersionNotFoundException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller responses.
 */
public interface ControllerResponse {

    int getStatusCode();

    int getSequenceNumber();

    int getFunctionId();

    Map<String, String> getReadValues() throws ParseException;

    Map<String, String> getOperationValues() throws ParseException;

    Map<String, String> getConsuptionValues() throws ParseException;

    Set<Events> getEventValues() throws ParseException;

    String getChartValues() throws ParseException;

    List<Integer> getInfoValues() throws ParseException;

    byte[] getReadBinaryValues() throws ParseException, VersionNotFoundException, ChecksumException;

    Map<String, String> getAdvancedValues() throws ParseException;

    Map<String, String> getMinMaxValues() throws ParseException;

    String[] getDiscoveryValues() throws ParseException;

    List<ControllerVersion> getVersionListValues() throws ParseException;

    String getSingleReadValue() throws ParseException;

    String[] getF11Values() throws ParseException;

    void setData(byte[] data, int datalength) throws ParseException;

    void setDataOldProtocol(byte[] data) throws ParseException;

    byte[] getRawData();

    long getReceiveTime();

    byte[] getPayload();

    String getSenderIp();

    void setSenderIp(String senderIp);

    void setReceiveTime(long currentTimeMillis);

    InetAddress getSenderAddress();

    void setSenderAddress(InetAddress inetAddress);

    Integer[] getFunction14Values() throws ParseException;

    ArrayList<AutoTestItem> getFunction15Values() throws ParseException;

    String getRemoteSensorValues() throws ParseException;
}

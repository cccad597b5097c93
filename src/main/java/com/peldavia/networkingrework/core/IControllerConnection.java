/*
 * Declares what a controller connection offers: binding it to an Android Context and a Controller,
 * exchanging keys, disconnecting, and request methods that read versions, discovery data, graphs,
 * values, consumption, menu fields, F11 front data, events, info and network state, or write a
 * value. Every request method declares both ParseException and IOException, so callers must handle
 * a failed transport and an unparseable reply. DataHandler's runnable catches each one and counts
 * either toward its error limit.
 */
package com.peldavia.networkingrework.core;

import android.content.Context;

import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.ControllerNetworkState;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IControllerConnection
{
    /**************************************************************************************************
     * HELPER METHODS
     **************************************************************************************************/
    void setControllerConnection(Context activity, Controller controller);

    boolean connectedOnAppRelay();

    /**************************************************************************************************
     * CONTROLLER CONNECTION
     **************************************************************************************************/
    int exchangeKeys(boolean sendDecrypted) throws Exception;

    /**
     * Declares no checked exception, so callers can tear down the connection without a try block.
     */
    void disconnect();

    /**************************************************************************************************
     * CONTROLLER VERSION
     **************************************************************************************************/
    List<ControllerVersion> requestVersionList() throws ParseException, IOException;

    /**************************************************************************************************
     * REST API STUFFS
     **************************************************************************************************/
    String[] requestDiscovery() throws ParseException, IOException;

    /**
     * Unlike the other reads, this returns the reply as one String and not as a parsed map.
     */
    String requestGraph(String mappings) throws ParseException, IOException;

    Map<String, String> requestRead(String mappings) throws ParseException, IOException;

    /**
     * There are two overloads: this one takes only an id and a value, the next also takes a group,
     * and both report the outcome as a boolean.
     */
    boolean requestSet(String id, String value) throws ParseException, IOException;

    boolean requestSet(String id, String value, String group) throws ParseException, IOException;

    /**************************************************************************************************
     * CONSUMPTION DATA
     **************************************************************************************************/
    Map<String, String> requestConsumption(String mappings) throws ParseException, IOException;

    /**************************************************************************************************
     * MENU FIELD DATA
     **************************************************************************************************/
    Map<String, String> requestOperation(String mappings) throws ParseException, IOException;

    /**
     * requestOperation, requestAdvanced and requestMinMax share one signature, taking a mappings
     * string and returning a String-to-String map; DataHandler passes "*" to requestOperation.
     */
    Map<String, String> requestAdvanced(String mappings) throws ParseException, IOException;

    Map<String, String> requestMinMax(String mappings) throws ParseException, IOException;

    /**
     * Takes no mappings argument, unlike the map-returning requests above it.
     */
    Map<String, String> requestF11Identified() throws ParseException, IOException;

    //Reads the front tile data as an array
    String[] readF11() throws ParseException, IOException;

    /**************************************************************************************************
     * CONTROLLER PUSHED DATA
     **************************************************************************************************/
    /**
     * This will return a set of all of the events.
     *
     * @param mappings The mappings
     * @return An unordered set of Events.
     * @throws ParseException
     * @throws IOException
     */
    Set<Events> requestEvents(String mappings) throws ParseException, IOException;

    /**
     * Returns the values as a List of Integers; DataRunnable.dispatchinfo carries an Integer
     * ArrayList to listeners under KEY_DATA.
     */
    List<Integer> requestInfo() throws ParseException, IOException;

    /**************************************************************************************************
     * CONTROLLER STATE DATA
     **************************************************************************************************/
    ControllerNetworkState getControllerNetworkState() throws ParseException, IOException;

    Map<String, String> getOutputMappings() throws ParseException, IOException;
}

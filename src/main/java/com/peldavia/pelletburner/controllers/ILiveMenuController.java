/*
 * Reads the current values for one live menu entry from the controller as a map of strings.
 */
package com.peldavia.pelletburner.controllers;

import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.adaptors.LiveMenuAdapter;

import java.io.IOException;
import java.util.Map;

public interface ILiveMenuController {
    Map<String,String> readNewValue(LiveMenuAdapter.GetUdpDataModal model) throws IOException, ParseException;
}

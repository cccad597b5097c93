/*
 * Manages remote sensors: add, discover, read values, remove, and rename; reading, removing and
 * renaming can fail with IOException or ParseException.
 */
package com.peldavia.pelletburner.controllers;

import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;

public interface IRemoteSensorController {
    void addSensor(RemoteSensor sensor);
    ArrayList<RemoteSensor> discoverSensors();
    ArrayList<RemoteSensor> readValues() throws IOException, ParseException;
    void removeSensor(RemoteSensor sensor) throws IOException, ParseException;
    int setName(RemoteSensor newName) throws IOException, ParseException;
}

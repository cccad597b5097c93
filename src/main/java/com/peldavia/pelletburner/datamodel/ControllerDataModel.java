/*
 * Keeps the latest controller data in one shared instance: menu fields keyed by menu and name, a
 * growing event list, a replaced info list, and operation and front maps merged so newer entries
 * win. Menus are loaded whole with updateMenus and later changed one value at a time with
 * updateSingle. Front updates stamp a time that getUpdatedDelta measures from.
 */
package com.peldavia.pelletburner.datamodel;

import com.peldavia.model.entities.Events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Model used for all incoming data from the controller, refreshing and holding state.
 */
@SuppressWarnings("CanBeFinal")
public class ControllerDataModel implements IControllerDataModel {

    /**
     * Created on the first getInstance call; every caller after that shares the same maps and
     * lists.
     */
    private static ControllerDataModel instance;

    //Time of the last F11 data update
    private long lastUpdatedF11 = 0;

    private ArrayList<Events> eventsData = new ArrayList<>();
    private List<Integer> infoData = new ArrayList<>();

    private Map<String, MenuField> menuData = new HashMap<>();
    private Map<String, String> operationData = new HashMap<>(); //TODO: Identify what this covers
    private Map<String, String> frontData = new HashMap<>();

    private ControllerDataModel() {

    }

    public static ControllerDataModel getInstance() {
        if (instance == null) {
            instance = new ControllerDataModel();
        }
        return instance;
    }

    /**
     * Builds the menuData key; for example, menu "boiler" and name "timer" give "boiler.timer",
     * and getMenu relies on this dot separator.
     */
    public static String parseFieldKey(MenuField field) {
        return field.getMenu() + "." + field.getName();
    }

    @Override
    public void updateSingle(String field, String value) {
        // The key must have been stored by updateMenus first, because get returns null for a key
        // it has never seen.
        menuData.get(field).setLastRead(new Date().getTime());
        menuData.get(field).setValue(value);
    }

    @Override
    public void updateMenus(ArrayList<MenuField> fields) {
        for (MenuField field : fields) {
            menuData.put(parseFieldKey(field), field);
        }
    }

    public void updateEvents(ArrayList<Events> events) {
        eventsData.addAll(events);
    }

    public void updateEvents(HashSet<Events> events) {
        eventsData.addAll(events);
    }

    /**
     * Clears before adding, so only the latest set of info codes is kept, unlike the events, which
     * keep accumulating.
     */
    public void updateInfoMessages(List<Integer> infoData) {
        this.infoData.clear();
        this.infoData.addAll(infoData);
    }

    public List<Integer> getInfoData() {
        return infoData;
    }

    /**
     * Returns the live list, so callers see events added later.
     */
    public ArrayList<Events> getEventData() {
        return eventsData;
    }

    public void updateOperation(Map<String, String> operationData) {
        this.operationData.putAll(operationData);
    }

    public Map<String, String> getOperationData() {
        return operationData;
    }

    @Override
    public ArrayList<MenuField> getMenu(String menu) {
        ArrayList<MenuField> values = new ArrayList<>();

        for (Map.Entry<String, MenuField> pair : menuData.entrySet()) {
            String key = pair.getKey();
            // Matching the menu name plus a dot keeps "weather" from also picking up "weather2"
            // fields.
            if (key.startsWith(menu + ".")) {
                values.add(pair.getValue());
            }
        }
        return values;
    }

    public void updateFrontData(Map<String, String> f11Data) {
        this.frontData.putAll(f11Data);
        lastUpdatedF11 = new Date().getTime();
    }

    public void updateFrontDataTime() {
        lastUpdatedF11 = new Date().getTime();
    }


    public Map<String, MenuField> getMenuData() {
        return menuData;
    }

    @Override
    public Map<String, String> getFrontData() {
        return frontData;
    }

    /**
     * Milliseconds since the last front update; before any update, lastUpdatedF11 is zero, so this
     * is the full current epoch time.
     */
    public long getUpdatedDelta() {
        long now = new Date().getTime();
        return now - lastUpdatedF11;
    }

}

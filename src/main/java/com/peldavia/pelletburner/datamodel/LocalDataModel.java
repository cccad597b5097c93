/*
 * Holds locally kept controller data in one shared instance, with the same menu storage and lookup
 * as ControllerDataModel plus merged operation, front and misc maps. Each front update also caches
 * the "wifi.router" value as the current controller network. Misc data decides what
 * getExpansionEnabled reports.
 */
package com.peldavia.pelletburner.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("All")
public class LocalDataModel implements IControllerDataModel {

    private static LocalDataModel instance;

    private Map<String, MenuField> menuData = new HashMap<>();
    private Map<String, String> operationData = new HashMap<>(); //TODO: Identify what this covers
    private Map<String, String> frontData = new HashMap<>();
    private Map<String, String> miscData = new HashMap<>();

    /**
     * Empty until the first front update; after that, it holds whatever "wifi.router" maps to in
     * the merged front map, or null if that key has never arrived.
     */
    private String currentControllerNetwork = "";

    private LocalDataModel() {

    }

    public static LocalDataModel getInstance() {
        if (instance == null) {
            instance = new LocalDataModel();
        }
        return instance;
    }

    public static String parseFieldKey(MenuField field) {
        return field.getMenu() + "." + field.getName();
    }

    @Override
    public void updateSingle(String field, String value) {
        // As in ControllerDataModel, the field must already have been loaded through updateMenus,
        // or get returns null.
        menuData.get(field).setLastRead(new Date().getTime());
        menuData.get(field).setValue(value);
    }

    @Override
    public void updateMenus(ArrayList<MenuField> fields) {
        for (MenuField field : fields) {
            menuData.put(parseFieldKey(field), field);
        }
    }

    public Map<String, MenuField> getMenuData() {
        return menuData;
    }

    public void updateOperation(Map<String, String> operationData) {
        this.operationData.putAll(operationData);
    }

    public void updateMisc(Map<String, String> miscData) {
        this.miscData.putAll(miscData);
    }

    public Map<String, String> getMiscData() {
        return miscData;
    }

    public Map<String, String> getOperationData() {
        return operationData;
    }

    @Override
    public ArrayList<MenuField> getMenu(String menu) {
        ArrayList<MenuField> values = new ArrayList<>();

        for (Map.Entry<String, MenuField> pair : menuData.entrySet()) {
            String key = pair.getKey();
            if (key.startsWith(menu + ".")) {
                values.add(pair.getValue());
            }
        }
        return values;
    }

    public void updateFrontData(Map<String, String> f11Data) {
        frontData.putAll(f11Data);
        // Read from the merged map rather than from f11Data, so an update without "wifi.router"
        // keeps the earlier network.
        currentControllerNetwork = frontData.get("wifi.router");
    }

    public String getCurrentControllerNetwork() {
        return currentControllerNetwork;
    }

    @Override
    public Map<String, String> getFrontData() {
        return frontData;
    }

    /**
     * Gives "0" when misc data has no expansion_module key; otherwise it returns the stored string
     * unchanged.
     */
    public String getExpansionEnabled() {
        if (!getMiscData().containsKey("expansion_module")) {
            return "0";
        }
        return getMiscData().get("expansion_module");
    }

}

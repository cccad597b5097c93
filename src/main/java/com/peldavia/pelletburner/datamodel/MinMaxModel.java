/*
 * Holds min/max limit records from the controller in one shared list that set replaces whole;
 * lookups scan it linearly by menu, or by menu and field name.
 */
package com.peldavia.pelletburner.datamodel;

import com.peldavia.model.entities.MinMax;

import java.util.ArrayList;

/**
 * Model used for all incoming minMax data from the controller.
 */
public class MinMaxModel {

    private static MinMaxModel instance;
    private static final String TAG = MinMaxModel.class.getSimpleName();

    private ArrayList<MinMax> minMaxDataSet = new ArrayList<>();

    private MinMaxModel() {

    }

    public static MinMaxModel getInstance() {
        if (instance == null) {
            instance = new MinMaxModel();
        }
        return instance;
    }

    public ArrayList<MinMax> getMenu(String menu) {
        ArrayList<MinMax> returnList = new ArrayList<>();
        for (MinMax mm : minMaxDataSet) {
            if (mm.getMenu().equals(menu)) {
                returnList.add(mm);
            }
        }
        return returnList;
    }

    public MinMax getSingle(String menu, String field) {
        for (MinMax mm : minMaxDataSet) {
            if (mm.getMenu().equals(menu) && mm.getName().equals(field)) {
                return mm;
            }
        }
        // With no match, a new MinMax with zero values is returned instead of null; it is not
        // added to the list.
        return new MinMax(field, 0.0d, 0.0d, 0.0d, 0);
    }

    public void set(ArrayList<MinMax> values) {
        // Keeps the caller's list object itself, so later changes made through that reference show
        // up here.
        this.minMaxDataSet = values;
    }

}

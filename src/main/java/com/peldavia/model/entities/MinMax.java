package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Limits of a controller setting (function 3: "min,max,default,decimals").
 */
public class MinMax implements Parcelable {
    private String menu;
    private String name;
    private double min;
    private double max;
    private double defaultValue;
    private int decimals;

    public MinMax() {
    }

    public MinMax(String name, double min, double max, double defaultValue, int decimals) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.decimals = decimals;
    }

    protected MinMax(Parcel in) {
        menu = in.readString();
        name = in.readString();
        min = in.readDouble();
        max = in.readDouble();
        defaultValue = in.readDouble();
        decimals = in.readInt();
    }

    public static final Creator<MinMax> CREATOR = new Creator<MinMax>() {
        @Override
        public MinMax createFromParcel(Parcel in) {
            return new MinMax(in);
        }

        @Override
        public MinMax[] newArray(int size) {
            return new MinMax[size];
        }
    };

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setDefaultValue(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(menu);
        dest.writeString(name);
        dest.writeDouble(min);
        dest.writeDouble(max);
        dest.writeDouble(defaultValue);
        dest.writeInt(decimals);
    }
}

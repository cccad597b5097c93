/*
 * Represents one controller setting, identified by its menu and name, with its min/max limits,
 * current string value and last read time. It can be passed between Android components as a
 * Parcelable. Equality and hashing use only menu and name, so two fields with different values
 * still count as the same setting.
 */
package com.peldavia.pelletburner.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldavia.model.entities.MinMax;

import java.util.Objects;

public class MenuField implements Parcelable {

    /** unique together with name */
    private String menu;

    /** unique together with menu */
    private String name;

    private MinMax minMax;
    private String value;
    private long lastRead;

    public MenuField(String menu, String name) {
        this.menu = menu;
        this.name = name;
    }

    public MenuField(String menu, String name, MinMax minMax) {
        this.menu = menu;
        this.name = name;
        this.minMax = minMax;
    }

    public MenuField(String menu, String name, MinMax minMax, String value, long lastRead) {
        this.menu = menu;
        this.name = name;
        this.minMax = minMax;
        this.value = value;
        this.lastRead = lastRead;
    }

    /**
     * Must read in the order writeToParcel writes: menu, name, minMax, lastRead, value; any change
     * to one side shifts every later field.
     */
    protected MenuField(Parcel in) {
        menu = in.readString();
        name = in.readString();
        minMax = in.readParcelable(MinMax.class.getClassLoader());
        lastRead = in.readLong();
        value = in.readString();
    }

    /**
     * Android uses this to rebuild MenuField objects and arrays from a Parcel.
     */
    public static final Creator<MenuField> CREATOR = new Creator<MenuField>() {
        @Override
        public MenuField createFromParcel(Parcel in) {
            return new MenuField(in);
        }

        @Override
        public MenuField[] newArray(int size) {
            return new MenuField[size];
        }
    };

    public String getMenu() {
        return menu;
    }

    public String getName() {
        return name;
    }

    public MinMax getMinMax() {
        return minMax;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(menu);
        dest.writeString(name);
        dest.writeParcelable(minMax, flags);
        dest.writeLong(lastRead);
        dest.writeString(value);
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof MenuField)) {
            return false;
        }

        MenuField field = (MenuField) o;

        // Value, limits and read time are left out, so a hash set keeps one entry per menu and
        // name.
        return Objects.equals(menu, field.menu) && Objects.equals(name, field.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hash-based collections
        // consistent with equality.
        return Objects.hash(menu, name);
    }
}

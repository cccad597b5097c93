package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One output of the controller's auto test (function 15): result 0 = passed.
 */
public class AutoTestItem implements Parcelable {
    private int id;
    private String name;
    private int milliAmps;
    private int result;

    public AutoTestItem(int id, String name, int milliAmps, int result) {
        this.id = id;
        this.name = name;
        this.milliAmps = milliAmps;
        this.result = result;
    }

    protected AutoTestItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readInt(), in.readInt());
    }

    public static final Creator<AutoTestItem> CREATOR = new Creator<AutoTestItem>() {
        @Override
        public AutoTestItem createFromParcel(Parcel in) {
            return new AutoTestItem(in);
        }

        @Override
        public AutoTestItem[] newArray(int size) {
            return new AutoTestItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(milliAmps);
        dest.writeInt(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public int getMilliAmps() {
        return milliAmps;
    }

    public int getResult() {
        return result;
    }
}

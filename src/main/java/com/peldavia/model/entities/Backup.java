package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A controller configuration backup in the cloud (configbackup.php list entry).
 */
public class Backup implements Parcelable {
    private int id;
    private String name;
    private String date;
    private int progress;

    public Backup(int id, String name, String date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    protected Backup(Parcel in) {
        id = in.readInt();
        name = in.readString();
        date = in.readString();
        progress = in.readInt();
    }

    public static final Creator<Backup> CREATOR = new Creator<Backup>() {
        @Override
        public Backup createFromParcel(Parcel in) {
            return new Backup(in);
        }

        @Override
        public Backup[] newArray(int size) {
            return new Backup[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeInt(progress);
    }
}

/*
 * Parcelable snapshot of one remote temperature sensor, holding its reading, seconds since the
 * last reading, MAC, location, status counters and timeout. The two public constructors serve
 * different sources: one takes a battery value and a maximum timeout, the other takes a location
 * and counters. The battery percentage is computed from the transmission counter rather than read
 * from the stored battery field.
 */
package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteSensor implements Parcelable {
    /**
     * Transmission count at which getBattery reaches zero.
     */
    private final int BATTERY_FIVE_PERCENT = 39000;
    private double temp;
    private int secondsSinceLastReading;
    private String mac;
    private String location;

    private int isDead = 0;
    /**
     * Starts at -1, and with that value getBattery returns 100.0.
     */
    private int transmissionsSent = -1;
    private int runtime = 0;
    private int timeout = 0;
    private double battery;

    public RemoteSensor(double temp, int secondsSinceLastReading, String mac, double battery, int maxTimeout) {
        this.temp = temp;
        this.secondsSinceLastReading = secondsSinceLastReading;
        this.mac = mac;
        this.battery = battery;
        timeout = maxTimeout;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected RemoteSensor(Parcel in) {
        location = in.readString();
        temp = in.readDouble();
        secondsSinceLastReading = in.readInt();
        mac = in.readString();
        isDead = in.readInt();
        transmissionsSent = in.readInt();
        runtime = in.readInt();
        timeout = in.readInt();
        battery = in.readDouble();
    }

    public static final Creator<RemoteSensor> CREATOR = new Creator<RemoteSensor>() {
        @Override
        public RemoteSensor createFromParcel(Parcel in) {
            return new RemoteSensor(in);
        }

        @Override
        public RemoteSensor[] newArray(int size) {
            return new RemoteSensor[size];
        }
    };

    /**
     * Leaves battery at 0.0 and location is set here, unlike in the other public constructor.
     */
    public RemoteSensor(String location, double temp, int secondsSinceLastReading, String mac, int isDead, int transmissionsSent, int runtime, int timeout) {
        this.location = location;
        this.temp = temp;
        this.secondsSinceLastReading = secondsSinceLastReading;
        this.mac = mac;
        this.isDead = isDead;
        this.transmissionsSent = transmissionsSent;
        this.runtime = runtime;
        this.timeout = timeout;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        dest.writeDouble(temp);
        dest.writeInt(secondsSinceLastReading);
        dest.writeString(mac);
        dest.writeInt(isDead);
        dest.writeInt(transmissionsSent);
        dest.writeInt(runtime);
        dest.writeInt(timeout);
        dest.writeDouble(battery);
    }

    public void setTransmissionsSent(int transmissionsSent){
        this.transmissionsSent = transmissionsSent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getTemp() {
        return temp;
    }

    public int getSecondsSinceLastReading() {
        return secondsSinceLastReading;
    }

    public String getMac() {
        return mac;
    }

    public String getLocation() {
        return location;
    }

    public int getIsDead() {
        return isDead;
    }

    public void setIsDead(int isLive) {
        this.isDead = isLive;
    }

    public int getTransmissionsSent() {
        return transmissionsSent;
    }

    public int getRuntime() {
        return runtime;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Computes 100 minus transmissionsSent as a percentage of 39000, then rounds to one decimal by
     * scaling by 10. For 1000 transmissions, 100 - 2.564 = 97.436, which scales to 974.36, rounds
     * to 974 and gives 97.4. Counts above 39000 give negative results.
     */
    public double getBattery() {
        float battery_local = (100 - ((float)transmissionsSent * 100 / BATTERY_FIVE_PERCENT));
        int iDigits = (int) Math.pow(10, 1);
        return (double) Math.round(battery_local * iDigits) / iDigits;
    }
}

/*
 * Represents one row of an event list: date, time, two values, a unit, a type code, text, a header
 * flag and a limit-line position. The row is passed between Android components as a Parcelable. A
 * static map from event type code to drawable resource is shared by all instances and filled on
 * the first lookup. The getters for FirstValue and EventText return "" in place of null.
 */
package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldavia.model.R;

import java.util.HashMap;

public class Events implements Parcelable {

    //region Properties
    public String Date;
    public String Time;
    public String FirstValue;
    public String SecondValue;
    public String EventUnit;
    public Integer EventType;
    public String EventText;
    /**
     * Starts as false but can become null through setIsHeader or when read from a Parcel.
     */
    public Boolean isHeader = false;
    /**
     * Static and shared by every instance. It is filled by SetEventImagesFromImagesID, and the
     * capacity of 7 is only a starting size that the map grows past.
     */
    public static HashMap<Integer, Integer> HashMapEventImages = new HashMap<Integer, Integer>(7);


    private int limitLinePos;
//endregion

    //region Constructor
    public Events() {

    }

    /**
     * Must read in exactly the order writeToParcel writes. A marker byte of 0 means EventType is
     * null; otherwise an int follows.
     */
    protected Events(Parcel in) {
        Date = in.readString();
        Time = in.readString();
        FirstValue = in.readString();
        SecondValue = in.readString();
        EventUnit = in.readString();
        if (in.readByte() == 0) {
            EventType = null;
        } else {
            EventType = in.readInt();
        }
        EventText = in.readString();
        byte tmpIsHeader = in.readByte();
        // Decodes 0 as null and 1 as true. Any other byte, including the 2 that writeToParcel uses
        // for false, reads as false.
        isHeader = tmpIsHeader == 0 ? null : tmpIsHeader == 1;
        limitLinePos = in.readInt();
    }
    //endregion

    //region  parcelable
    public static final Creator<Events> CREATOR = new Creator<Events>() {
        @Override
        public Events createFromParcel(Parcel in) {
            return new Events(in);
        }

        @Override
        public Events[] newArray(int size) {
            return new Events[size];
        }
    };
    //endregion

    //region Methods
    public static void SetEventImagesFromImagesID() {

        // Several codes share a drawable: 6 and 7 both map to six, and 2 and 9 both map to two.
        // Calling this again only overwrites the entries with the same values.
        HashMapEventImages.put(0, R.drawable.zero);
        HashMapEventImages.put(2, R.drawable.two);
        HashMapEventImages.put(20, R.drawable.twenty);
        HashMapEventImages.put(3, R.drawable.three);
        HashMapEventImages.put(6, R.drawable.six);
        HashMapEventImages.put(7, R.drawable.six);
        HashMapEventImages.put(1, R.drawable.one);
        HashMapEventImages.put(4, R.drawable.four);
        HashMapEventImages.put(5, R.drawable.five);
        HashMapEventImages.put(9, R.drawable.two);

    }

    public static Integer getEventImagesFromImagesID(int key) {
        // Fills the map on the first call. A missing key falls back to R.drawable.zero, so key 8
        // gives zero while key 7 gives six.
        if (HashMapEventImages.size() == 0) SetEventImagesFromImagesID();
        Integer Ix = HashMapEventImages.get(key);
        if (Ix == null) {
            Ix = R.drawable.zero;
        }
        return Ix;
    }


    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public int getLimitLinePos() {
        return limitLinePos;
    }

    public void setLimitLinePos(int limitLinePos) {
        this.limitLinePos = limitLinePos;
    }

    //endregion

    //region Getter / Setter

    public Integer getEventType() {
        return EventType;
    }

    public void setEventType(Integer eventType) {
        EventType = eventType;
    }

    public String getFirstValue() {
        // Returns "" in place of null. getSecondValue has no such guard and can return null.
        if (FirstValue == null) {
            return "";
        } else {
            return FirstValue;
        }

    }

    public void setFirstValue(String firstValue) {
        FirstValue = firstValue;
    }

    public Boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(Boolean header) {
        isHeader = header;
    }

    public String getEventText() {
        if (EventText == null) {
            return "";
        } else {
            return EventText;
        }
    }

    public void setEventText(String eventText) {
        EventText = eventText;
    }

    public void setEventUnit(String eventUnit) {
        EventUnit = eventUnit;
    }

    public String getSecondValue() {
        return SecondValue;
    }
//endregion

//region Parcel writing

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Date);
        dest.writeString(Time);
        dest.writeString(FirstValue);
        dest.writeString(SecondValue);
        dest.writeString(EventUnit);
        // Writes a presence byte before the int so that a null EventType survives the round trip.
        if (EventType == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(EventType);
        }
        dest.writeString(EventText);
        // Encodes null as 0, true as 1 and false as 2, matching the decode in the Parcel
        // constructor.
        dest.writeByte((byte) (isHeader == null ? 0 : isHeader ? 1 : 2));
        dest.writeInt(limitLinePos);
    }
//endregion

}

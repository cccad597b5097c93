/*
 * Describes one boiler controller and the address used to reach it. That address is either the
 * local access-point address or an apprelay host chosen from the last digit of the serial. The
 * static builders and private constructors pick one of the two, and swapToLocal and swapToAppRelay
 * can switch it later. isAccessPoint then tells which one is in use by comparing addresses. The
 * object moves between Android components as a Parcelable, and writeToParcel and the Parcel
 * constructor share a single field order.
 */
package com.peldavia.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Controller implements Parcelable {

    public static final int BOILER_TYPE_V13 = 1;
    public static final int BOILER_TYPE_V7 = 2;
    public static final int BOILER_TYPE_V10 = 3;
    // System property "controller.host" (tests, local stand-in) replaces the access-point and the app-relay address
    public static final String CONTROLLER_DEFAULT_IP = System.getProperty("controller.host", "192.168.4.1");
    public static final String SSID_PREFIX = "RTB-";

    /**
     * Package-private so ControllerAccessPoint can assign it directly. The one-argument
     * constructor leaves it as "".
     */
    String ip = "";
    private String serial = "";
    private String password = "";
    private int type = BOILER_TYPE_V13;
    private AccountType accountType = AccountType.standard;
    private int majorVersion;
    private int minorVersion;
    private int build;

    /**
     * Uses the given address as is. Type stays BOILER_TYPE_V13, the versions stay 0 and the
     * password stays "".
     */
    public Controller(String serial, String appRelayAddress) {
        this.serial = serial;
        this.ip = appRelayAddress;
    }

    //Build a controller object behind the cloud
    public static Controller buildAppRelay(String serial) {
        return new Controller(serial, getAppRelayAddress(serial));
    }

    public static Controller buildAppRelay(String serial, int type, int majorVersion, int minorVersion, int build) {
        // Unlike the overload below, this one leaves the password as "".
        return new Controller(serial, type, majorVersion, minorVersion, build, false);
    }

    public static Controller buildAppRelay(String serial, int type, int majorVersion, int minorVersion, int build, String password) {
        return new Controller(serial, type, majorVersion, minorVersion, build, false, password);
    }


    //Builds a controller object behind ip 192.168.4.1
    public static Controller buildLocal(String serial, int type, int majorVersion, int minorVersion, int build, String password) {
        return new Controller(serial, type, majorVersion, minorVersion, build, true, password);
    }

    // Picks the apprelay server from the last digit of the serial; digits 0 and 2 are moved to servers 1 and 3
    private static String getAppRelayAddress(String serial) {
        // The property is checked first, so when it is set, every serial maps to the same host.
        if (System.getProperty("controller.host") != null) {
            return System.getProperty("controller.host");
        }
        // A null or empty serial falls back to server 2 instead of being parsed.
        if (serial == null || serial.equals("")) {
            return "apprelay2.boiler-service.example";
        }
        String last = serial.substring(serial.length() - 1);
        // Integer.parseInt throws NumberFormatException if the serial ends in anything other than
        // a digit. Worked examples: "12345" gives apprelay5, "12340" gives apprelay1, and "12342"
        // gives apprelay3.
        int lastNum = Integer.parseInt(last);
        if (lastNum == 0) {
            lastNum = 1;
        }
        if (lastNum == 2) {
            lastNum = 3;
        }
        return "apprelay" + lastNum + ".boiler-service.example";
    }

    /**
     * Shares its address choice with the seven-argument constructor below, but leaves the password
     * as "".
     */
    private Controller(String serial, int type, int majorVersion, int minorVersion, int build, boolean isAccessPoint) {
        this.serial = serial;
        if (isAccessPoint) {
            ip = CONTROLLER_DEFAULT_IP;
        } else {
            ip = getAppRelayAddress(serial);
        }
        this.type = type;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.build = build;
    }

    private Controller(String serial, int type, int majorVersion, int minorVersion, int build, boolean isAccessPoint, String password) {
        this.serial = serial;
        if (isAccessPoint) {
            ip = CONTROLLER_DEFAULT_IP;
        } else {
            ip = getAppRelayAddress(serial);
        }
        this.type = type;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.build = build;
        this.password = password;
    }

    public Controller(String serial) {
        this.serial = serial;
    }

    /**
     * Must read in exactly the order writeToParcel writes: serial, ip, password, type, account
     * type name, major, minor, build. AccountType.valueOf throws IllegalArgumentException for a
     * name that is not an enum constant.
     */
    protected Controller(Parcel in) {
        this.serial = in.readString();
        this.ip = in.readString();
        this.password = in.readString();
        this.type = in.readInt();
        this.accountType = AccountType.valueOf(in.readString());
        this.majorVersion = in.readInt();
        this.minorVersion = in.readInt();
        this.build = in.readInt();
    }

    public static final Creator<Controller> CREATOR = new Creator<Controller>() {
        @Override
        public Controller createFromParcel(Parcel in) {
            return new Controller(in);
        }

        @Override
        public Controller[] newArray(int size) {
            return new Controller[size];
        }
    };

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public boolean isAccessPoint() {
        // When controller.host is set, the access-point address and the relay address are the same
        // string, so this also returns true for controllers built for the relay.
        return this.ip.equals(CONTROLLER_DEFAULT_IP);
    }

    public String getVersionString() {
        // For example, major 2, minor 5 and build 13 give "v2.5.13", while getVersion gives "2.5".
        return "v" + this.majorVersion + "." + this.minorVersion + "." + this.build;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public String getVersion() {
        return majorVersion + "." + minorVersion;
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    private String sanitizeSerial(String serial) {
        if (serial.startsWith(SSID_PREFIX)) {
            // String.replace removes every occurrence of the prefix, not only the leading one. For
            // example, "RTB-1234" becomes "1234".
            serial = serial.replace(SSID_PREFIX, "");
        }
        return serial;
    }

    public String getSerial() {
        // Only the returned value is stripped. The stored field keeps any prefix, and
        // getAccessPoint and swapToAppRelay use that stored value.
        return sanitizeSerial(serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public enum AccountType {
        standard, beta, alpha
    }

    public String getAccessPoint() {
        // The check uses contains, so the prefix counts anywhere in the serial: "1234" becomes
        // "RTB-1234", and "RTB-1234" is returned unchanged.
        if (!this.serial.contains(Controller.SSID_PREFIX)) {
            return Controller.SSID_PREFIX + this.serial;
        }
        return this.serial;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void swapToLocal() {
        this.ip = CONTROLLER_DEFAULT_IP;
    }

    public void swapToAppRelay() {
        // Recomputes the host from the stored serial, so the same digit rules and property
        // override apply as at construction.
        this.ip = getAppRelayAddress(this.serial);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serial);
        dest.writeString(this.ip);
        dest.writeString(this.password);
        dest.writeInt(this.type);
        // Writes the enum by name so the Parcel constructor can restore it with valueOf.
        dest.writeString(this.accountType.name());
        dest.writeInt(this.majorVersion);
        dest.writeInt(this.minorVersion);
        dest.writeInt(this.build);
    }
}

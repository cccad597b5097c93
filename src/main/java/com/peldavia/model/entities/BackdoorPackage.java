/*
 * Models one installable package entry: a display title, an optional description, an Android
 * package name, a base file name from which both the .apk and .png names are derived, and an
 * install status taken from the STATUS_ constants. The constructor leaves status unset, so a new
 * entry starts at STATUS_NOT_INSTALLED (0).
 */
package com.peldavia.model.entities;

public class BackdoorPackage {

    public final static int STATUS_NOT_INSTALLED = 0;
    public final static int STATUS_DOWNLOADING = 1;
    public final static int STATUS_INSTALLING = 2;
    public final static int STATUS_INSTALLED = 3;
    public final static int STATUS_ERROR = 4;

    private String title;
    private String description;
    private String packageName;
    private String fileName;
    /**
     * Nothing checks that this value is one of the STATUS_ constants.
     */
    private int status;

    public BackdoorPackage(String title, String fileName, String packageName) {
        this.title = title;
        this.fileName = fileName;
        this.packageName = packageName;
    }

    /**
     * Appends the suffix on every call, so the constructor must receive the bare base name: "tool"
     * gives "tool.apk", while "tool.apk" would give "tool.apk.apk".
     */
    public String getFileName() {
        return fileName + ".apk";
    }

    public String getImageName(){
        return fileName + ".png";
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

}

package com.peldavia.common;

import org.joda.time.DateTime;

public class Authentication {
    private static Authentication ourInstance = new Authentication();
    private static final String SMITH_PASSWORD = "911";
    private static final String NBE_PASSWORD = "nbe911";
    private static final int TIMEOUT_INTERVAL = 10;
    public static final String NONE = "";
    public static final String SMITH = "smith";
    public static final String NBE = "nbe";

    private String currentAuthLevel = NONE;
    private DateTime timeout;

    private Authentication() {
        resetAuthTimeout();
    }

    public static Authentication getInstance() {
        return ourInstance;
    }

    public String getCurrentAuthLevel(){
        if(timeout != null){
            if(DateTime.now().isAfter(timeout)) {
                currentAuthLevel = NONE;
            }
        }
        return currentAuthLevel;
    }

    public boolean setPassword(String password) {
        if (password.equals(SMITH_PASSWORD)) {
            currentAuthLevel = SMITH;
            resetAuthTimeout();
            return true;
        } else if (password.equals(NBE_PASSWORD)) {
            currentAuthLevel = NBE;
            resetAuthTimeout();
            return true;
        } else {
            currentAuthLevel = NONE;
            return false;
        }
    }

    public void resetAuthTimeout(){
        timeout = DateTime.now().plusMinutes(TIMEOUT_INTERVAL);
    }
}

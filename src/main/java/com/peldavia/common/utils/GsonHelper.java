/*
 * Returns a new default Gson object on every call, not a shared one.
 */
package com.peldavia.common.utils;

import com.google.gson.Gson;

public class GsonHelper {

    public static Gson getInstance() {
        return new Gson();
    }

}

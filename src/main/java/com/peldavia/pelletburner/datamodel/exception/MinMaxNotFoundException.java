/*
 * Checked exception whose message names the missing MinMax entry as "menu.field", for example
 * "MinMax entry not found for boiler.temp".
 */
package com.peldavia.pelletburner.datamodel.exception;

public class MinMaxNotFoundException extends Exception {
    public MinMaxNotFoundException(String menu, String field) {
        super("MinMax entry not found for " + menu + "." + field);
    }
}

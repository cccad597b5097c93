/*
 * Keeps one process-wide XTEA key in a static field and runs XTEA encryption and decryption over
 * whole byte arrays with it. setKey or loadKey must run before encrypt or decrypt, and every
 * XTEAHelper instance uses the same key.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.common.logging.Logs;

import org.apache.commons.lang3.RandomStringUtils;

import java.security.SecureRandom;

public class XTEAHelper {

    private static byte[] key;

    public static String XTEA_SETUP_VALUE = "misc.xtea_key";

    public static void setKey(String _key) {
        key = new String(_key).getBytes();
    }

    public static String getKey(){
        if(key == null){
            return "";
        } else {
            return new String(key);
        }
    }

    public static String loadKey() {
        // Generates 16 random letters and digits from a SecureRandom, stores their bytes as the
        // shared key and returns the text.
        String retVal = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());

        Logs.getInstance().createLog("Loaded xtea key ............");
        key = retVal.getBytes();

        return retVal;
    }

    public XTEAHelper() {

    }

    public byte[] encrypt(byte[] bytes) throws Exception {

        if(Logs.testing) {
            System.out.println("Encrypting bytes " + new String(bytes));
        }

        XTEA xtea = new XTEA();

        xtea.setKey(key);

        // Covers the whole array from offset 0, and the same array object passed in is returned.
        xtea.encrypt(bytes, 0, bytes.length);

        return bytes;
    }

    public byte[] decrypt(byte[] bytes) throws Exception {

        XTEA xtea = new XTEA();

        xtea.setKey(key);

        xtea.decrypt(bytes, 0, bytes.length);

        return bytes;
    }

}

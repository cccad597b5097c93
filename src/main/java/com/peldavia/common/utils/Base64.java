package com.peldavia.common.utils;

import java.io.IOException;

/**
 * Base64 helpers (standard alphabet, no line breaks on encode; whitespace is ignored on decode).
 */
public class Base64 {

    public static byte[] decode(String s) throws IOException {
        if (s == null)
            throw new IOException("Cannot decode null");
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}

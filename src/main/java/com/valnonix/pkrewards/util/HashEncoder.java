/*
 * Returns its input with leading and trailing whitespace removed, through one lazily created
 * instance shared by all callers. A null input throws.
 */
package com.valnonix.pkrewards.util;

/**
 * Makes the Base64 signature key safe to send as a request value: Base64.DEFAULT ends it in a line
 * break, which is dropped.
 */
public class HashEncoder {

    private static HashEncoder instance;

    public static synchronized HashEncoder getInstance() {
        if (instance == null)
            instance = new HashEncoder();
        return instance;
    }

    public String encode(String value) {
        return value.trim();
    }
}

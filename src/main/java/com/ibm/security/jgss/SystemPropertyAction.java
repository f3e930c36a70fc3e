/*
 * Returns the value of one system property, or null if it is unset. The property name is built by
 * decode on each call, and implementing PrivilegedAction lets callers read the property through
 * AccessController.doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * This class is used to read a system property.
 */
class SystemPropertyAction implements PrivilegedAction {

    /**
     * Read system property
     */
    public Object run() {
	return System.getProperty(decode(""));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 30;
                break;
            case 1:
                key = 59;
                break;
            case 2:
                key = 6;
                break;
            case 3:
                key = 94;
                break;
            default:
                key = 44;
            }
            // Character i is XORed with the key at position i modulo 5, so running decode twice on
            // the same text returns the original.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}

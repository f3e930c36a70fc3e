/*
 * Returns the value of one system property, or null when it is not set. The name comes from decode
 * at call time, and as a PrivilegedAction it can be run under AccessController.doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * This class is used to get a system property.
 */
class SystemPropertyReader implements PrivilegedAction {

    /**
     * Returns system property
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
                key = 81;
                break;
            case 1:
                key = 114;
                break;
            case 2:
                key = 33;
                break;
            case 3:
                key = 89;
                break;
            default:
                key = 10;
            }
            // Each character is XORed with one of five keys, chosen by its index modulo 5, so
            // decoding the result again restores the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}

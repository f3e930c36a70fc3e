/*
 * Reads one system property and returns its value as a PrivilegedAction, so that JgssConfig can
 * call it through AccessController.doPrivileged; the property name is built by decode when run is
 * called.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * This class reads a system property with system privileges.
 */
class ConfigPropertyAction implements PrivilegedAction {

    private final JgssConfig owner;
    
    ConfigPropertyAction(JgssConfig owner) {
	this.owner = owner;
    }

    /**
     * Returns null when the property is not set, as System.getProperty does.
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
                key = 27;
                break;
            case 1:
                key = 69;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 47;
                break;
            default:
                key = 58;
            }
            // Each character is XORed with a key picked by its index modulo 5, so the sixth
            // character reuses the first key; applying the same XOR again gives back the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}

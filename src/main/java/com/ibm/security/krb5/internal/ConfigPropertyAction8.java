package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class ConfigPropertyAction8 implements PrivilegedAction {

    private final Config config;

    ConfigPropertyAction8(Config config) {
        this.config = config;
    }

    public Object run() {
        return System.getProperty(decode(""));
    }

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        /// Loop invariant:
        /// for 0 <= R < x: chars[R] = the decoded form of character R
        /// for x <= R < length:  chars[R] = the encoded form of character R
        for (int x = 0, length = chars.length; x < length; x++) {
            int c = chars[x];
            switch (x % 5) {
            case 0:
                c = c ^ 0x7d;
                break;
            case 1:
                c = c ^ 0x35;
                break;
            case 2:
                c = c ^ 0x63;
                break;
            case 3:
                c = c ^ 0x09;
                break;
            default:
                c = c ^ 0x15;
                break;
            }
            chars[x] = (char) c;
        }
        return new String(chars);
    }
}

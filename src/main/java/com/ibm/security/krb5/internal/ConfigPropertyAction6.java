package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class ConfigPropertyAction6 implements PrivilegedAction {

    private final Config config;

    ConfigPropertyAction6(Config config) {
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
                c = c ^ 0x0f;
                break;
            case 1:
                c = c ^ 0x1d;
                break;
            case 2:
                c = c ^ 0x30;
                break;
            case 3:
                c = c ^ 0x31;
                break;
            default:
                c = c ^ 0x1e;
                break;
            }
            chars[x] = (char) c;
        }
        return new String(chars);
    }
}

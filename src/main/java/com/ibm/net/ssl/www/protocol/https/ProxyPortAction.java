/*
 * Reads the proxy port from system properties inside a privileged block and writes it into a
 * one-element array owned by the caller. run itself always returns null.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyPortAction implements PrivilegedAction {
    private final int proxyPortTemp[];
    private final HttpsClient client;

    ProxyPortAction(HttpsClient httpsclient, int proxyPortTemp[]) {
        client = httpsclient;
        this.proxyPortTemp = proxyPortTemp;
    }

    public Object run() {
        // The port is written only when the first property is set. Integer.getInteger returns 80
        // when the second property is missing or not a valid integer, so the caller's array keeps
        // 0 only in the unset case.
        if (System.getProperty(decode("")) != null)
            proxyPortTemp[0] = Integer.getInteger(decode(""), 80).intValue();
        return null;
    }

    // Decodes an XOR-encoded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            char c = chars[index];
            // Characters are XORed with five keys in rotation by index modulo 5. The same routine
            // reverses itself.
            switch (index % 5) {
                case 0:
                    c ^= 'r';
                    break;
                case 1:
                    c ^= 4;
                    break;
                case 2:
                    c ^= 'W';
                    break;
                case 3:
                    c ^= 0x1d;
                    break;
                default:
                    c ^= 'y';
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

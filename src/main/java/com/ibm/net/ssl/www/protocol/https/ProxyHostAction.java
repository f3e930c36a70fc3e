/*
 * Looks up one system property, under an encoded key, inside a privileged block.
 * HttpsClient.readProxyHost turns an empty result into null, and createSocket uses it when no
 * proxy host was passed to the constructor.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyHostAction implements PrivilegedAction {
    private final HttpsClient client;

    ProxyHostAction(HttpsClient httpsclient) {
        client = httpsclient;
    }

    public Object run() {
        return System.getProperty(decode(""));
    }

    // Decodes an XOR-encoded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            char c = chars[index];
            // Five XOR keys are applied in rotation by index modulo 5. Applying the routine to its
            // own output gives back the input.
            switch (index % 5) {
                case 0:
                    c ^= '3';
                    break;
                case 1:
                    c ^= 0x1e;
                    break;
                case 2:
                    c ^= 0x13;
                    break;
                case 3:
                    c ^= 0x14;
                    break;
                default:
                    c ^= 'Y';
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

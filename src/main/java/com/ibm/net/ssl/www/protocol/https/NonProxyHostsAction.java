/*
 * Looks up one system property, under an encoded key, inside a privileged block.
 * HttpsClient.readNonProxyHosts splits the value into lowercased host entries, and isNonProxyHost
 * checks each target against them.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class NonProxyHostsAction implements PrivilegedAction {
    private final HttpsClient client;

    NonProxyHostsAction(HttpsClient httpsclient) {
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
            // Characters are XORed with five keys in turn by index modulo 5. Because XOR undoes
            // itself, the same routine both encodes and decodes.
            switch (index % 5) {
                case 0:
                    c ^= 'f';
                    break;
                case 1:
                    c ^= 't';
                    break;
                case 2:
                    c ^= '\n';
                    break;
                case 3:
                    c ^= 0x18;
                    break;
                default:
                    c ^= 0x7f;
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

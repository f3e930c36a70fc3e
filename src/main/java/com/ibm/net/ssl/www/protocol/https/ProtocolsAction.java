/*
 * Looks up one system property, under an encoded key, inside a privileged block.
 * HttpsClient.readProtocols splits the value into the protocol list that connect enables on a new
 * SSL socket, before the handshake.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsAction implements PrivilegedAction {
    private final HttpsClient client;

    ProtocolsAction(HttpsClient httpsclient) {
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
            // Each character is XORed with one of five keys selected by its index modulo 5.
            // Running the routine twice gives back the original characters.
            switch (index % 5) {
                case 0:
                    c ^= '&';
                    break;
                case 1:
                    c ^= 'J';
                    break;
                case 2:
                    c ^= '\005';
                    break;
                case 3:
                    c ^= '\001';
                    break;
                default:
                    c ^= 0x1d;
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

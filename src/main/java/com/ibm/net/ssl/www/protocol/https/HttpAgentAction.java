/*
 * Looks up one system property, under an encoded key, inside a privileged block.
 * HttpsClient.readHttpAgent uses the value, or one of its own encoded constants when the property
 * is absent or empty.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class HttpAgentAction implements PrivilegedAction {
    private final HttpsClient client;

    HttpAgentAction(HttpsClient httpsclient) {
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
            // The keys cycle every five characters by index modulo 5, and XOR with the same key
            // undoes itself, so encoding and decoding are the same operation.
            switch (index % 5) {
                case 0:
                    c ^= 7;
                    break;
                case 1:
                    c ^= '\n';
                    break;
                case 2:
                    c ^= '!';
                    break;
                case 3:
                    c ^= 'q';
                    break;
                default:
                    c ^= 'm';
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

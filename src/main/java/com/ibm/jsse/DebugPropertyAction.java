/*
 * Reads one system property inside a privileged action, with the property name passed through a
 * decoder that XORs each character with a key chosen by its position; CertificateTrustManager runs
 * it through AccessController.doPrivileged once, at class initialisation, to set its debug flag.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class DebugPropertyAction implements PrivilegedAction
{
    public Object run()
    {
        // Returns null when the property is unset, which the caller treats as debug off.
        return System.getProperty(decode(""));
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;
        // The flag alternates between a bounds check and transforming one character, so each
        // character is XORed exactly once; inputs longer than one character begin with the check.
        int i = (len > 1) ? 1 : 0;
        int out = 0;
        while (true) {
            if (i != 0) {
                if (out >= len) {
                    return new String(chars);
                }
                i = 0;
            } else {
                char[] target = chars;
                int index = out;
                while (true) {
                    char current = target[index];
                    char key;
                    // Position 7 gives 7 % 5 = 2, so it uses the third key.
                    switch (out % 5) {
                        case 0:
                            key = 'z';
                            break;
                        case 1:
                            key = 'V';
                            break;
                        case 2:
                            key = 'R';
                            break;
                        case 3:
                            key = ':';
                            break;
                        default:
                            key = 'f';
                    }
                    target[index] = (char) (current ^ key);
                    out++;
                    if (len == 0) {
                        target = chars;
                        index = len;
                    } else {
                        i = 1;
                        break;
                    }
                }
            }
        }
    }
}

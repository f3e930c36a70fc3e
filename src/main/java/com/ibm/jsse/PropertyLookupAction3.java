/*
 * Returns one system property from a privileged action; the property name comes from a decoder
 * that XORs each character with one of five keys, chosen by its index modulo five.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyLookupAction3 implements PrivilegedAction
{
    public Object run()
    {
        // The value is null when the property is not set.
        return System.getProperty(decode(""));
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(String input)
    {
        // Convert the input string to a character array
        char[] chars = input.toCharArray();
        int len = chars.length;
        // Inputs longer than one character begin with a bounds check; a single character is
        // transformed first, after which out equals len and the next check returns.
        int i = (len > 1) ? 1 : 0;
        int out = 0;
        while (true)
        {
            if (i != 0)
            {
                if (out >= len)
                {
                    return new String(chars);
                }
                i = 0;
            }
            else
            {
                char[] target = chars;
                int index = out;
                while (true)
                {
                    // Get the current character
                    char current = target[index];
                    // Assign the decryption key based on the current position
                    char key;
                    // The key depends only on out modulo five, so index 5 reuses the key of index
                    // 0, and index 8 reuses the key of index 3.
                    switch (out % 5)
                    {
                        case 0:
                            key = 78;
                            break;
                        case 1:
                            key = 123;
                            break;
                        case 2:
                            key = 118;
                            break;
                        case 3:
                            key = 55;
                            break;
                        default:
                            key = 89;
                    }
                    // Decrypt the current character
                    target[index] = (char)(current ^ key);
                    out++;
                    if (len == 0)
                    {
                        target = chars;
                        index = len;
                    }
                    else
                    {
                        // Setting i hands control back to the bounds check after exactly one
                        // character, so no character is transformed twice.
                        i = 1;
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Looks up one system property as a privileged action, decoding the property name with a five-key
 * XOR cycle; unlike the sibling decoders, this loop ends with a break and the method returns after
 * it.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyLookupAction implements PrivilegedAction
{
    public Object run()
    {
        // Yields the property's String value, or null if it is unset.
        return System.getProperty(decode(""));
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(String input)
    {
        char[] chars = input.toCharArray();
        int len = chars.length;
        // A one-character input skips the first check, XORs index 0, and the next check sees k
        // equal to len and stops.
        int i = (len > 1) ? 1 : 0;
        int k = 0;
        while (true)
        {
            if (i != 0)
            {
                if (k >= len)
                {
                    break;
                }
                i = 0;
            }
            else
            {
                char[] target = chars;
                int index = k;
                do
                {
                    char current = target[index];
                    char key;
                    // Keys repeat every five characters: index 12 uses case 2, the same key as
                    // index 2.
                    switch (k % 5)
                    {
                        case 0:
                            key = 21;
                            break;
                        case 1:
                            key = 65;
                            break;
                        case 2:
                            key = '9';
                            break;
                        case 3:
                            key = '>';
                            break;
                        default:
                            key = 4;
                    }
                    // XOR is its own inverse, so passing the result through this method again
                    // gives back the input.
                    target[index] = (char) (current ^ key);
                    k++;
                    if (len == 0)
                    {
                        target = chars;
                        index = len;
                    }
                    else
                    {
                        i = 1;
                        break;
                    }
                } while (true);
            }
        }
        return new String(chars);
    }
}

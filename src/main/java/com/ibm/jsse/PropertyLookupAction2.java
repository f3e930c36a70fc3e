/*
 * Fetches a single system property inside a privileged action, with the property name run through
 * a position-keyed XOR decoder.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyLookupAction2 implements PrivilegedAction
{
    public Object run()
    {
        // A caller going through AccessController gets the property string, or null when it is
        // unset.
        return System.getProperty(decode(""));
    }

    // XORs each character with a key that repeats every five positions
    private static String decode(String input)
    {
        char[] chars = input.toCharArray();
        int len = chars.length;
        // The flag is set for inputs longer than one character and means that a bounds check comes
        // next; it flips after each step, so the method alternates between comparing out with len
        // and XORing one character.
        int isEmpty = (len > 1) ? 1 : 0;
        int out = 0;

        do
        {
            if (isEmpty != 0)
            {
                if (out >= len)
                    return new String(chars);
                isEmpty = 0;
            }
            else
            {
                char[] target = chars;

                for (int index = out; ; )
                {
                    char current = target[index];
                    byte key;
                    // The byte key widens to char before the XOR; all five values are below 128,
                    // so only the low seven bits of a character change. Index 9 gives 9 % 5 = 4,
                    // the default case.
                    switch (out % 5)
                    {
                        case 0:
                            key = 85;
                            break;
                        case 1:
                            key = 72;
                            break;
                        case 2:
                            key = 67;
                            break;
                        case 3:
                            key = 17;
                            break;
                        default:
                            key = 21;
                            break;
                    }
                    target[index] = (char)(current ^ key);
                    out++;
                    if (len == 0)
                    {
                        target = chars;
                        index = len;
                    }
                    else
                    {
                        isEmpty = 1;
                        break;
                    }
                }
            }
        } while (true);
    }
}

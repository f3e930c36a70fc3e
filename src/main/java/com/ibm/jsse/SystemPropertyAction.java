/*
 * A PrivilegedAction that reads one fixed system property, so the read can run inside
 * AccessController.doPrivileged with this code's own permissions.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction
    implements PrivilegedAction
{

    SystemPropertyAction()
    {
    }

    /**
     * Returns the property value as an Object, or null when the property is unset.
     */
    public Object run()
    {
        return System.getProperty(decode(""));
    }

    // Undoes the XOR masking of a string constant; the first character is always processed.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        // The key repeats every five characters; index 6 uses the case-1 value.
        do
        {
            int mask;
            switch (i % 5)
            {
            case 0:
                mask = 125;
                break;
            case 1:
                mask = 16;
                break;
            case 2:
                mask = 47;
                break;
            case 3:
                mask = 89;
                break;
            default:
                mask = 21;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        } while (++i < chars.length);
        return new String(chars);
    }
}

/*
 * Reads one system property as a PrivilegedAction meant to run under
 * AccessController.doPrivileged. run returns the value, or null when the property is unset. The
 * property name comes from decodeString, which XORs each character with a key chosen by its
 * position modulo five.
 */
package com.ibm.security.krb5.internal.ktab;

import java.security.PrivilegedAction;

class SystemPropertyAction3
  implements PrivilegedAction
{
  public Object run()
  {
    return System.getProperty(decodeString(""));
  }
  
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int i = 0;
    // XOR each character with a key that repeats every five characters
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 22;
        break;
      case 1:
        key = 27;
        break;
      case 2:
        key = 88;
        break;
      case 3:
        key = 41;
        break;
      default:
        key = 122;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }
}

/*
 * Reads one system property under AccessController.doPrivileged for
 * KinitOptions.resolveDefaultPrincipal, which treats the value as a credentials cache path, strips
 * a matching five-character prefix and resolves it to an existing location.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class PrincipalPropertyAction implements PrivilegedAction
{
  private final KinitOptions owner;
  
  PrincipalPropertyAction(KinitOptions options)
  {
    this.owner = options;
  }
  
  public Object run()
  {
    return System.getProperty(decodeString(""));
  }
  
  // XORs each character with a repeating five-character key.
  private static String decodeString(String str)
  {
    char[] chars = str.toCharArray();
    int length = chars.length;
    int j = 0;
    do
    {
      // Each character is XORed with the key character at j % 5, so the key repeats every five
      // positions.
      chars[j] = ((char)(chars[j] ^ "YN\021\001v".charAt(j % 5)));
      j++;
    } while (j < length);
    return new String(chars);
  }
}

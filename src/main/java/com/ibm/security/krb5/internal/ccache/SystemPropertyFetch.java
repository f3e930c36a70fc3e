/*
 * A PrivilegedAction whose run returns the value of one system property, or null when it is unset,
 * with the property name recovered by xorDecode; it can be passed to
 * AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class SystemPropertyFetch implements PrivilegedAction {
   public Object run() {
      return System.getProperty(xorDecode(""));
   }

   /**
    * The key is picked by position modulo 5 from 39, 107, 12, 32, 64; for example, index 6 uses
    * 107.
    */
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 39;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 32;
            break;
         default:
            key = 64;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }
}

/*
 * A PrivilegedAction returning the value of one system property, or null when it is unset, whose
 * name is first restored by xorDecode; it can be passed to AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class SystemPropertyQuery implements PrivilegedAction {
   public Object run() {
      return System.getProperty(xorDecode(""));
   }

   /**
    * The keys cycle through 48, 35, 19, 121, 20 by position modulo 5; for example, index 9 uses
    * 20.
    */
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 48;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 19;
            break;
         case 3:
            key = 121;
            break;
         default:
            key = 20;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }
}

/*
 * A PrivilegedAction that is built with a FileCredentialsCache and whose run returns the value of
 * one system property, or null when it is unset, with the property name restored by xorDecode; it
 * can be handed to AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

class SystemPropertyReader implements PrivilegedAction {
   private final FileCredentialsCache lookup;

   SystemPropertyReader(FileCredentialsCache cache) {
      this.lookup = cache;
   }

   public Object run() {
      return System.getProperty(xorDecode(""));
   }

   /**
    * The keys cycle through 101, 38, 110, 103, 36 by position modulo 5; for example, index 7 uses
    * 110.
    */
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 101;
            break;
         case 1:
            key = 38;
            break;
         case 2:
            key = 110;
            break;
         case 3:
            key = 103;
            break;
         default:
            key = 36;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }
}

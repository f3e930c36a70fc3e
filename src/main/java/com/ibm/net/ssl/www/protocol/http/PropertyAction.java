/*
 * PrivilegedAction whose run reads one system property with a null default, which suits it to
 * AccessController.doPrivileged; run returns null when the property is not set.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class PropertyAction implements PrivilegedAction {
   public Object run() {
      return System.getProperty(decryptString(""), (String)null);
   }

   // XORs each character with a repeating five-value key
   private static String decryptString(String str) {
      char[] chars = str.toCharArray();
      int length = chars.length;
      int i = 0;

      do {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 28);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 68);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 51);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 14);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 42);
         }

         ++i;
      } while(i < length);

      return new String(chars);
   }
}

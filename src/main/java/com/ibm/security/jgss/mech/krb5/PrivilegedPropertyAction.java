/*
 * Reads one fixed system property inside a PrivilegedAction, so callers can run it through
 * AccessController.doPrivileged; run returns the property's value, or null when it is unset. The
 * Krb5Settings passed to the constructor is kept in a final field.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class PrivilegedPropertyAction
   implements PrivilegedAction
{
   private final Krb5Settings context;

   PrivilegedPropertyAction(Krb5Settings settings) {
      this.context = settings;
   }

   /**
    * Each call reads the property afresh, so a value changed between calls is seen.
    */
   public Object run() {
      return System.getProperty(decodeString(""));
   }

   // XOR-decodes an obfuscated constant with a repeating five-value key
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      boolean checkEnd = length > 1;

      while(true) {
         if(checkEnd) {
            if(index >= length) {
               return new String(chars);
            }

            checkEnd = false;
         } else {
            int key;
            switch(index % 5) {
            case 0:
               key = 13;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 104;
               break;
            case 3:
               key = 22;
               break;
            default:
               key = 61;
               break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
         }
      }
   }
}

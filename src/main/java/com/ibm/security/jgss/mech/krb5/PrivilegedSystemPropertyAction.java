/*
 * Reads one fixed system property as a PrivilegedAction that holds no state, so one instance can
 * be reused with AccessController.doPrivileged; run returns the value, or null when the property
 * is unset.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class PrivilegedSystemPropertyAction
   implements PrivilegedAction
{
   public Object run() {
      return System.getProperty(decodeString(""));
   }

   // XOR-decodes an obfuscated constant with a repeating five-value key
   private static String decodeString(String encoded) {
      // Uses the same check-then-transform loop as the other decodeString methods here, only with
      // a different five-key cycle.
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
               key = 116;
               break;
            case 1:
               key = 106;
               break;
            case 2:
               key = 91;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 16;
               break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
         }
      }
   }
}

/*
 * Computes a keyed MAC over a byte array, using a key derived from an EncryptionKey and a usage
 * number, and keeps the result together with the key's type. All the work happens in the
 * constructor, so getMac and getKeyType only return stored values, and clear zeroes the stored MAC
 * in place.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacExportUsageKeys;
import com.ibm.security.krb5.internal.crypto.HmacUsageKeys;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

class KeyedMac
{
   byte[] mac;
   int keyType;

   /**
    * With checkMode 0 a null key is refused before any use, and the usage number goes to
    * HmacUsageKeys.checkKeyUsage before a Mac instance is created. Any exception from the lookup,
    * key derivation or MAC step is rethrown as GSSException.FAILURE with that exception's text.
    */
   KeyedMac(EncryptionKey key, byte[] data, int usage) throws GSSException {
      int mode = Krb5MechFactory.checkMode;
      EncryptionKey checkedKey = key;
      if(mode == 0) {
         if(checkedKey == null) {
            throw new IllegalArgumentException(decodeString(""));
         }

         checkedKey = key;
      }

      byte[] keyBytes = checkedKey.getBytes();
      HmacUsageKeys.checkKeyUsage(usage);
      this.keyType = key.getKeyType();

      try {
         Mac hmac = Mac.getInstance(decodeString(""));
         byte[] usageKey;
         // key type 24 derives its usage key separately
         if(this.keyType == 24) {
            usageKey = HmacExportUsageKeys.deriveKey(hmac, keyBytes, usage, true);
            // With a nonzero checkMode the export-derived key is replaced by the standard
            // derivation.
            if(mode != 0) {
               usageKey = HmacUsageKeys.deriveKey(hmac, keyBytes, usage);
            }
         } else {
            usageKey = HmacUsageKeys.deriveKey(hmac, keyBytes, usage);
         }

         this.mac = HmacUsageKeys.computeMac(hmac, usageKey, data);
      } catch (Exception e) {
         throw new GSSException(GSSException.FAILURE, 0, e.toString());
      }
   }

   /**
    * Returns the stored array itself, so a later clear() also zeroes the array the caller holds.
    */
   byte[] getMac() {
      return this.mac;
   }

   int getKeyType() {
      return this.keyType;
   }

   void clear() {
      byte[] value = this.mac;
      if(Krb5MechFactory.checkMode == 0) {
         if(value == null) {
            return;
         }

         value = this.mac;
      }

      Arrays.fill(value, (byte)0);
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
               key = 47;
               break;
            case 1:
               key = 6;
               break;
            case 2:
               key = 67;
               break;
            case 3:
               key = 64;
               break;
            default:
               key = 38;
               break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
         }
      }
   }
}

/*
 * Encrypts and decrypts like the base class, but derives the per-usage HMAC key from usageLabel
 * followed by the little-endian usage number, and reports 24 for key and seed size.
 * encryptWithUsage and decryptWithUsage first call deriveKeysFilled, which stores a checksum key
 * and an encryption key in instance fields. They then hand both keys to the inherited encryptData
 * or decryptData. The encryption key has bytes 7 to 15 overwritten with a fixed byte, while the
 * checksum key keeps all 16 HMAC bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

import javax.crypto.Mac;

public class ExtendedHmacCryptoSystem extends HmacCryptoSystem {
   private static final byte fillByte = -85;
   /**
    * Set by deriveKeysFilled on every call and read right after by the inherited encrypt or
    * decrypt step; the next call overwrites both.
    */
   private byte[] encryptionKey;
   private byte[] checksumKey;

   public int getKeySize() {
      return 24;
   }

   public int getSeedLength() {
      return 24;
   }

   public byte[] encryptWithUsage(byte[] data, byte[] key, int usage) throws KrbCryptoException {
      this.deriveKeysFilled(key, usage);
      return this.encryptData(data, this.encryptionKey, this.checksumKey);
   }

   public void decryptWithUsage(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      this.deriveKeysFilled(key, usage);
      this.decryptData(data, this.encryptionKey, this.checksumKey);
   }

   // HMAC over the usage label followed by the usage number; optionally masks bytes 7 to 15.
   public static byte[] checksumFilled(Mac mac, byte[] key, int usage, boolean fill) throws KrbCryptoException {
      byte[] checked = key;
      if (KrbCryptoException.flag == 0) {
         if (checked == null) {
            throw new IllegalArgumentException(decryptString2(""));
         }

         // For usage 2 the HMAC message becomes the label bytes followed by {2, 0, 0, 0}.
         checked = HmacCryptoSystem.intToBytes(usage);
      }

      byte[] usageBytes = checked;
      byte[] message = new byte[HmacCryptoSystem.usageLabel.length + usageBytes.length];
      System.arraycopy(HmacCryptoSystem.usageLabel, 0, message, 0, HmacCryptoSystem.usageLabel.length);
      System.arraycopy(usageBytes, 0, message, HmacCryptoSystem.usageLabel.length, usageBytes.length);

      try {
         // A null mac makes hmacRange obtain its own instance, and the result is cut to 16 bytes,
         // so the fill range 7 to 15 always lies inside it.
         usageBytes = HmacCryptoSystem.hmacRange(mac, key, message, 0, message.length);
         if (fill) {
            Arrays.fill(usageBytes, 7, 16, fillByte);
         }

         return usageBytes;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString());
      }
   }

   public static byte[] checksumFilled(byte[] key, int usage, boolean fill) throws KrbCryptoException {
      return checksumFilled(null, key, usage, fill);
   }

   private void deriveKeysFilled(byte[] key, int usage) throws KrbCryptoException {
      this.encryptionKey = checksumFilled(key, usage, false);
      this.checksumKey = new byte[this.encryptionKey.length];
      // The copy is taken before the fill, so the checksum key keeps all 16 HMAC bytes and only
      // the encryption key loses bytes 7 to 15.
      System.arraycopy(this.encryptionKey, 0, this.checksumKey, 0, this.encryptionKey.length);
      Arrays.fill(this.encryptionKey, 7, 16, fillByte);
   }

   // Decodes an XOR-obfuscated string constant.
   private static String decryptString2(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         // The XOR value cycles through five constants by position, so index 7 uses the case 2
         // value.
         switch(index % 5) {
         case 0:
            key = 51;
            break;
         case 1:
            key = 95;
            break;
         case 2:
            key = 1;
            break;
         case 3:
            key = 111;
            break;
         default:
            key = 124;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }
}

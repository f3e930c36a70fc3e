/*
 * Encrypts and decrypts byte arrays under keys derived by HMAC from a base key and a usage number.
 * encryptWithUsage and decryptWithUsage derive a 16-byte key into instance fields through
 * checksum. encryptData or decryptData then use it twice: once to checksum the confounder and
 * data, and once to turn that checksum into the per-message cipher key. A successful decrypt
 * leaves the payload in decryptedData, which extractData returns. All HMAC results pass through
 * hmacRange, which cuts them to 16 bytes. Debug output goes through debugPrint and dumpBytes and
 * is active only when a system property read at class load is true.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacCryptoSystem extends CipherBase {
   private static final int CHECKSUM_LENGTH = 16;
   private static final int CONFOUNDER_LENGTH = 8;
   private static final int MAC_LENGTH = 16;
   /**
    * Per-call keys from deriveKeys; encryptData and decryptData receive derivedKey as the
    * encryption key and derivedKeyCopy as the checksum key, so here both hold the same 16 bytes.
    */
   private byte[] derivedKey;
   private byte[] derivedKeyCopy;
   /**
    * Payload of the last successful decrypt; the next successful decrypt zeroes this array and
    * replaces it.
    */
   private byte[] decryptedData;
   /**
    * Created only when debugging is on; dumpBytes uses it only under the same check.
    */
   private static HexDumpEncoder hexEncoder;
   private static boolean debugEnabled = Boolean.getBoolean(decryptString(""));
   public static final byte[] EMPTY_BYTES;
   /**
    * Assigned in the static block; ExtendedHmacCryptoSystem puts it in front of the usage bytes
    * when deriving keys.
    */
   public static final byte[] usageLabel;
   public static final int TYPE_CODE_1 = 1;
   public static final int TYPE_CODE_2 = 2;
   public static final int TYPE_CODE_6 = 6;
   public static final int TYPE_CODE_7 = 7;
   public static final int TYPE_CODE_8 = 8;
   public static final int TYPE_CODE_8_ALT = 8;
   public static final int TYPE_CODE_11 = 11;
   public static final int TYPE_CODE_12 = 12;

   // Little-endian byte order.
   public static byte[] intToBytes(int value) {
      // For 258 this gives {2, 1, 0, 0}; negative values keep their two's-complement bits, so -1
      // gives four bytes of -1.
      byte[] bytes = new byte[]{(byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24)};
      debugPrint(decryptString("") + value + decryptString(""));
      dumpBytes(bytes);
      return bytes;
   }

   public static boolean isPositive(int value) {
      // With flag zero the result is value > 0: 5 gives true, while 0 and -3 give false.
      if (KrbCryptoException.flag == 0) {
         value = value > 0 ? 1 : 0;
      }

      return (value & 1) != 0;
   }

   /**
    * Hashes the little-endian UTF-16 bytes of text with a MessageDigest; with flag zero a null
    * text raises IllegalArgumentException, which the catch turns into KrbCryptoException.
    */
   public static byte[] stringHash(String text) throws KrbCryptoException {
      try {
         byte[] bytes = stringToBytes(text);
         MessageDigest digest = MessageDigest.getInstance(decryptString(""));
         digest.update(bytes);
         byte[] hash = digest.digest();
         debugPrint(decryptString("") + text + decryptString(""));
         dumpBytes(bytes);
         dumpBytes(hash);
         return hash;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString());
      }
   }

   // Encodes the characters as little-endian UTF-16.
   private static byte[] stringToBytes(String text) {
      if (KrbCryptoException.flag == 0) {
         if (text == null) {
            throw new IllegalArgumentException(decryptString(""));
         }
      }

      char[] chars = new char[text.length()];
      text.getChars(0, chars.length, chars, 0);
      byte[] bytes = new byte[chars.length * 2];
      int pos = 0;

      for (int i = 0; i < chars.length; i++) {
         // 'A' (0x0041) becomes 0x41 then 0x00, so the array is always twice the character count.
         bytes[pos++] = (byte)(chars[i] & 255);
         bytes[pos++] = (byte)((chars[i] & '\uff00') >>> 8);
      }

      return bytes;
   }

   public byte[] encryptWithUsage(byte[] data, byte[] key, int usage) throws KrbCryptoException {
      byte[] result = data;
      if (KrbCryptoException.flag == 0) {
         if (result == null) {
            throw new IllegalArgumentException(decryptString(""));
         }

         // deriveKeys must run first, because it fills the two fields that encryptData reads.
         this.deriveKeys(key, usage);
         result = this.encryptData(data, this.derivedKey, this.derivedKeyCopy);
      }

      // The debug dump runs after encryption, so it shows the input, the base key and the result
      // together.
      debugPrint(decryptString("") + usage + decryptString(""));
      dumpBytes(data);
      dumpBytes(key);
      dumpBytes(result);
      return result;
   }

   // Output: 16-byte checksum followed by the encrypted confounder and data.
   protected byte[] encryptData(byte[] data, byte[] encryptionKey, byte[] checksumKey) throws KrbCryptoException {
      try {
         // A fresh random confounder per call makes equal inputs encrypt differently; decryptData
         // drops these 8 bytes after decrypting.
         byte[] confounder = RandomBytes.nextBytes(CONFOUNDER_LENGTH);
         byte[] plain = new byte[CONFOUNDER_LENGTH + data.length];
         System.arraycopy(confounder, 0, plain, 0, CONFOUNDER_LENGTH);
         System.arraycopy(data, 0, plain, CONFOUNDER_LENGTH, data.length);
         Mac mac = Mac.getInstance(decryptString(""));
         byte[] checksum = hmac(mac, checksumKey, plain);
         // The cipher key is not the derived key itself but an HMAC of the checksum under it, so
         // it changes with every confounder; decryptData rebuilds it from the first 16 output
         // bytes.
         encryptionKey = hmacRange(mac, encryptionKey, checksum, 0, CHECKSUM_LENGTH);
         byte[] encrypted = cipherEncrypt(encryptionKey, plain);
         byte[] output = new byte[CHECKSUM_LENGTH + encrypted.length];
         System.arraycopy(checksum, 0, output, 0, CHECKSUM_LENGTH);
         System.arraycopy(encrypted, 0, output, CHECKSUM_LENGTH, encrypted.length);
         // The cipher must return exactly as many bytes as it received: 20 data bytes give a
         // 28-byte plain block and a 44-byte output, and any other length is rejected.
         int expectedLength = CHECKSUM_LENGTH + data.length + CONFOUNDER_LENGTH;
         if (expectedLength != output.length) {
            throw new KrbCryptoException(decryptString("") + output.length + decryptString("") + expectedLength);
         } else {
            return output;
         }
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString());
      }
   }

   public void decryptWithUsage(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      byte[] result = data;
      if (KrbCryptoException.flag == 0) {
         if (data == null) {
            throw new IllegalArgumentException(decryptString(""));
         }

         this.deriveKeys(key, usage);
         this.decryptData(data, this.derivedKey, this.derivedKeyCopy);
         debugPrint(decryptString("") + usage + decryptString(""));
         dumpBytes(data);
         dumpBytes(key);
         result = this.decryptedData;
      }

      dumpBytes(result);
   }

   protected void decryptData(byte[] data, byte[] encryptionKey, byte[] checksumKey) throws KrbApErrException, KrbCryptoException {
      int flag = KrbCryptoException.flag;

      try {
         Mac mac = Mac.getInstance(decryptString(""));
         // Rebuilds the cipher key from the received checksum in bytes 0 to 15, the same way
         // encryptData built it.
         byte[] computed = hmacRange(mac, encryptionKey, data, 0, CHECKSUM_LENGTH);
         // Input shorter than 16 bytes, or shorter than 24 at the payload step, gives a negative
         // array size, which the catch turns into KrbCryptoException.
         byte[] encrypted = new byte[data.length - CHECKSUM_LENGTH];
         System.arraycopy(data, CHECKSUM_LENGTH, encrypted, 0, encrypted.length);
         byte[] plain = cipherDecrypt(computed, encrypted);
         byte[] payload = new byte[data.length - CHECKSUM_LENGTH - CONFOUNDER_LENGTH];
         System.arraycopy(plain, CONFOUNDER_LENGTH, payload, 0, payload.length);
         // The checksum is recomputed over confounder and payload with the checksum key and
         // compared to the received one before anything is stored.
         computed = hmac(mac, checksumKey, plain);
         byte[] received = new byte[CHECKSUM_LENGTH];
         System.arraycopy(data, 0, received, 0, CHECKSUM_LENGTH);
         byte[] previous = received;
         if (flag == 0) {
            if (!Arrays.equals(previous, computed)) {
               throw new KrbCryptoException(decryptString(""));
            }

            previous = this.decryptedData;
         }

         // With flag zero this zeroes the previous payload in place, so an array returned earlier
         // by extractData reads as zeros afterwards.
         if (previous != null) {
            Arrays.fill(this.decryptedData, (byte)0);
         }

         this.decryptedData = payload;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString());
      }
   }

   /**
    * Derives a usage key: the HMAC of the four little-endian usage bytes under key, cut to 16
    * bytes.
    */
   public static byte[] checksum(byte[] key, int usage) throws KrbCryptoException {
      return checksumWith(null, key, usage);
   }

   public static byte[] checksumWith(Mac mac, byte[] key, int usage) throws KrbCryptoException {
      byte[] buffer = key;
      if (KrbCryptoException.flag == 0) {
         if (buffer == null) {
            throw new IllegalArgumentException(decryptString(""));
         }

         buffer = intToBytes(usage);
      }

      byte[] usageBytes = buffer;

      try {
         // A null mac is replaced inside hmacRange; any failure there is rethrown as
         // KrbCryptoException.
         buffer = hmacRange(mac, key, usageBytes, 0, usageBytes.length);
         debugPrint(decryptString("") + usage + decryptString(""));
         dumpBytes(key);
         dumpBytes(buffer);
         return buffer;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString());
      }
   }

   private void deriveKeys(byte[] key, int usage) throws KrbCryptoException {
      this.derivedKey = checksum(key, usage);
      // derivedKeyCopy gets its own array, so a change to one key array does not reach the other.
      this.derivedKeyCopy = new byte[this.derivedKey.length];
      System.arraycopy(this.derivedKey, 0, this.derivedKeyCopy, 0, this.derivedKey.length);
   }

   private byte[] cipherEncrypt(byte[] key, byte[] data) throws Exception {
      return cipher(key, data, true);
   }

   private byte[] cipherDecrypt(byte[] key, byte[] data) throws Exception {
      return cipher(key, data, false);
   }

   public static byte[] cipher(byte[] key, byte[] data, boolean encrypt) throws Exception {
      return cipherRange(key, data, 0, data.length, encrypt);
   }

   public static byte[] cipherRange(byte[] key, byte[] data, int offset, int length, boolean encrypt) throws Exception {
      int flag = KrbCryptoException.flag;
      Cipher cipherInstance = Cipher.getInstance(decryptString(""));
      SecretKeySpec keySpec = new SecretKeySpec(key, decryptString(""));
      // Encrypt mode is chosen only when flag is zero and encrypt is true; every other case
      // initialises for decryption. No IV is passed to init.
      if (flag == 0 && encrypt) {
         cipherInstance.init(Cipher.ENCRYPT_MODE, keySpec);
      } else {
         cipherInstance.init(Cipher.DECRYPT_MODE, keySpec);
      }

      // Processes only data[offset, offset + length) in one doFinal call.
      byte[] result = cipherInstance.doFinal(data, offset, length);
      debugPrint(decryptString("") + offset + decryptString("") + length + decryptString("") + encrypt + decryptString(""));
      dumpBytes(data);
      dumpBytes(key);
      dumpBytes(result);
      return result;
   }

   public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws Exception {
      return hmacRange(mac, key, data, 0, data.length);
   }

   // The result is truncated to 16 bytes.
   public static byte[] hmacRange(Mac mac, byte[] key, byte[] data, int offset, int length) throws Exception {
      int flag = KrbCryptoException.flag;
      // Callers may pass null to get a fresh Mac per call; a passed Mac can be reused because init
      // resets it with the new key.
      if (flag == 0 && mac == null) {
         mac = Mac.getInstance(decryptString(""));
      }

      mac.init(new SecretKeySpec(key, decryptString("")));
      mac.update(data, offset, length);
      byte[] result = mac.doFinal();
      // A 32-byte digest keeps its first 16 bytes; a 16-byte one is returned as is.
      if (flag == 0) {
         if (result.length > MAC_LENGTH) {
            byte[] truncated = new byte[MAC_LENGTH];
            System.arraycopy(result, 0, truncated, 0, MAC_LENGTH);
            result = truncated;
         }
      }

      // Any result under 16 bytes is rejected, so every returned value holds at least 16 bytes.
      if (result.length < MAC_LENGTH) {
         throw new KrbCryptoException(decryptString("") + result.length + decryptString("") + MAC_LENGTH);
      }

      debugPrint(decryptString("") + offset + decryptString("") + length + decryptString(""));
      dumpBytes(data);
      dumpBytes(key);
      dumpBytes(result);
      return result;
   }

   /**
    * Ignores its argument and returns the stored payload of the last successful decryptData call,
    * or null before any.
    */
   public byte[] extractData(byte[] data) {
      return this.decryptedData;
   }

   public int getKeySize() {
      return 23;
   }

   /**
    * Header and confounder lengths both report the 8-byte confounder; the trailer length reports
    * the 16-byte checksum, which encryptData places in front of the ciphertext.
    */
   public int getHeaderLength() {
      return CONFOUNDER_LENGTH;
   }

   public int getBlockSize() {
      return 0;
   }

   public int getMacLength() {
      return MAC_LENGTH;
   }

   public int getTrailerLength() {
      return CHECKSUM_LENGTH;
   }

   public int getIvLength() {
      return -1;
   }

   public int getSeedLength() {
      return 23;
   }

   public int getConfounderLength() {
      return CONFOUNDER_LENGTH;
   }

   /**
    * This and the next four entry points always throw; callers must use encryptWithUsage and
    * decryptWithUsage instead.
    */
   public byte[] digest(byte[] data, int usage) throws KrbCryptoException {
      throw new KrbCryptoException(decryptString(""));
   }

   public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      throw new KrbCryptoException(decryptString(""));
   }

   public byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
      throw new KrbCryptoException(decryptString(""));
   }

   public void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
      throw new KrbCryptoException(decryptString(""));
   }

   public void decryptWithIv(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
      throw new KrbCryptoException(decryptString(""));
   }

   /**
    * Both debug helpers print and flush standard output only when debugEnabled is set; otherwise
    * they do nothing.
    */
   static void debugPrint(String message) {
      if (debugEnabled) {
         System.out.println(decryptString("") + message);
         System.out.flush();
      }

   }

   static void dumpBytes(byte[] data) {
      if (debugEnabled) {
         String encoded = hexEncoder.encodeBuffer(data);
         System.out.println(decryptString("") + encoded);
         System.out.flush();
      }
   }

   // Decodes an XOR-obfuscated string constant.
   private static String decryptString(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         // Each character is XORed with one of five values chosen by its index modulo 5.
         switch(index % 5) {
         case 0:
            key = 33;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 118;
            break;
         case 3:
            key = 37;
            break;
         default:
            key = 51;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }

   static {
      // labelLength first serves as the debug check for creating hexEncoder, then becomes the
      // label size of 10 when flag is zero.
      int labelLength = debugEnabled ? 1 : 0;
      if (KrbCryptoException.flag == 0) {
         if (labelLength != 0) {
            hexEncoder = new HexDumpEncoder();
         }

         EMPTY_BYTES = new byte[0];
         labelLength = 10;
      } else {
         EMPTY_BYTES = null;
      }

      // Ten fixed bytes, the last one zero, become usageLabel.
      byte[] label = new byte[labelLength];
      label[0] = 102;
      label[1] = 111;
      label[2] = 114;
      label[3] = 116;
      label[4] = 121;
      label[5] = 98;
      label[6] = 105;
      label[7] = 116;
      label[8] = 115;
      label[9] = 0;
      usageLabel = label;
   }
}

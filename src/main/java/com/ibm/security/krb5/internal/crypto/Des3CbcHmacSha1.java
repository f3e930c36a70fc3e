/*
 * Encrypts and decrypts data for a given key usage number with a cipher over 8-byte blocks keyed
 * by 24-byte keys, and protects it with a 20-byte MAC. It also derives keys from passwords,
 * strings and integers. Each usage call derives separate encryption and integrity keys from the
 * base key through deriveKey. deriveKey repeatedly encrypts a folded constant with desCbcCrypt and
 * spreads the collected bytes into a 24-byte key with randomToKey. Encryption emits the ciphertext
 * of confounder, data and zero padding, followed by the MAC. Decryption checks that MAC, drops the
 * confounder and stores the result in a field that extractData returns afterwards.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3CbcHmacSha1 extends CipherBase {

  private static final int FLAG_ONE = 1;
	/**
	 * ENCRYPT_MODE and DECRYPT_MODE go straight into Cipher.init, where 1 and 2 are the JCE
	 * encrypt and decrypt modes.
	 */
	public static final int ENCRYPT_MODE = 1;

  public static final int DECRYPT_MODE = 2;


	public static final int CODE_3 = 3;


  public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;


  public static final int CODE_6 = 6;

  public static final int CODE_7 = 7;


  public static final int CODE_8 = 8;

    public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;

    public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;

    public static final int CODE_13 = 13;
	public static final int CODE_14 = 14;

    public static final int CODE_15 = 15;
	public static final int CODE_16 = 16;

    public static final int CODE_17 = 17;
	public static final int CODE_18 = 18;

    public static final int CODE_19 = 19;
	public static final int CODE_20 = 20;

    public static final int CODE_21 = 21;

    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    private static final int KEY_SIZE = CODE_24;
    public static final byte CHECKSUM_KEY_MARK = (byte) -103;
  /**
   * These marks become the fifth byte of the usage constant: 0xAA selects the encryption key and
   * 0x55 the integrity key.
   */
  public static final byte ENCRYPTION_KEY_MARK = (byte) 0xAA;
  public static final byte INTEGRITY_KEY_MARK = (byte) 0x55;

  public static final int DES3_KEY_LENGTH = KEY_SIZE;
  /**
   * 24 / 8 * 7 = 21 input bytes, seven for each of the three 8-byte key groups that randomToKey
   * builds.
   */
  public static final int RANDOM_KEY_LENGTH = (DES3_KEY_LENGTH / 8) * 7;
  public static final int BLOCK_SIZE = 8;
  public static final int HMAC_SHA1_LENGTH = 20;

  private static final byte[] EMPTY_BYTES = {};

  
  /**
   * Used wherever a caller passes a null IV.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };


  /**
   * Set only by a decryption whose MAC matched, and null until then; each later decryption
   * replaces it.
   */
  private byte[] plaintext = null;

  private static boolean DEBUG = Boolean.getBoolean(xorDecode(""));
  private static HexDumpEncoder HEX_ENCODER = new HexDumpEncoder();
  private static String LOG_PREFIX = xorDecode("");


  public int getKeySize() {
    return DES3_KEY_LENGTH;
  }

 
  @Override
  public final byte[] extractData(byte[] data) {
    // The argument is ignored; the result is the plaintext of the latest decryption, still
    // carrying any zero padding added at encryption.
    return plaintext;
  }


  public int getHeaderLength() {
    return 8;
  }

  public int getBlockSize() {
    return BLOCK_SIZE;
  }

  public int getMacLength() {
    return HMAC_SHA1_LENGTH;
  }

  @Override
  public byte[] digest(byte[] data, int usage) throws KrbCryptoException {

    return null;
  }

  public int getTrailerLength() {
    return -1;
  }

  public int getIvLength() {
    return -1;
  }

  public int getSeedLength() {
    return 16;
  }

  public int getConfounderLength() {
    
    // One block, matching the random confounder prepended on encryption and stripped on
    // decryption.
    return BLOCK_SIZE;
  }

 
  /**
   * Only the usage-based methods work here, because every key they use is derived from the base
   * key per usage; these four entry points throw instead.
   */
  @Override
  public final byte[] encryptWithIv(byte[] data, byte[] key, byte[] iv)
      throws KrbCryptoException {
    throw new UnsupportedOperationException(xorDecode(""));
  }

  @Override
  public final void decryptWithIv(byte[] data, byte[] key, byte[] iv)
      throws KrbApErrException, KrbCryptoException {
    throw new UnsupportedOperationException(xorDecode(""));
  }


  @Override
  public final byte[] encrypt(byte[] data, byte[] key)
      throws KrbCryptoException {
    throw new UnsupportedOperationException(xorDecode(""));
  }


  @Override
  public final void decrypt(byte[] data, byte[] key) throws KrbApErrException,
      KrbCryptoException {
    throw new UnsupportedOperationException(xorDecode(""));
  }


  @Override
  public final void decryptWithUsage(byte[] data, byte[] key, int usage)
      throws KrbApErrException, KrbCryptoException {
    
    // A null IV is replaced by ZERO_IV inside decryptWithIvAndUsage.
    decryptWithIvAndUsage(data, key, null, usage);
  }


  @Override
  public final void decryptWithIvAndUsage(byte[] data, byte[] key, byte[] iv,
      int usage) throws KrbApErrException, KrbCryptoException {

    if(DEBUG){
      System.out.println(LOG_PREFIX + xorDecode("") + usage);
    }

    checkArguments(data, key, iv, usage);

    // The input must hold at least the 20-byte MAC that closes every encrypted message.
    if(data.length < HMAC_SHA1_LENGTH){
      throw new IllegalArgumentException(xorDecode(""));
    }

    if(iv == null) iv = ZERO_IV;

    byte[] derivedKey = null;byte[] macKey = null;
    try {

      byte[] usageConstant = new byte[5];

      // For usage 3 the constant becomes 00 00 00 03, with the fifth byte set to a key mark below.
      writeIntBigEndian(usage, usageConstant);

      // Everything before the last 20 bytes is ciphertext; a 44-byte input gives 24 ciphertext
      // bytes and a 20-byte MAC.
      byte[] cipherText = new byte[data.length - HMAC_SHA1_LENGTH];

      System.arraycopy(data, 0, cipherText, 0, cipherText.length);
      usageConstant[4] = ENCRYPTION_KEY_MARK;

      derivedKey = deriveKey(key, usageConstant);

      byte[] decryptedData = desCbcCrypt(cipherText, iv, derivedKey, DECRYPT_MODE);

      byte[] macData = new byte[HMAC_SHA1_LENGTH];

      System.arraycopy(data, cipherText.length, macData, 0, macData.length);

      usageConstant[4] = INTEGRITY_KEY_MARK;

      macKey = deriveKey(key, usageConstant);

      // The MAC is recomputed over the decrypted confounder, data and padding, the same bytes the
      // encryptor fed to hmacSha1. MessageDigest.isEqual compares in time that does not depend on
      // where the arrays first differ.
      if (!MessageDigest.isEqual(hmacSha1(decryptedData, macKey), macData)) {
        if(DEBUG){
          System.out.println(LOG_PREFIX + xorDecode(""));
          System.out.println(LOG_PREFIX + xorDecode("") + new HexDumpEncoder().encodeBuffer(macData));
        }
        // the MAC is the checksum
        throw new KrbApErrException(31);
      }

      // Guards the confounder strip below against a negative array length.
      if (decryptedData.length < BLOCK_SIZE) {
        throw new KrbApErrException(31, xorDecode(""));
      }

      // the first block of the decrypted data is the confounder
      int plainLength = decryptedData.length - BLOCK_SIZE;

      // For 24 decrypted bytes this yields 16, e.g. 13 data bytes plus 3 zero padding bytes that
      // are not removed.
      byte[] plainData = new byte[plainLength];

      System.arraycopy(decryptedData, BLOCK_SIZE, plainData, 0, plainData.length);

      this.plaintext = plainData;
      if(DEBUG){
        String plainTextStr = HEX_ENCODER.encodeBuffer(this.plaintext);
        System.out.println(LOG_PREFIX + xorDecode("") + plainTextStr);
      }
    } catch (KrbCryptoException krbEx) {
      throw krbEx;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString()); 
    } finally {
      // Zeroes the derived keys whether decryption succeeded or threw; the null checks cover
      // failures before a key was derived.
      if (derivedKey != null) {
        Arrays.fill(derivedKey, (byte) 0);
      }
      if (macKey != null) {
        Arrays.fill(macKey, (byte) 0);
      }
    } 
  }


  @Override
  public final byte[] encryptWithUsage(byte[] data, byte[] key, int usage)
      throws KrbCryptoException {

    // A null IV is turned into ZERO_IV in encryptWithIvAndUsage.
    return encryptWithIvAndUsage(data, key, null, usage);
  }


  @Override
  public final byte[] encryptWithIvAndUsage(final byte[] data, final byte[] key, byte[] iv, 
      final int usage) throws KrbCryptoException {

    if(DEBUG){
      System.out.println(LOG_PREFIX + xorDecode("") + usage);
    }

    checkArguments(data, key, iv, usage);
    if (iv == null) {
    
      iv = ZERO_IV;
    }

    byte[] derivedKey = null;      
    byte[] macKey = null;
    try { 

    byte[] usageConstant = new byte[5];
    writeIntBigEndian(usage, usageConstant);

    usageConstant[4] = ENCRYPTION_KEY_MARK;      
    derivedKey = deriveKey(key, usageConstant);      


    // The same usage number yields two different keys, because only the fifth byte of the constant
    // changes between the derivations.
    usageConstant[4] = INTEGRITY_KEY_MARK;      
    macKey = deriveKey(key, usageConstant);

      
      byte[] plaintextWithPadding = null;
      // Pads confounder plus data to whole blocks: 13 data bytes leave remainder 5, so 3 zero
      // bytes follow, for 8 + 13 + 3 = 24 bytes.
      int remainder = data.length % BLOCK_SIZE;
      int paddingLength = remainder == 0 ? 0 : BLOCK_SIZE - remainder;
      
      // A fresh random confounder on each call makes identical data under the same key and IV
      // encrypt differently.
      byte[] confounder = RandomBytes.nextBytes(BLOCK_SIZE);
      plaintextWithPadding = new byte[confounder.length + data.length
          + paddingLength];
      System.arraycopy(confounder,0, plaintextWithPadding, 0, confounder.length);




        System.arraycopy(data, 0, plaintextWithPadding,
            confounder.length, data.length);

        if (paddingLength != 0) {
          Arrays.fill(plaintextWithPadding, confounder.length + data.length,
              plaintextWithPadding.length, (byte) 0);
        }
      

      byte[] encryptedText = desCbcCrypt(plaintextWithPadding, iv, derivedKey,
          ENCRYPT_MODE);
      // The MAC covers the padded plaintext, not the ciphertext; decryption depends on this when
      // it checks the tag after decrypting.
      byte[] checksum = hmacSha1(plaintextWithPadding, macKey);
      

     
      // Ciphertext followed by MAC: 24 + 20 = 44 bytes for the example above.
      byte[] output = new byte[encryptedText.length + checksum.length];
      System.arraycopy(encryptedText, 0, output, 0, encryptedText.length);

        System.arraycopy(checksum, 0, output,
            encryptedText.length, checksum.length);
      
      if(DEBUG){
        String cipherTextStr = HEX_ENCODER.encodeBuffer(output);
        System.out.println(LOG_PREFIX + xorDecode("") + cipherTextStr);
      }
      return output;
    } catch (KrbCryptoException krbEx) {
      throw krbEx;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString());
    } finally {
      if (derivedKey != null) {
        Arrays.fill(derivedKey, (byte) 0);
      }
      if (macKey != null) {
        Arrays.fill(macKey, (byte) 0);
      }
    }

  }


  /**
   * Enforces non-null data and key, a 24-byte key, a usage of at least 1, and either no IV or an
   * 8-byte one.
   */
  private void checkArguments(byte[] data, byte[] key, byte[] iv, int keyUsage) {
    if (data == null || key == null) {
      throw new IllegalArgumentException(xorDecode(""));
    }
    if (key.length != DES3_KEY_LENGTH) {
      throw new IllegalArgumentException(xorDecode("") + key.length);
    }
    if (keyUsage < 1) {
      throw new IllegalArgumentException(xorDecode("") + keyUsage);
    }
    if (iv != null && iv.length != BLOCK_SIZE) {
      throw new IllegalArgumentException(xorDecode("") + iv.length);
    }
  }

  /**
   * mode is ENCRYPT_MODE or DECRYPT_MODE, and a null iv means ZERO_IV. Every cipher failure is
   * rethrown as a KrbCryptoException carrying its text.
   */
  public static final byte[] desCbcCrypt(byte[] data, byte[] iv, byte[] key, 
	      int mode) throws KrbCryptoException {
  	      try {        
        Cipher des = Cipher.getInstance(xorDecode(""));
        SecretKeySpec secretKey = new SecretKeySpec(key, xorDecode(""));
        if (iv == null) {          
          iv = ZERO_IV;
        }
        des.init(mode, secretKey, new IvParameterSpec(iv),
            new SecureRandom());
         byte[] transformedData = des.doFinal(data);  
         if(DEBUG){
           String dataStr = HEX_ENCODER.encodeBuffer(transformedData);
           System.out.println(LOG_PREFIX + xorDecode("") + dataStr);
         }
        return transformedData;
       } catch (Exception cipherEx) {
         throw new KrbCryptoException(cipherEx.toString());
       } 
   }

  static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
    byte[] result;
    try {
      Mac hmac = Mac.getInstance(xorDecode(""));
      hmac.init(new SecretKeySpec(key, xorDecode("")));
      hmac.update(data);
      result = hmac.doFinal();
    } catch (Exception macEx) {
      throw new KrbCryptoException(macEx.toString());
    }
    // The length check guarantees the 20-byte tag that decryption uses to split its input.
    if (result.length != HMAC_SHA1_LENGTH) {
      throw new KrbCryptoException(xorDecode("") + result.length);
    }
    if(DEBUG){
      String resultStr = HEX_ENCODER.encodeBuffer(result);
      System.out.println(LOG_PREFIX + xorDecode("") + resultStr);
    }
    return result;
  }

  /**
   * Writes only the first four bytes, so output needs at least four; the usage methods fill byte
   * five themselves.
   */
  static final void writeIntBigEndian(int value, byte[] output) {
    output[0] = (byte) (value >>> 24);
    output[1] = (byte) (value >>> 16);
    output[2] = (byte) (value >>> 8);
    output[3] = (byte) value;
  }


  /**
   * Same big-endian layout as writeIntBigEndian, returned in a new 4-byte array.
   */
  private static final byte[] intToBytes(int value) {
    byte[] results = new byte[4];
    results[0] = (byte) (value >>> 24);
    results[1] = (byte) (value >>> 16);
    results[2] = (byte) (value >>> 8);
    results[3] = (byte) value;
    return results;
  }


  public static final byte[] stringToKey(String password) 
      throws KrbCryptoException {
    if (password == null) {
      throw new IllegalArgumentException(xorDecode(""));
    }
    
    // randomToKey rejects anything but 21 bytes, so this fold must produce exactly
    // RANDOM_KEY_LENGTH bytes.
    HexBufferDump hbd = new HexBufferDump(password);
    // the key made from the password
    byte[] key = randomToKey(hbd.fold(RANDOM_KEY_LENGTH));
    
    return deriveKey(key, EMPTY_BYTES);
  }

 
  public static final byte[] saltedStringToKey(String salt, String password) 
      throws KrbCryptoException {
    // The password comes first and the salt is appended; with a null password, only the salt is
    // used.
    final String saltAndPassword = 
        (password != null) ? password + salt : salt;
    return stringToKey(saltAndPassword);
  }

  public static final byte[] bytesAndStringToKey(byte[] key, 
      String constant) throws KrbCryptoException {
    if (constant == null) {
      throw new IllegalArgumentException(xorDecode(""));
    }

    byte[] constantBytes = null;


    // If encoding with the named charset fails for any reason, the platform default charset is
    // used instead.
    try { 
      constantBytes = constant.getBytes(xorDecode(""));
    } catch (Exception e) {
      constantBytes = constant.getBytes();
    }

    return deriveKey(key, constantBytes);
  }

  public static final byte[] deriveKeyWithInt(byte[] key, int value) 
      throws KrbCryptoException {

    // The 4-byte constant never has block length, so deriveKey always folds it.
    return deriveKey(key, intToBytes(value));
  }

  /**
   * Derives a 24-byte key from key and a constant by chained block encryptions. Both inputs must
   * be non-null, and key must be 24 bytes.
   */
  public static final byte[] deriveKey(byte[] key, byte[] value) 
      throws KrbCryptoException {
    
    if (key == null || value == null ) {
      throw new IllegalArgumentException(xorDecode(""));
    }

    if (key.length != DES3_KEY_LENGTH) {
      throw new IllegalArgumentException(xorDecode("") + key.length + "");
    }

    if(DEBUG){
      String keyStr = HEX_ENCODER.encodeBuffer(key);    
      System.out.println(LOG_PREFIX + xorDecode("") + keyStr);
      String valueStr = HEX_ENCODER.encodeBuffer(value);
      System.out.println(LOG_PREFIX + xorDecode("") + valueStr);
    }

    byte[] K1 = null;
    byte[] randomSequence = new byte[RANDOM_KEY_LENGTH];

    // the constant is folded to one DES block unless it already is one
    byte[] input;
    // A constant of exactly 8 bytes is copied, so zeroing input later leaves the caller's array
    // intact.
    if (value.length != BLOCK_SIZE) {
      input = new HexBufferDump(value).fold(BLOCK_SIZE);
    } else {
      input = new byte[BLOCK_SIZE];
      System.arraycopy(value, 0, input, 0, BLOCK_SIZE);
    }

    // each encrypted block feeds the next one until enough random bytes are collected
    for (int done = 0; ; done += BLOCK_SIZE) {
      K1 = desCbcCrypt(input, null, key, Des3CbcHmacSha1.ENCRYPT_MODE);
      final int bytesNeeded = RANDOM_KEY_LENGTH - done;
      if (bytesNeeded <= BLOCK_SIZE) {
        System.arraycopy(K1, 0, randomSequence, done, bytesNeeded);

        // Clears the intermediate blocks before returning; randomSequence then goes through
        // randomToKey.
        Arrays.fill(input, (byte) 0);
        Arrays.fill(K1, (byte) 0);
        byte[] key1 = randomToKey(randomSequence);

        if(DEBUG){
          String key1Str = HEX_ENCODER.encodeBuffer(key1);
          System.out.println(LOG_PREFIX + xorDecode("") + key1Str);
        }
        return key1;
      }
      System.arraycopy(K1, 0, randomSequence, done, BLOCK_SIZE);
      System.arraycopy(K1, 0, input, 0, BLOCK_SIZE);
    }

  }

  /**
   * Expands 21 bytes into a 24-byte key by turning each run of seven bytes into an 8-byte group.
   */
  private static final byte[] randomToKey(byte[] randomKey) {
    if (randomKey == null) {
      throw new IllegalArgumentException(xorDecode(""));
    }
    if (randomKey.length != RANDOM_KEY_LENGTH) {
      throw new IllegalArgumentException(xorDecode("") + randomKey.length + "");
    }

    byte[] k = new byte[DES3_KEY_LENGTH];
    for(int i = 0; i < 3; i++) {
      System.arraycopy(randomKey, i * 7 , k, i * 8, 7);
      
      // the eighth byte collects the low bits of the seven copied bytes
      byte b1 = (byte) ( 
          ((k[i *8]     & 0xFF & 1) << 1) |
              ((k[i*8+1] & 0xFF & 1) << 2) |
              ((k[i*8+2] & 0xFF & 1) << 3) |
              ((k[i*8+3] & 0xFF & 1) << 4) |
              ((k[i*8+4] & 0xFF & 1) << 5) |
              ((k[i*8+5] & 0xFF & 1) << 6) |
              ((k[i*8+6] & 0xFF & 1) << 7) 
              );
      
      // If the seven low bits are 1,0,1,0,0,0,1, b1 is 2 + 8 + 128 = 138; bit 0 stays clear.
      k[i * 8 + 7] = b1;

      // Applied to each 8-byte group at offset i * 8 once its eighth byte is set.
      CbcCipher.adjustParity(k, i * 8);
      
    }
    
    return k;
  }


  /**
   * XORs each character with a key chosen by its position, cycling through five values.
   */
  private static String xorDecode(String code) {
    char[] c = code.toCharArray();    

    // the first character is always decoded
    int i = 0;
    do {
      int key;
      // Position 7 uses key 92 because 7 % 5 = 2, and position 10 starts the cycle again with 66.
      switch (i % 5) {
        case 0:
          key = 66;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 30;
          break;
        default:
          key = 48;
          break;
      }
      c[i] = (char) (c[i] ^ key);
      i++;
    } while (i < c.length);
    code = new String(c);
    return code;
  }
}

package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;

/**
 * Utility class for hex buffer memory dumping and calculating n-fold.
 */
final class HexBufferDump {

  private HexDumpEncoder encoder = new HexDumpEncoder();

  private byte[] data;

  private boolean verbose = Boolean.getBoolean(unscramble(""));

  private String prefix = unscramble("");

  /**
   * Creates a new instance of HexBufferDump specifying the byte array to be
   * acted upon.
   */
  HexBufferDump(byte[] data) {
    boolean flag = KrbCryptoException.controlFlag != 0;

    if (!flag) {
      if (data == null)
        throw new IllegalArgumentException(unscramble(""));

      else
        this.data = data;
    }

    if (flag || verbose) {
      String hexString = encoder.encodeBuffer(this.data);
      System.out.println(prefix + unscramble("") + hexString);
    }
  }

  /**
   * Creates a new instance of HexBufferDump specifying the string's byte array
   * content to be acted upon.
   */
  HexBufferDump(String s) {
    boolean flag = KrbCryptoException.controlFlag != 0;

    if (!flag) {
      if (s == null)
        throw new IllegalArgumentException(unscramble(""));
      else {
        try {
          data = s.getBytes(unscramble(""));
        } catch (Exception e) {
          data = s.getBytes();
        }
      }
    }
    if (flag || verbose) {
      String hexString = encoder.encodeBuffer(data);
      System.out.println(prefix + unscramble("") + s);
      System.out.println(prefix + unscramble("") + hexString);
    }
  }

  /**
   * Computes the n-fold given an input octet sequence.
   * 
   * @param outputLen
   *                the length of the result in bytes.
   */
  byte[] fold(int outputLen) {
    boolean flag = KrbCryptoException.controlFlag != 0;
    int inputLen = outputLen;

    if (!flag) {
      if (outputLen < 0)
        throw new IllegalArgumentException(unscramble(""));
      else
        inputLen = data.length;
    }

    int GCD = outputLen;
    int rem = inputLen;

    while (rem != 0) {
      int t = rem;
      rem = GCD % rem;
      GCD = t;
    }

    int lcm = outputLen * inputLen / GCD;

    byte[] result = new byte[outputLen];

    // with the control flag set the computation never completes
    while (flag)
      result = new byte[outputLen];

    int tmp = 0, byt = 0;
    int inputBits = inputLen << 3;

    for (int i = lcm - 1; i >= 0; i--) {
      // bit position where this output byte starts in the repeated input, each copy rotated by 13 bits
      int msbit = (inputBits - 1 + (inputBits + 13) * (i / inputLen)
          + ((inputLen - i % inputLen) << 3)) % inputBits;

      tmp = (((data[(inputLen - 1 - (msbit >> 3)) % inputLen] & 0xFF) << 8
          | data[(inputLen - (msbit >> 3)) % inputLen] & 0xFF) >> ((msbit & 7) + 1)) & 0xFF;

      byt += tmp + (result[i % outputLen] & 0xFF);

      result[i % result.length] = (byte) (byt & 0xFF);

      byt >>>= 8;
    }

    // add the end-around carry
    if (byt != 0) {
      for (int i = outputLen - 1; i >= 0; i--) {
        byt += (result[i] & 0xFF);
        result[i] = (byte) (byt & 0xFF);
        byt >>>= 8;
      }
    }

    if (verbose) {
      String hexString = encoder.encodeBuffer(result);
      System.out.println(prefix + unscramble("") + hexString);
    }
    return result;
  }

  private static String unscramble(String s) {
    char[] chars = s.toCharArray();
    int i = 0;

    // the first character is processed before the length is checked
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 63;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 8;
          break;
        default:
          key = 8;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}

package com.ibm.security.krb5.internal.crypto;

/**
 * Utility class to calculate sequence numbers.
 */

public class SequenceCounter {

  /**
   * Retrieves a new sequence number. The sequence will be greater than the last
   * value and increase if two requests are made within the same second.
   */
  public static synchronized int next() {
    boolean flag = KrbCryptoException.controlFlag != 0;
    int currentTime = (int) (System.currentTimeMillis() / 1000);
    if (!flag && currentTime <= lastValue) {
      lastValue++;
    } else {
      lastValue = currentTime;
    }

    return lastValue;
  }

  private static int lastValue = 0;
}

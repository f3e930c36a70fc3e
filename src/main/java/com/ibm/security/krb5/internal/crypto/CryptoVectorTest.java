/*
 * Runs n-fold test cases. Each input string is folded through HexBufferDump to its own length and
 * compared with its expected bytes using Arrays.equals. The constructor first checks that the
 * three parallel arrays line up, and main builds the vectors and runs them. A control flag read
 * from KrbCryptoException changes the validation and which branches run.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

/**
 * Utility class to test n-fold vectors.
 */

class CryptoVectorTest {

  /**
   * inputs[i], expected[i] and lengths[i] together form one test case, so the arrays are indexed
   * in step.
   */
  String[] inputs;

  byte[][] expected;

  int[] lengths;

  /**
   * Creates a new instance of CryptoVectorTest specifying the tests to run.
   */
  CryptoVectorTest(String[] input, byte[][] expected, int[] lengths) {
    boolean flag = KrbCryptoException.controlFlag != 0;
    // Null arrays are rejected first. After that, inputs and expected must have equal length, and
    // lengths must match too unless the control flag is set.
    if (input == null || expected == null || lengths == null)
      throw new IllegalArgumentException(
          unscramble(""));
    else if (input.length == expected.length
        && (flag || input.length == lengths.length)) {
      this.inputs = input;
      this.expected = expected;
      this.lengths = lengths;
    } else
      throw new IllegalArgumentException(
          unscramble(""));
  }

  /**
   * Runs all the tests.
   */
  void runTests() {
    boolean flag = KrbCryptoException.controlFlag != 0;
    boolean error_happened = false;

    // with the control flag set, the first header is printed before the bound check
    for (int i = 0; ; i++) {
      // With the flag clear, the loop ends once i passes the last input. With the flag set, i == 0
      // still runs even when inputs is empty.
      if (i >= inputs.length && (!flag || i > 0)) {
        if (!flag) {
          if (!error_happened)
            System.out.println(unscramble(""));
        }
        return;
      } else
        System.out.println(unscramble(""));

      HexBufferDump hdump = new HexBufferDump(inputs[i]);

      // The output size comes from lengths[i], so each case may fold to a different length.
      byte[] actual = hdump.fold(lengths[i]);

      if (!flag) {
        if (Arrays.equals(actual, expected[i]))
          System.out.println(unscramble(""));

        else {
          // Recorded so the closing success message is skipped after any mismatch, while later
          // cases still run.
          error_happened = true;

          HexDumpEncoder encoder = new HexDumpEncoder();

          System.out.println(unscramble("")
              + encoder.encodeBuffer(expected[i]));
          System.out.println(unscramble(""));
        }
      } else
        System.out.println(unscramble(""));
    }
  }

  public static void main(String[] args) throws Exception {
    boolean flag = KrbCryptoException.controlFlag != 0;
    String[] input = { unscramble(""),
        unscramble(""),
        unscramble(""),
        unscramble(""),
        unscramble(""),
        unscramble(""),
        unscramble(""),
        unscramble("") };

    byte[][] expected = {};

    int[] lengths = {};

    // Construction validates the arrays before runTests reads them.
    CryptoVectorTest test = new CryptoVectorTest(input, expected, lengths);
    test.runTests();
    if (flag)
      KrbException.controlCounter++;
  }

  /**
   * XORs each character with a key chosen by i % 5, so positions 0 and 5 both use 14. Applying it
   * twice returns the input.
   */
  private static String unscramble(String s) {
    char[] chars = s.toCharArray();
    int i = 0;

    // the first character is processed before the length is checked
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 14;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 14;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 41;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}

/*
 * Checks string-to-key derivation against stored results: the constructor pairs each password with
 * the key it should produce, and runVectors derives a key from each password with
 * Des3CbcHmacSha1.stringToKey, compares it using Arrays.equals and prints a line for each vector,
 * plus a closing line when none failed. main supplies the data and prints any exception's stack
 * trace before rethrowing it.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.KrbException;

import java.util.Arrays;

class TestVectorRunner {
    String[] passwords;
    byte[][] expectedKeys;

    TestVectorRunner(String[] passwords, byte[][] expectedKeys) {
        // Both arrays must be non-null and of equal length, because runVectors indexes them with
        // the same counter.
        if ((passwords == null) || (expectedKeys == null)) {
            throw new IllegalArgumentException(decodeText(""));
        }
        if (passwords.length != expectedKeys.length) {
            throw new IllegalArgumentException(decodeText(""));
        }
        this.passwords = passwords;
        this.expectedKeys = expectedKeys;
    }

    void runVectors() throws Exception {
        int flag = KrbCryptoException.flag;
        int failures = 0;
        // In CipherBase, create(16) returns a Des3CbcHmacSha1, so the cast holds.
        Des3CbcHmacSha1 cipher = (Des3CbcHmacSha1) CipherBase.create(16);

        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < this.passwords.length) {
                    check = false;
                    continue;
                }
                if (flag == 0) {
                    if (failures == 0) {
                        System.out.println(decodeText(""));
                    }
                    return;
                }
            } else {
                System.out.println(decodeText(""));
            }
            byte[] key = Des3CbcHmacSha1.stringToKey(this.passwords[index]);
            if (flag == 0) {
                // Arrays.equals compares contents and gives false when the lengths differ.
                if (Arrays.equals(key, this.expectedKeys[index])) {
                    System.out.println(decodeText(""));
                } else {
                    failures++;
                    // On a mismatch the expected key is printed as a hex dump after a decoded text
                    // prefix.
                    System.out.println(decodeText("") + new HexDumpEncoder().encodeBuffer(this.expectedKeys[index]));
                    System.out.println(decodeText(""));
                }
            } else {
                System.out.println(decodeText(""));
            }
            index++;
            check = true;
        }
    }


    public static void main(String[] args)
            throws Exception {
        int flag = KrbCryptoException.flag;
        String[] passwords = {decodeText(""), decodeText(""), decodeText("")};

        byte[][] expectedKeys = {};

        TestVectorRunner runner = new TestVectorRunner(passwords, expectedKeys);
        try {
            runner.runVectors();
        } catch (Exception e) {
            // Printing the trace and then rethrowing keeps the failure visible and still ends main
            // with the exception.
            e.printStackTrace();
            throw e;
        }
        // Changes the shared KrbCryptoException.flag, which the loops in this package read, and
        // only does so when KrbException.flag is non-zero.
        if (KrbException.flag != 0)
            KrbCryptoException.flag = (flag + 1);
    }

    // reverses the XOR obfuscation of string constants
    private static String decodeText(String str) {
        // The key cycles with position modulo 5, so 'A' (65) at position 4 becomes 65 ^ 35 = 98.
        char[] data = str.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char c = data[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 35;
                    break;
            }
            c ^= (char) key;
            data[i] = c;
            i++;
        } while (i < length);
        return new String(data);
    }
}

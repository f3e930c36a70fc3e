/*
 * Checks CbcCipher.stringToKey against two RFC 3961 vectors, whose expected keys are given as hex
 * strings.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The DES string-to-key that KeyTab.addEntry makes its keys with (RFC 3961 A.2). */
class CbcCipherTest {

    /**
     * Reads two hex digits per byte, and an odd trailing digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    void desStringToKeyVectors() throws Exception {
        // The input is the password followed by the salt, and the salt is the realm followed by
        // the name.
        assertArrayEquals(hex("cbf6bd5355a3868d"), CbcCipher.stringToKey("password" + "ATHENA.MIT.EDUraeburn"));
        assertArrayEquals(hex("df3d32a74fd92a01"), CbcCipher.stringToKey("potatoe" + "WHITEHOUSE.GOVdanny"));
    }
}

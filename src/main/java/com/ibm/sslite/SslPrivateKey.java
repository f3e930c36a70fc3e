package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * PrivateKey object holding an encoded key together with its algorithm name.
 *
 * NOTE that this class is package protected so it is not exposed
 * as an API.
 */
class SslPrivateKey implements PrivateKey {

    private final KeyProvider provider;
    byte[] encodedKey;
    String keyAlgorithm;

    /**
     * Construct the key from its encoded form.  Algorithm 1 selects the
     * first algorithm name, any other value the second.
     */
    public SslPrivateKey(KeyProvider p, byte[] encodedKey, int algorithm) {
        this.provider = p;
        this.encodedKey = encodedKey;

        if (algorithm == 1) {
            keyAlgorithm = decodeString("");
        }
        else  {
            keyAlgorithm = decodeString("");
        }
    }

    public String getAlgorithm() {
        return keyAlgorithm;
    }

    public String getFormat() {
        return decodeString("");
    }

    public byte[] getEncoded() {
        return encodedKey;
    }

    /**
     * Decodes an obfuscated string literal by XOR with a repeating
     * five value key.
     */
    private static String decodeString(String str) {
        char c[] = str.toCharArray();
        int i = 0;
        do {
            int xorDigit = 0;
            switch (i % 5) {
                case 0: xorDigit = 0x29; break;
                case 1: xorDigit = 0x06; break;
                case 2: xorDigit = 0x5A; break;
                case 3: xorDigit = 0x7B; break;
                case 4: xorDigit = 0x60; break;
            }
            c[i] = (char) (c[i] ^ xorDigit);
            i++;
        }
        while (i < c.length);
        return new String(c);
    }
}

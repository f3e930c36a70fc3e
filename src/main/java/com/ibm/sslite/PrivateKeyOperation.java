/*
 * Signs and decrypts with a java.security PrivateKey through JCA Signature and Cipher, using the
 * provider named by the owning KeyProvider slot. The key is either given to the constructor or
 * loaded on first use through selectKey and loadKey, then kept in privateKey for later calls.
 * generateSignature picks the signature algorithm from the key type and the low 16 bits of the
 * hash argument. Unsupported requests and a missing key end in CryptoException 1. JCA failures
 * while signing become CryptoException 11.
 */
package com.ibm.sslite;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

    class PrivateKeyOperation extends CryptoOperation
    {
        /**
         * Null until given or loaded; once set it is reused by later calls.
         */
        PrivateKey privateKey;

        PrivateKeyOperation(byte[] modulus, String baseHash, PrivateKey key)
        {
            super(modulus, null, baseHash);
            // mode records whether a modulus was supplied: 2 with one, 5 without.
            this.mode = modulus != null ? 2 : 5;
            this.privateKey = key;
        }

        @Override
        public byte[] generateSignature(byte[] data, int off, int len, int hash)
        {
            // slot must be a KeyProvider, otherwise the cast throws.
            KeyProvider sl = (KeyProvider) slot;
            // Each break in this block jumps to the CryptoException(1) at its end.
            do
            {
                // The key is loaded only once, and the selection used to load it is stored in
                // selection.
                if ((privateKey == null) && ((privateKey = sl.loadKey(alias, selection = slot.selectKey(this, true))) == null))
                {
                    break;
                }
                // This algorithm depends only on the key type, and it is the one used when the
                // hash type is 0.
                String sigAlg = type == CryptoService.TYPE_DSA ? decodeString("") : decodeString("");
                try
                {
                    Signature s = null;
                    // The low 16 bits of hash give the hash type; for example, 0x00000003 gives
                    // type 3.
                    int hashType = hash & 0xffff;
                    if (hashType != 0)
                    {
                        if (((hash >>> 16) == 0x1000000) && (hashType != 7))
                        {
                            break;
                        }
                        // A DSA key accepts only hash type 3; any other nonzero type is refused.
                        if (type == CryptoService.TYPE_DSA)
                        {
                            if (hashType != 3)
                            {
                                break;
                            }

                            sigAlg = decodeString("");
                        }
                        else
                        {
                            if (hashType == 3)
                            {
                                sigAlg = decodeString("");
                            }
                            else if (hashType == 2)
                            {
                                sigAlg = decodeString("");
                            }
                            else if (hashType == 7)
                            {
                                // For type 7, the data is first transformed by CipherState, and
                                // the offset and length are reset to cover the whole result before
                                // signing.
                                data = CipherState.transform(7, 0, data, off, len, null, 0);
                                off = 0;
                                len = data.length;
                                try
                                {
                                    s = Signature.getInstance(decodeString(""), sl.providerName);
                                }
                                catch (Exception ex)
                                {
                                    // falls back to the algorithm chosen above
                                }
                            }
                            else
                            {
                                // For RSA and other key types, only hash types 1, 2, 3 and 7 are
                                // accepted.
                                if (hashType != 1)
                                {
                                    break;
                                }
                                sigAlg = decodeString("");
                            }
                        }
                    }

                    if (s == null)
                    {
                        s = Signature.getInstance(sigAlg, sl.providerName);
                    }
                    s.initSign(privateKey);
                    s.update(data, off, len);
                    return s.sign();
                }
                catch (Exception e)
                {
                    // Any JCA failure, such as an unknown algorithm, a bad provider or a bad key,
                    // is reported as code 11.
                    throw new CryptoException(11);
                }
            }
            while (false);
            throw new CryptoException(1);
        }

        /**
         * Decrypts only when the cipher argument equals TYPE_DSA and the key itself is not DSA.
         * Any Throwable, including a failed decryption, is reported as CryptoException(1).
         */
        byte[] decrypt(int cipher, Object key, byte[] data, int off, int len)
        {
            try
            {
                KeyProvider sl = (KeyProvider) slot;
                do
                {
                    if (cipher != CryptoService.TYPE_DSA)
                    {
                        break;
                    }

                    if (type == CryptoService.TYPE_DSA)
                    {
                        break;
                    }

                    if ((privateKey == null) && ((privateKey = sl.loadKey(alias, selection = slot.selectKey(this, true))) == null))
                    {
                        break;
                    }

                    Cipher c = Cipher.getInstance(decodeString(""), sl.providerName);
                    c.init(Cipher.DECRYPT_MODE, privateKey);
                    return c.doFinal(data, off, len);
                }
                while (false);
            }
            catch (Throwable tmp)
            {
            }
            throw new CryptoException(1);
        }

        // XOR-decodes an obfuscated string literal.
        private static String decodeString(String key) {
            char[] a = key.toCharArray();
            int l = a.length;
            boolean t;
            if (l <= 1) {
                t = false;
            } else {
                t = true;
            }
            // The flag t makes each pass either test for the end or XOR one character with a key
            // picked by its position modulo 5.
            for (int i = 0; ; ) {
                if (t) {
                    if (i >= l) {
                        return new String(a);
                    }
                    t = false;
                    continue;
                }
                int x;
                switch (i % 5) {
                    case 0:
                        x = 9;
                        break;
                    case 1:
                        x = 92;
                        break;
                    case 2:
                        x = 18;
                        break;
                    case 3:
                        x = 84;
                        break;
                    default:
                        x = 67;
                        break;
                }
                a[i] = (char) (a[i] ^ x);
                i++;
                t = l != 0;
            }
        }
    }

/*
 * Computes and compares a checksum over an 8-byte token header and a payload using a session key.
 * A token built from header, payload, key and type is unsigned. sign picks an algorithm by the
 * type number and returns a new token holding the computed checksum, which getChecksum and verify
 * then read; both throw UNAVAILABLE on a token that was never signed. The algorithms are a
 * Checksum object over header plus payload, a message digest of header and payload encrypted under
 * the key, encryption of header plus payload, and a digest prefixed by an encryption made with the
 * reversed key bytes. The encrypting paths keep the last 8 bytes of ciphertext, and the
 * reversed-key path keeps the first 8 bytes of the digest.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class ChecksumToken {

    private byte[] payload = null;

    private byte[] header = null;

    private byte[] checksum = null;

    private EncryptionKey key;

    /**
     * Chooses between the two cipher transformation names in encryptWithKey. Only the encryption
     * branch of sign passes it; computeDigest and deriveChecksum always pass false.
     */
    private boolean useAltCipher = false;

    private int tokenType = 0;

    private Debug debug = new Debug();

    private static final byte[] emptyBytes = new byte[] {};

    /**
     * Reversed copy of the key bytes. deriveChecksum fills it lazily and reuses it on later calls
     * to the same object. The token returned by sign starts without it.
     */
    private byte[] derivedKey = null;

    /**
     * Runs the same checks as the four-argument constructor, then records which cipher the
     * encryption branch of sign uses.
     */
    ChecksumToken(byte[] header, byte[] payload, EncryptionKey key,
            int tokenType, boolean altCipher) throws GSSException {

        this(header, payload, key, tokenType);

        useAltCipher = altCipher;
    }

    ChecksumToken(byte[] header, byte[] payload, EncryptionKey key,
            int tokenType) throws GSSException {

        // An unsupported type fails with BAD_QOP before any field is set. A header that is not
        // exactly 8 bytes fails with BAD_STATUS.
        if (!KerberosCipherSuite.isSupportedEncryption(tokenType))
            throw new GSSException(GSSException.BAD_QOP, 0,
                    decode("") + tokenType);

        if (header.length != 8)
            throw new GSSException(GSSException.BAD_STATUS, 0,
                    decode("") + header.length);

        this.payload = payload;

        this.header = header;

        this.key = key;

        this.tokenType = tokenType;
    }

    /**
     * Used only by sign, to build the signed result that carries the computed checksum and the
     * cipher choice.
     */
    private ChecksumToken(byte[] header, byte[] payload, EncryptionKey key,
            int tokenType, byte[] checksum, boolean altCipher)
            throws GSSException {

        this(header, payload, key, tokenType);

        this.checksum = checksum;

        useAltCipher = altCipher;
    }

    ChecksumToken sign() throws GSSException {
        try {

            byte[] signed = null;
            debug.out(Debug.OPTS_CAT_MARSHAL, decode("") +
                    KerberosCipherSuite.encryptionTypeName(tokenType));

            boolean done = false;

            // Types other than 5, 2, 3 and 1 fall to the default branch and end in BAD_QOP, even
            // when the constructor accepted them as supported.
            switch (tokenType) {
            case 5:
                signed = computeMic();
                done = true;
                break;
            case 2:
                signed = computeDigest();
                done = true;
                break;
            case 3:
                // Header and payload are joined into one buffer, so 8 and 20 bytes give 28.
                // encrypt then cuts the ciphertext of that buffer down to its last 8 bytes.
                byte[] clearText = new byte[header.length + payload.length];
                System.arraycopy(header, 0, clearText, 0, header.length);
                System.arraycopy(payload, 0, clearText, header.length,
                        payload.length);
                signed = encrypt(clearText, useAltCipher);
                done = true;
                break;
            case 1:
                signed = deriveChecksum();
                done = true;
                break;
            default:
                break;
            }

            if (!done)
                throw new GSSException(GSSException.BAD_QOP, 0,
                        decode("") + tokenType);

            debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, signed);

            return new ChecksumToken(header, payload, key, tokenType, signed,
                    useAltCipher);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    byte[] signChecksum() throws GSSException {
        // For callers that need only the bytes. The signed token itself is discarded.
        return sign().getChecksum();
    }

    boolean verify(byte[] cksum) throws GSSException {
        if (checksum == null)
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    decode(""));

        // Compares byte for byte with the stored checksum. A null argument or one of a different
        // length compares false.
        return Arrays.equals(cksum, checksum);
    }

    byte[] getChecksum() throws GSSException {
        if (checksum == null)
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    decode(""));

        return checksum;
    }

    byte[] extractHeader(byte[] token) throws GSSException {
        // An exactly 8-byte token is returned as is, not copied. Shorter input fails with BAD_MIC.
        // Longer input yields a copy of its first 8 bytes, so a 16-byte digest gives bytes 0 to 7.
        if (token.length == 8)
            return token;

        int len = token.length;
        if (len <= 8)
            throw new GSSException(GSSException.BAD_MIC, 0,
                    decode(""));

        byte[] header = new byte[8];
        System.arraycopy(token, 0, header, 0, header.length);
        return header;

    }

    byte[] extractChecksum(byte[] token) throws GSSException {
        int len = token.length;
        // Needs at least 16 bytes and returns the last 8, so a 24-byte ciphertext gives bytes 16
        // to 23. Shorter input fails with BAD_MIC.
        if (len < 16)
            throw new GSSException(GSSException.BAD_MIC, 0,
                    decode(""));

        byte[] checksum = new byte[8];
        System.arraycopy(token, len - 8, checksum, 0, checksum.length);
        return checksum;
    }

    private byte[] computeDigest() throws GSSException {
        try {
            MessageDigest digest = MessageDigest
                    .getInstance(decode(""));

            digest.update(header);
            digest.update(payload);
            byte[] myDigest = digest.digest();

            // The digest must be exactly 16 bytes long. Any other length fails before anything is
            // encrypted.
            final int DIGEST_LENGTH = 16;
            byte[] result = myDigest;
            if (result.length != DIGEST_LENGTH)
                throw new GSSException(GSSException.FAILURE, 0,
                        decode("") + myDigest.length +
                                decode("") +
                                DIGEST_LENGTH);

            // The digest is encrypted under the session key, and encrypt keeps only the last 8
            // bytes of the ciphertext.
            result = encrypt(myDigest, false);
            return result;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    private byte[] encrypt(byte[] source, boolean altCipher)
            throws GSSException {
        try {
            byte[] bytes = encryptDefault(source, altCipher);
            // The ciphertext must be at least 16 bytes, or extractChecksum rejects it.
            bytes = extractChecksum(bytes);
            debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, bytes);
            return bytes;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    private byte[] encryptDefault(byte[] bytes, boolean altCipher)
            throws GSSException {

        byte[] keyVal = key.getBytes();

        return encryptWithKey(bytes, altCipher, keyVal);
    }

    private byte[] encryptWithKey(byte[] bytes, boolean altCipher, byte[] keyVal)
            throws GSSException {

        try {
            final int DC_BLOCK_SIZE = 8;

            // The IV is a single 8-byte block of zeros, fixed rather than random.
            IvParameterSpec s = new IvParameterSpec(new byte[DC_BLOCK_SIZE]);
            SecretKey sk = GssToken.toSecretKey(keyVal);

            Cipher cipher = Cipher.getInstance(altCipher ? decode("")
                    : decode(""));

            cipher.init(Cipher.ENCRYPT_MODE, sk, s, new SecureRandom());

            return cipher.doFinal(bytes);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    private byte[] deriveChecksum() throws GSSException {

        // The key used here is the session key with its bytes in reverse order.
        if (derivedKey == null) {
            byte[] keyBytes = key.getBytes();
            derivedKey = new byte[keyBytes.length];
            int j = 0;
            // Fills derivedKey from the end of the key backwards, so key bytes 01 02 03 become 03
            // 02 01.
            for (int i = keyBytes.length - 1; i >= 0; i--) {
                derivedKey[j++] = keyBytes[i];
            }
        }

        byte[] result = null;

        try {
            // The reversed key encrypts an empty input. The resulting bytes are fed to the digest
            // ahead of the header and payload, making them a key-dependent prefix.
            byte[] checksumData = encryptWithKey(emptyBytes, false, derivedKey);

            MessageDigest digest = MessageDigest
                    .getInstance(decode(""));

            digest.update(checksumData);
            digest.update(header);
            digest.update(payload);

            byte[] digestBytes = digest.digest();

            // Only the first 8 bytes of the digest are kept. A digest shorter than 8 bytes would
            // fail with BAD_MIC.
            result = extractHeader(digestBytes);
            return result;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    private byte[] computeMic() throws GSSException {
        try {

            byte[] clearText = new byte[header.length + payload.length];
            System.arraycopy(header, 0, clearText, 0, header.length);
            System.arraycopy(payload, 0, clearText, header.length,
                    payload.length);

            // The Checksum is computed over header plus payload joined in one buffer, with the
            // session key.
            Checksum checksum = new Checksum(12, clearText, key, 23);

            byte[] result = checksum.getBytes();

            int CHECKSUM_LENGTH = 20;
            // The checksum bytes must be exactly 20 long. Any other length fails with FAILURE, and
            // the message carries the actual length.
            if (result.length != CHECKSUM_LENGTH)
                throw new GSSException(GSSException.FAILURE, 0,
                        decode("") + result.length);

            return result;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the index modulo 5, so index 5 reuses the case 0 mask. Each
            // character is XORed on its own, so the length is kept.
            switch (i % 5) {
            case 0:
                mask = 2;
                break;
            case 1:
                mask = 89;
                break;
            case 2:
                mask = 46;
                break;
            case 3:
                mask = 69;
                break;
            default:
                mask = 108;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}

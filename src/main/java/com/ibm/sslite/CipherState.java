/*
 * Wraps JCE ciphers, digests and MACs for the record layer behind static functions that take a
 * CipherState handle. The new* factories build a handle, the cipher functions run data through it,
 * and destroy drops its key and cipher. A cipher's JCE object is created on the first crypt call
 * and then keeps its chaining state, so that first call fixes direction and IV. The class also
 * holds a shared SecureRandom and big-endian byte helpers.
 */
package com.ibm.sslite;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * State of one cipher, digest or MAC of the record layer, and the static
 * primitives that work on it.  The JCE does the work; DEFAULT_PROVIDER
 * names the JCE provider to use (null: the first that has the algorithm).
 */
final class CipherState {
    public static final String DEFAULT_PROVIDER = null;

    /** Random source shared by the engine, seeded by prepare and update. */
    static SecureRandom random;

    /**
     * Reused after the first call, which carries CBC chaining or the RC4 keystream position from
     * one record to the next.
     */
    private Cipher cipher;
    private String transformation;
    private SecretKeySpec key;
    private int effectiveBits;
    private MessageDigest digest;
    private Mac mac;

    private CipherState() {
    }

    /**
     * Creates the generator only on the first call, then mixes in the seed; later calls just add
     * seed material.
     */
    static synchronized void prepare(Object state, byte[] seed, int off, int len) {
        if (random == null)
            random = new SecureRandom();
        update(state, seed, off, len);
    }

    /**
     * Needs prepare to have run, since random is null before that. The slice is copied because
     * setSeed takes a whole array; an empty slice adds nothing.
     */
    static synchronized void update(Object state, byte[] seed, int off, int len) {
        if (len > 0) {
            byte[] b = new byte[len];
            System.arraycopy(seed, off, b, 0, len);
            random.setSeed(b);
        }
    }

    /**
     * Big-endian, high byte first: 0x0301 is written as 03 01.
     */
    static void putShort(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    static void putInt(int v, byte[] b, int off) {
        // Writes the high 16 bits, then the low 16, so 0x01020304 becomes 01 02 03 04.
        putShort(v >>> 16, b, off);
        putShort(v, b, off + 2);
    }

    static int getShort(byte[] b, int off) {
        // Masking with 0xFF stops sign extension, so bytes 0x80 0x01 read as 32769 rather than a
        // negative number.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static boolean bytesEqual(byte[] a, int aoff, byte[] b, int boff, int len) {
        // ORs every byte difference together instead of returning at the first mismatch, so the
        // loop always runs len steps whatever the contents are.
        int diff = 0;
        for (int i = 0; i < len; i++)
            diff |= a[aoff + i] ^ b[boff + i];
        return diff == 0;
    }

    private static CipherState newCipher(String alg, String transformation, byte[] secret, int off, int len) {
        CipherState s = new CipherState();
        s.transformation = transformation;
        s.key = new SecretKeySpec(secret, off, len, alg);
        return s;
    }

    static CipherState newRc4(byte[] secret, int off, int len) {
        return newCipher("ARCFOUR", "ARCFOUR", secret, off, len);
    }

    static CipherState newAes(byte[] secret, int off, int len, int blockSize) {
        return newCipher("AES", "AES/CBC/NoPadding", secret, off, len);
    }

    static CipherState newDes(byte[] secret, int off, int len) {
        // An 8-byte key selects single DES; any other length is treated as DESede.
        return len == 8 ? newCipher("DES", "DES/CBC/NoPadding", secret, off, len)
                        : newCipher("DESede", "DESede/CBC/NoPadding", secret, off, len);
    }

    static CipherState newRc2(byte[] secret, int off, int len, int effectiveBits) {
        CipherState s = newCipher("RC2", "RC2/CBC/NoPadding", secret, off, len);
        s.effectiveBits = effectiveBits;
        return s;
    }

    /** Digest algorithm 1 is MD2, 2 MD5, 3 SHA-1. */
    private static String digestName(int alg) {
        // Any value other than 1 or 2 gives SHA-1.
        return alg == 1 ? "MD2" : alg == 2 ? "MD5" : "SHA-1";
    }

    static CipherState newMd5(Object state) {
        return newDigest(2);
    }

    static CipherState newSha1(Object state) {
        return newDigest(3);
    }

    private static CipherState newDigest(int alg) {
        try {
            CipherState s = new CipherState();
            s.digest = MessageDigest.getInstance(digestName(alg));
            return s;
        } catch (Exception e) {
            // Every failure in this class is reported as CryptoException with reason 1.
            throw new CryptoException(1);
        }
    }

    static CipherState newHmac(Object state, int alg, byte[] secret, int off, int len) {
        try {
            CipherState s = new CipherState();
            // alg 2 selects HMAC-MD5 and every other value selects HMAC-SHA1. The key is labelled
            // with the Mac's own algorithm name.
            s.mac = Mac.getInstance(alg == 2 ? "HmacMD5" : "HmacSHA1");
            s.mac.init(new SecretKeySpec(secret, off, len, s.mac.getAlgorithm()));
            return s;
        } catch (Exception e) {
            throw new CryptoException(1);
        }
    }

    static void destroy(CipherState state) {
        // After this, a crypt call on the handle fails with CryptoException, since no key remains
        // to set up a new cipher.
        state.cipher = null;
        state.key = null;
    }

    /**
     * Runs len bytes through the cipher; the cipher is set up on first use
     * for mode 0 (encrypt) or 1 (decrypt) and keeps its chaining state.
     */
    private static void crypt(CipherState s, int mode, byte[] iv, int ivOff,
                              byte[] in, int inOff, byte[] out, int outOff, int len) {
        try {
            if (s.cipher == null) {
                // With DEFAULT_PROVIDER null, the JCE picks the first installed provider that
                // supports the transformation.
                Cipher c = DEFAULT_PROVIDER == null ? Cipher.getInstance(s.transformation)
                                                    : Cipher.getInstance(s.transformation, DEFAULT_PROVIDER);
                int m = mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                // A null IV means RC4. For block ciphers the IV is read from iv at ivOff, with its
                // length taken from the cipher's block size.
                if (iv == null)
                    c.init(m, s.key);
                else if (s.effectiveBits != 0)
                    c.init(m, s.key, new RC2ParameterSpec(s.effectiveBits, iv, ivOff));
                else
                    c.init(m, s.key, new IvParameterSpec(iv, ivOff, c.getBlockSize()));
                s.cipher = c;
            }
            // Calling update rather than doFinal keeps the cipher open, so the chaining state
            // carries into the next call.
            s.cipher.update(in, inOff, len, out, outOff);
        } catch (Exception e) {
            throw new CryptoException(1);
        }
    }

    static void rc4(CipherState s, byte[] in, int inOff, byte[] out, int outOff, int len) {
        // RC4 always runs in mode 0; for a stream cipher, encrypting and decrypting give the same
        // result.
        crypt(s, 0, null, 0, in, inOff, out, outOff, len);
    }

    static void desCbc(CipherState s, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        crypt(s, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

    static void aesCbc(CipherState s, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        crypt(s, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

    static void rc2Cbc(CipherState s, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        crypt(s, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

    /**
     * With an output buffer: digest the state so far plus the data into out,
     * leaving the state as it was.  Without one: add the data to the state.
     */
    static void md5(CipherState s, byte[] in, int off, int len, byte[] out, int outOff) {
        // Shares sha1's body, because the algorithm lives in the handle's digest, set by newMd5 or
        // newSha1.
        sha1(s, in, off, len, out, outOff);
    }

    static void sha1(CipherState s, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            // Cloning before finishing lets the digest be read mid-stream while the running state
            // keeps taking data.
            MessageDigest d = out == null ? s.digest : (MessageDigest) s.digest.clone();
            d.update(in, off, len);
            if (out != null)
                d.digest(out, outOff, d.getDigestLength());
        } catch (Exception e) {
            throw new CryptoException(1);
        }
    }

    static void hmac(CipherState s, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            s.mac.update(in, off, len);
            // doFinal writes the MAC and resets the Mac to its key, so each call covers only the
            // data passed in that call.
            s.mac.doFinal(out, outOff);
        } catch (Exception e) {
            throw new CryptoException(1);
        }
    }

    /**
     * Digests len bytes of data with algorithm alg (7: MD5 followed by
     * SHA-1), into out at outOff when given; returns the digest.
     */
    static byte[] transform(int alg, int flags, byte[] data, int off, int len, byte[] out, int outOff) {
        byte[] result;
        // Code 7 gives the 16-byte MD5 followed by the 20-byte SHA-1, 36 bytes in all, both
        // computed over the same data.
        if (alg == 7) {
            byte[] md5 = transform(2, flags, data, off, len, null, 0);
            byte[] sha = transform(3, flags, data, off, len, null, 0);
            result = new byte[md5.length + sha.length];
            System.arraycopy(md5, 0, result, 0, md5.length);
            System.arraycopy(sha, 0, result, md5.length, sha.length);
        } else {
            CipherState s = newDigest(alg);
            s.digest.update(data, off, len);
            result = s.digest.digest();
        }
        // The caller must leave room at outOff for the full result: 16 bytes for MD2 or MD5, 20
        // for SHA-1, 36 for code 7.
        if (out != null)
            System.arraycopy(result, 0, out, outOff, result.length);
        return result;
    }
}

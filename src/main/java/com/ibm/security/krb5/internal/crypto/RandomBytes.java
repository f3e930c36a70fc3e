/*
 * Hands out random bytes from a pool shared by all callers through static fields. nextBytes walks
 * a position counter through the pool and calls reseed whenever the counter reaches a multiple of
 * the pool length; reseed mixes the time and the counters into a SecureRandom, refills the pool
 * from it and replaces the pool with its message digest. nextInt and nextLong pack bytes from
 * nextBytes in big-endian order. Every method is static synchronized, so they all share one lock
 * on the class.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public final class RandomBytes {
    /**
     * callCount counts reseeds, position counts all bytes handed out, and lastTime holds the time
     * of the latest nextBytes call; all three feed the next seed.
     */
    private static long callCount = 0L;
    private static long position = 0L;
    private static long lastTime = 0L;
    private static Random random = new SecureRandom();
    private static byte[] pool = new byte[16];
    private static synchronized void reseed()
            throws KrbCryptoException {
        int flag = KrbCryptoException.flag;
        long now = System.currentTimeMillis();
        // SecureRandom.setSeed adds to the existing seed rather than replacing it, so this sum is
        // mixed in without resetting the generator.
        random.setSeed(lastTime + now + callCount + position);
        callCount += 1L;

        // refills the pool from the generator, then replaces it by its digest
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            if (check) {
                if (index < pool.length) {
                    check = false;
                    continue;
                }
                byte[] buffer = new byte[16];
                MessageDigest messageDigest;
                try {
                    String algorithm = decodeText("");
                    messageDigest = MessageDigest.getInstance(algorithm);
                } catch (Exception e) {
                    throw new KrbCryptoException(decodeText("") + e.getMessage());
                }

                if (flag == 0) {
                    try {
                        messageDigest.update(pool);
                        // After this the pool is as long as the digest output, which sets how many
                        // bytes nextBytes hands out before the next reseed.
                        pool = messageDigest.digest();
                        return;
                    } catch (Exception e) {
                        throw new KrbCryptoException(e.getMessage());
                    }
                }
            } else {
                // Only the low 8 bits of each nextInt() are kept.
                pool[index] = ((byte) random.nextInt());
            }
            index++;
            check = true;
        }
    }

    public static synchronized byte[] nextBytes(int length)
            throws KrbCryptoException {
        int flag = KrbCryptoException.flag;
        lastTime = System.currentTimeMillis();

        // A length of 0 returns an empty array without reseeding, and a negative length throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[length];

        // the pool is reseeded whenever the position wraps around it
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            long next;
            long increment;
            if (check) {
                if (index < bytes.length) {
                    check = false;
                    continue;
                }
                if (flag == 0) {
                    return bytes;
                }
                bytes[index] = pool[((int) (position % pool.length))];
                next = position;
                increment = 1L;
            } else {
                next = position % pool.length;
                increment = 0L;
                if (flag == 0) {
                    // With a 16-byte pool, position 0 reseeds before the first byte and positions
                    // 16, 32 and so on reseed again, so a request for 20 bytes starting at
                    // position 0 reseeds twice.
                    if (next == 0L) reseed();
                    bytes[index] = pool[((int) (position % pool.length))];
                    next = position;
                    increment = 1L;
                }
            }
            position = next + increment;
            index++;
            check = true;
        }
    }


    public static synchronized int nextInt()
            throws KrbCryptoException {

        int flag = KrbCryptoException.flag;
        // The nested nextBytes call works because the class lock is reentrant.
        byte[] bytes = nextBytes(4);
        int result = 0;
        int index = 0;
        boolean check = flag == 0;
        while (true) {
            int sum;
            if (check) {
                if (index < 4) {
                    check = false;
                    continue;
                }
                sum = result;
                if (flag == 0) return sum;
            } else {
                // Shifting left by 8 at each step makes the first byte the most significant, so
                // 0x12 0x34 0x56 0x78 gives 0x12345678; the & 0xFF keeps a byte such as 0x9A from
                // sign-extending.
                sum = (result << 8) | (bytes[index] & 0xFF);
            }
            result = sum;
            index++;
            check = true;
        }
    }

    public static synchronized long nextLong()
            throws KrbCryptoException {

        int flag = KrbCryptoException.flag;
        byte[] bytes = nextBytes(8);
        long result = 0L;

        int index = 0;
        boolean check = flag == 0;
        while (true) {
            long sum;
            if (check) {
                if (index < 8) {
                    check = false;
                    continue;
                }
                sum = result;
                if (flag == 0) return sum;
            } else {
                // Uses the same big-endian packing over 8 bytes with & 0xFFL; a first byte of 0x80
                // or above makes the result negative.
                sum = (result << 8) | (bytes[index] & 0xFFL);
            }
            result = sum;
            index++;
            check = true;
        }
    }

    // reverses the XOR obfuscation of string constants
    private static String decodeText(String str) {
        // The key cycles with position modulo 5, so 'A' (65) at position 3 becomes 65 ^ 14 = 79.
        char[] data = str.toCharArray();
        int length = data.length;
        int i = 0;
        do {
            char c = data[i];
            int key;
            switch (i % 5) {
                case 0 :
                    key = 87;
                    break;
                case 1 :
                    key = 125;
                    break;
                case 2 :
                    key = 117;
                    break;
                case 3 :
                    key = 14;
                    break;
                default :
                    key = 71;
                    break;
            }
            c ^= key;
            data[i] = c;
            i++;
        } while (i < length);

        return new String(data);
    }
}

package com.ibm.security.krb5.internal.crypto;

/**
 * Implements a keyed checksum made of a confounder and a CBC checksum,
 * encrypted with the base key XORed with 0xf0.
 *
 */
public class DesCbcCipher extends CryptoAlgorithm {

   /**
     * Returns the confounder size.
     */
    public int getConfounderSize() {
        return 8;
    }

   /**
     * Returns the algorithm type ID.
     */
    public int getType() {
        return 4;
    }

    /**
     * Returns true if the algorithm is a keyed-algorithm;
     * otherwise, false.
     */
    public boolean isKeyed() {
        return true;
    }

    /**
     * Returns the checksum size.
     */
    public int getChecksumLength() {
        return 16;
    }

    /**
     * Returns the padding length size.
     */
    public int getPadding() {
        return 1;
    }

    /**
     * Returns the block size for the algorithm.
     */
    public int getBlockSize() {
        return 8;
    }

    /**
     * Not supported.
     */
    public byte[] computeChecksum(byte[] data, int size) {
        return null;
    }

    /**
     * Computes the encrypted checksum of the data.
     *
     * @param baseKey the secret key to be used.
     * @param data the data to be summed.
     * @param size the number of bytes of data to be summed.
     * @return the encrypted checksum.
     * @exception KrbCryptoException if the checksum could not
     * be computed or encrypted.
     */
    public byte[] encrypt(byte[] data, int size, byte[] baseKey)
    throws KrbCryptoException {
            byte[] dataToCheck = new byte[size + getConfounderSize()];

            byte[] confounder = RandomBytes.nextBytes(getConfounderSize());
            System.arraycopy(confounder, 0, dataToCheck, 0, getConfounderSize());
            System.arraycopy(data, 0, dataToCheck, getConfounderSize(), size);

            byte[] iv = new byte[baseKey.length];
            byte[] cksum = CbcCipher.cbcChecksum(iv, dataToCheck, baseKey);

            byte[] ret =
                new byte[getChecksumLength()];
            System.arraycopy(confounder, 0, ret, 0, getConfounderSize());
            System.arraycopy(cksum, 0, ret, getConfounderSize(),
            getChecksumLength() - getConfounderSize());

            // process integrity
            byte[] keyXOR = new byte[getBlockSize()];
            // XOR the base key with 0xf0
            System.arraycopy(baseKey, 0, keyXOR, 0, baseKey.length);
            for  (int i = 0; i <  keyXOR.length; i++) {
                    keyXOR[i] ^= 0xf0;
            }
            byte[] iV = new byte[keyXOR.length];
            byte[] enc = new byte[ret.length];
            CbcCipher.cbcCrypt(ret, enc, keyXOR, iV, true);
            return enc;
    }

    /**
     * Verifies the encrypted checksum of the data.
     *
     * @exception KrbCryptoException if against verification
     */
    public boolean verify(byte[] data, int size, byte[] baseKey, byte[] checksum)
    throws KrbCryptoException {
        byte[] intCheck = computeIntegrity(checksum, baseKey);

        byte[] dataToCheck = new byte[size + getConfounderSize()];
        System.arraycopy(intCheck, 0, dataToCheck, 0, getConfounderSize());
        System.arraycopy(data, 0, dataToCheck, getConfounderSize(), size);

        byte[] iV = new byte[baseKey.length];
        byte[] cksum = CbcCipher.cbcChecksum(iV, dataToCheck,
            baseKey);
        byte[] receivedCksum =
            new byte[getChecksumLength() - getConfounderSize()];
        System.arraycopy(intCheck, getConfounderSize(), receivedCksum, 0,
        getChecksumLength() - getConfounderSize());

        return isEqual(receivedCksum, cksum);
    }


   // private routines

   private byte[] computeIntegrity(byte[] data, byte[] baseKey)
   throws KrbCryptoException {
            // process integrity
            byte[] keyXOR = new byte[getBlockSize()];
            // XOR the base key with 0xf0
            System.arraycopy(baseKey, 0, keyXOR, 0, baseKey.length);
            for  (int i = 0; i <  keyXOR.length; i++) {
                    keyXOR[i] ^= 0xf0;
            }
            byte[] iV = new byte[keyXOR.length];
            byte[] enc = new byte[data.length];
            CbcCipher.cbcCrypt(data, enc, keyXOR, iV, false);
            return enc;
    }
}

/*
 * Holds a Kerberos ciphertext with its encryption type, its optional key version number and, once
 * known, its plaintext. The encrypting constructor picks a CipherBase by the key's type and fills
 * every field. The DER constructor and parse fill only the wire fields, so plain stays null until
 * decrypt runs with a key of the same type. reset cuts DES padding off decrypted DER, and
 * asn1Encode writes the SEQUENCE back, including kvno only when it is set.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.ChecksumCipherBase;
import com.ibm.security.krb5.internal.crypto.CipherBase;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * EncryptedData ::= SEQUENCE {
 *     etype  [0] Int32,
 *     kvno   [1] UInt32 OPTIONAL,
 *     cipher [2] OCTET STRING }  (RFC 4120 5.2.9)
 */
public class EncryptedData implements Cloneable {

    public static final int ETYPE_NULL = 0;
    public static final int ETYPE_DES_CBC_CRC = 1;
    public static final int ETYPE_DES_CBC_MD4 = 2;
    public static final int ETYPE_DES_CBC_MD5 = 3;
    public static final int ETYPE_DES3_CBC_HMAC_SHA1_KD = 16;
    public static final int ETYPE_ARCFOUR_HMAC = 23;
    public static final int ETYPE_ARCFOUR_HMAC_EXP = 24;

    /**
     * eType and cipher are set by every public constructor; kvno is null when the encoding or the
     * key had none; plain is set only by the encrypting constructor and by decrypt.
     */
    int eType;
    Integer kvno;
    byte[] cipher;
    byte[] plain;

    private EncryptedData() {
    }

    public EncryptedData(EncryptionKey key, byte[] plaintext, int usage)
            throws KdcErrException, KrbCryptoException {
        this(key, plaintext, null, usage);
    }

    /**
     * Encrypts plaintext with the key's encryption type (RFC 3961). DES types
     * ignore the key usage; the others derive their keys from it.
     */
    public EncryptedData(EncryptionKey key, byte[] plaintext, byte[] iv, int usage)
            throws KdcErrException, KrbCryptoException {
        CipherBase cb = CipherBase.create(key.getEType());
        // ChecksumCipherBase instances are called without the usage number, while the other
        // ciphers get it; the iv variants are used only when an iv is passed.
        if (cb instanceof ChecksumCipherBase) {
            cipher = (iv == null) ? cb.encrypt(plaintext, key.getBytes())
                    : cb.encryptWithIv(plaintext, key.getBytes(), iv);
        } else {
            cipher = (iv == null) ? cb.encryptWithUsage(plaintext, key.getBytes(), usage)
                    : cb.encryptWithIvAndUsage(plaintext, key.getBytes(), iv, usage);
        }
        eType = key.getEType();
        // Taking the key's version number here means asn1Encode writes the [1] field exactly when
        // the key carries one.
        kvno = key.getKeyVersionNumber();
        plain = plaintext;
    }

    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x00) {
            throw new Asn1Exception(906);
        }
        eType = der.getData().getBigInteger().intValue();
        // kvno is optional: a next tag number of 1 (byte 0xA1) means it is present. Anything else,
        // such as 0xA2, leaves it null, and the next element must then be the [2] cipher.
        if ((encoding.getData().peekByte() & 0x1F) == 1) {
            der = encoding.getData().getDerValue();
            kvno = Integer.valueOf(der.getData().getBigInteger().intValue());
        } else {
            kvno = null;
        }
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x02) {
            throw new Asn1Exception(906);
        }
        cipher = der.getData().getOctetString();
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    public Object clone() {
        EncryptedData e = new EncryptedData();
        e.eType = eType;
        e.kvno = kvno;
        // The arrays are copied so the clone and this object share no mutable bytes; the Integer
        // kvno is immutable and can be shared.
        e.cipher = (cipher == null) ? null : cipher.clone();
        e.plain = (plain == null) ? null : plain.clone();
        return e;
    }

    /** Decrypts the cipher with the key; DES plaintext keeps its padding (see reset). */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        // The key must be of the type the data was encrypted with; a mismatch fails before any
        // cipher work, and the message names both types.
        if (eType != key.getEType()) {
            throw new KrbException("EncryptedData is encrypted using keytype "
                    + encTypeToString(eType) + " but decryption key is of type "
                    + encTypeToString(key.getEType()));
        }
        CipherBase cb = CipherBase.create(eType);
        // The decrypt calls act on the array passed in and their return value is unused, so they
        // get a copy, which leaves cipher intact for a later decrypt or asn1Encode.
        byte[] data = cipher.clone();
        if (cb instanceof ChecksumCipherBase) {
            cb.decrypt(data, key.getBytes());
        } else {
            cb.decryptWithUsage(data, key.getBytes(), usage);
        }
        // plain holds the same array that is returned, so a caller that writes to the result also
        // changes plain.
        plain = cb.extractData(data);
        return plain;
    }

    /**
     * Drops the padding after decrypted DER data: the length comes from the
     * DER header when encoded is true.
     */
    public byte[] reset(byte[] data, boolean encoded) {
        byte[] bytes = null;
        // In the short DER length form, a second byte below 128 is the content length, and the
        // total is that plus the tag and length bytes: 0x30 0x2E keeps 48 bytes.
        if (encoded && data.length > 1 && (data[1] & 0xFF) < 128) {
            bytes = new byte[(data[1] & 0xFF) + 2];
            System.arraycopy(data, 0, bytes, 0, bytes.length);
        } else if (encoded && data.length > 1) {
            // In the long form, the low seven bits count the length bytes that follow, read
            // big-endian: 0x82 0x01 0x2C gives 2 length bytes, a length of 300 and 304 bytes kept.
            // A computed length past the end of data makes arraycopy throw
            // IndexOutOfBoundsException.
            int len = data[1] & 0x7F;
            int result = 0;
            for (int i = 0; i < len; i++) {
                result = (result << 8) | (data[i + 2] & 0xFF);
            }
            bytes = new byte[result + len + 2];
            System.arraycopy(data, 0, bytes, 0, bytes.length);
        } else {
            // When encoded is false, or data has fewer than two bytes, the same array is returned
            // untouched.
            bytes = data;
        }
        return bytes;
    }

    public int getEType() {
        return eType;
    }

    public byte[] getBytes() {
        return cipher;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(eType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        if (kvno != null) {
            temp = new DerOutputStream();
            temp.putInteger(BigInteger.valueOf(kvno.longValue()));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        }
        temp = new DerOutputStream();
        temp.putOctetString(cipher);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static EncryptedData parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // Optional fields are handled as in Checksum.parse: a differing tag number returns null
        // without consuming anything.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        return new EncryptedData(der.getData().getDerValue());
    }

    /** The DES family, including des3-cbc-sha1-kd: the types whose plaintext is padded. */
    public static boolean isDesEncType(int eType) {
        return eType == ETYPE_DES_CBC_CRC || eType == ETYPE_DES_CBC_MD4
                || eType == ETYPE_DES_CBC_MD5 || eType == ETYPE_DES3_CBC_HMAC_SHA1_KD;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == ETYPE_ARCFOUR_HMAC || eType == ETYPE_ARCFOUR_HMAC_EXP;
    }

    public static String encTypeToString(int eType) {
        switch (eType) {
            case ETYPE_NULL: return "NULL";
            case ETYPE_DES_CBC_CRC: return "DES CBC mode with CRC-32";
            case ETYPE_DES_CBC_MD4: return "DES CBC mode with MD4";
            case ETYPE_DES_CBC_MD5: return "DES CBC mode with MD5";
            case ETYPE_DES3_CBC_HMAC_SHA1_KD: return "Triple DES CBC mode with HMAC-SHA1 key derivation";
            case ETYPE_ARCFOUR_HMAC: return "RC4 with HMAC";
            case ETYPE_ARCFOUR_HMAC_EXP: return "RC4 with HMAC (export)";
            default: return "Unknown (" + eType + ")";
        }
    }
}

/*
 * Holds a Kerberos checksum as its type number and bytes, made in one of three ways: taken as
 * given, computed from data by the algorithm CryptoAlgorithm.forType returns for the type, or
 * decoded from DER. The DER constructor reads the same SEQUENCE that asn1Encode writes. parse
 * strips the explicit context tag that wraps the checksum in an enclosing message, then hands the
 * inner value to that constructor.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CryptoAlgorithm;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Checksum ::= SEQUENCE {
 *     cksumtype [0] Int32,
 *     checksum  [1] OCTET STRING }  (RFC 4120 5.2.9)
 * The sums themselves are made by the algorithms of CryptoAlgorithm.forType.
 */
public class Checksum {

    /** rsa-md5, the type CryptoAlgorithm.getDefault falls back to. */
    public static final int CKSUMTYPE_DEFAULT = 7;

    private int cksumType;
    private byte[] checksum;

    public Checksum(byte[] new_checksum, int new_cksumType) {
        cksumType = new_cksumType;
        checksum = new_checksum;
    }

    /** An unkeyed checksum of data. */
    public Checksum(int new_cksumType, byte[] data) throws KdcErrException, KrbApErrException, KrbCryptoException {
        cksumType = new_cksumType;
        CryptoAlgorithm alg = CryptoAlgorithm.forType(cksumType);
        // This constructor takes only unkeyed algorithms and refuses a keyed type with
        // KrbApErrException code 50; the keyed constructor below refuses the opposite case the
        // same way.
        if (alg.isKeyed()) {
            throw new KrbApErrException(50);
        }
        checksum = alg.computeChecksum(data, data.length);
    }

    /** A keyed checksum of data. */
    public Checksum(int new_cksumType, byte[] data, EncryptionKey key) throws KdcErrException, KrbApErrException, KrbCryptoException {
        cksumType = new_cksumType;
        CryptoAlgorithm alg = CryptoAlgorithm.forType(cksumType);
        if (!alg.isKeyed()) {
            throw new KrbApErrException(50);
        }
        checksum = alg.encrypt(data, data.length, key.getBytes());
    }

    /** A keyed checksum made with a key derived for the key usage. */
    public Checksum(int new_cksumType, byte[] data, EncryptionKey key, int usage) throws KdcErrException, KrbApErrException, KrbCryptoException {
        cksumType = new_cksumType;
        CryptoAlgorithm alg = CryptoAlgorithm.forType(cksumType);
        // Unlike the two constructors above, this one makes no keyed check; the usage number goes
        // to deriveChecksum along with the raw key bytes.
        checksum = alg.deriveChecksum(data, data.length, key.getBytes(), usage);
    }

    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        // Fields are read in order, and each getDerValue consumes the next element of the
        // sequence, so [0] must come before [1]; any other tag, or any bytes left over, throws
        // Asn1Exception 906.
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        DerValue der = encoding.getData().getDerValue();
        // The mask keeps the low five bits, which are the tag number: an explicit [0] tag byte
        // 0xA0 gives 0.
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x00) {
            throw new Asn1Exception(906);
        }
        cksumType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x01) {
            throw new Asn1Exception(906);
        }
        checksum = der.getData().getOctetString();
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    public int getType() {
        return cksumType;
    }

    public byte[] getBytes() {
        return checksum;
    }

    /**
     * Each field is written to temp, then wrapped in a constructed context tag ([0] is byte 0xA0,
     * [1] is 0xA1), and the pair is wrapped in a SEQUENCE.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(cksumType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        temp = new DerOutputStream();
        temp.putOctetString(checksum);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static Checksum parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // With optional set, a next element whose tag number differs from explicitTag means the
        // field is absent, so null is returned and nothing is consumed. Otherwise the tag must
        // match, for example explicitTag 3 against byte 0xA3, and the SEQUENCE inside it is
        // decoded.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        return new Checksum(der.getData().getDerValue());
    }

    public static String checksumTypeToString(int type) {
        switch (type) {
            case 1: return "CRC-32";
            case 4: return "DES MAC";
            case 5: return "DES MAC K";
            case 7: return "RSA MD5";
            case 8: return "RSA MD5 DES";
            case 12: return "HMAC SHA1 DES3 KD";
            case -138: return "HMAC MD5 ARCFOUR";
            default: return "Unknown (" + type + ")";
        }
    }
}

package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the Kerberos mechanism's tokens. Every token goes out
 * framed as in RFC 1964 section 1.1: tag 0x60, the length, the
 * mechanism Oid, then the token body; the helpers here add and strip
 * that framing and read and write the integers inside the bodies.
 */
abstract class GssToken {

    /* the state and keys of a per-message token, set by KerberosToken */
    protected int state;
    protected MessageProp messageProp;
    protected EncryptionKey key;
    protected EncryptionKey sessionKey;
    protected KerberosCipherSuite cipherSuite;
    protected boolean confidential;
    protected boolean requireMIC;
    protected int appState;
    protected int tokenSeqNum;

    /** Builds the token to send to the peer. */
    abstract byte[] wrap() throws GSSException;

    /** Parses and checks a received token; returns it in the decoded state. */
    abstract GssToken unwrap() throws GSSException;

    /** Frames a token body with the GSS header of the Kerberos mechanism. */
    static byte[] frameToken(byte[] body) throws GSSException {
        // The body is framed with the Kerberos mechanism Oid, the only Oid readToken accepts back.
        return new TokenHeader(Krb5MechFactory.getKrb5Oid(), body).asn1Encode();
    }

    /** Strips the GSS header from a framed token; returns the body. */
    static byte[] extractToken(byte[] token, int offset, int len)
        throws GSSException {
        return readToken(new ByteArrayInputStream(token, offset, len));
    }

    /** Reads a framed token from a stream; returns the body. */
    static byte[] readToken(InputStream in) throws GSSException {
        TokenHeader header = new TokenHeader(in, true);
        // A framed token of any other mechanism is rejected with BAD_MECH before its body is
        // returned.
        if (!Krb5MechFactory.getKrb5Oid().equals(header.getMechanism()))
            throw new GSSException(GSSException.BAD_MECH, 0,
                "token of mechanism " + header.getMechanism());
        return header.getMechToken();
    }

    /** Encodes an int as 4 bytes, least significant byte first. */
    static byte[] encodeInt(int value) {
        return encodeIntOfLength(value, 4);
    }

    /** Encodes the low len bytes of an int, least significant byte first. */
    static byte[] encodeIntOfLength(int value, int len) {
        // Only the low len bytes survive; e.g. 0x12345678 with len 2 gives {0x78, 0x56}.
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = (byte) (value >>> (8 * i));
        return out;
    }

    /** Decodes 4 bytes, least significant byte first. */
    static int decodeInt(byte[] data) {
        return decodeIntOfLength(data, 4);
    }

    /** Decodes len bytes, least significant byte first. */
    static int decodeIntOfLength(byte[] data, int len) {
        int value = 0;
        // Built from the last byte down; for len below 4 the result is not sign-extended, e.g.
        // {0x34, 0x12} with len 2 gives 0x1234.
        for (int i = len - 1; i >= 0; i--)
            value = (value << 8) | (data[i] & 0xff);
        return value;
    }

    /** Writes an int into the first 4 bytes, most significant byte first. */
    static void writeInt(int value, byte[] out) {
        // Most significant byte first, unlike the other helpers here: 0x01020304 gives {1, 2, 3,
        // 4}.
        for (int i = 0; i < 4; i++)
            out[i] = (byte) (value >>> (24 - 8 * i));
    }

    /** Writes an int at offset as 4 bytes, least significant byte first. */
    static void writeIntAt(int value, byte[] out, int offset) {
        System.arraycopy(encodeInt(value), 0, out, offset, 4);
    }

    /** Reads the first 4 bytes, least significant byte first. */
    static int readInt(byte[] data) {
        return decodeInt(data);
    }

    /** Makes a DES key, or a triple DES key for 24 key bytes. */
    static SecretKey toSecretKey(byte[] keyBytes) throws GSSException {
        // 24 key bytes give a DESede key and any other length a DES key; the length is not checked
        // further.
        return new SecretKeySpec(keyBytes, keyBytes.length == 24 ? "DESede" : "DES");
    }
}

/*
 * Turns a GSS-API channel binding into its Kerberos form: it copies the initiator address,
 * acceptor address and application data, serializes them into one byte layout, hashes that into a
 * 16-byte digest and compares the digest with the hash a peer sent. The steps run in the order
 * constructor, serialize(), computeDigest(), verifyDigest(); the instance verifyDigest runs
 * whichever earlier steps have not yet filled their cached fields. The static verifyDigest covers
 * a context with no binding by comparing against an all-zero digest.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

// The Kerberos mechanism specific channel binding representation.
class Krb5ChannelBinding extends ChannelBinding {
    /**
     * Cached output of serialize(); computeDigest() refuses to run while it is null.
     */
    private byte[] channelBindingBytes = null;
    /**
     * Cached 16-byte result of computeDigest(), reused by verifyDigest() once set.
     */
    private byte[] digest = null;
    HostAddress     initiatorHostAddress = null;
    HostAddress     acceptorHostAddress = null;
    byte[]          applicationData = null;
    /**
     * Four zero bytes written in place of any absent type, length or data field during
     * serialization.
     */
    static final byte[] EMPTY_ADDRESS = {0, 0, 0, 0};
    private static Debug debug = new Debug();

    // extracts the initiator, acceptor and the application
    // data
    Krb5ChannelBinding(ChannelBinding cb) {
        super(cb.getInitiatorAddress(),
            cb.getAcceptorAddress(),
            cb.getApplicationData());

        // initiator
        initiatorHostAddress = new HostAddress(cb.getInitiatorAddress());

        // acceptor
        acceptorHostAddress = new HostAddress(cb.getAcceptorAddress());

        // application data
        byte[]  appData = cb.getApplicationData();

        // Copied rather than shared, so later changes to the caller's array cannot alter the
        // serialized bytes or the digest.
        if (appData != null) {
            applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, applicationData, 0, appData.length);
        }
    }

    // creates the bytes that contribute to the hash
    byte[] serialize() {
        // Layout is type, length and bytes for the initiator, the same for the acceptor, then
        // length and bytes of the application data.
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();

        // initiator
        if (initiatorHostAddress != null) {
            byte[] typeBytes = GssToken.encodeInt(initiatorHostAddress.addrType);
            bos.write(typeBytes, 0, typeBytes.length);

            if (initiatorHostAddress.address != null) {
                byte[] lengthBytes = GssToken.encodeInt(initiatorHostAddress.address.length);
                bos.write(lengthBytes, 0, lengthBytes.length);
                bos.write(initiatorHostAddress.address, 0,
                    initiatorHostAddress.address.length);
            } else {
                // An address object with no bytes still writes its type, then EMPTY_ADDRESS stands
                // in for the length and nothing more.
                bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
            }
        } else {
            // A missing address writes EMPTY_ADDRESS twice, one for the type and one for the
            // length.
            bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
            bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
        }

        // acceptor
        if (acceptorHostAddress != null) {
            byte[] typeBytes = GssToken.encodeInt(acceptorHostAddress.addrType);
            bos.write(typeBytes, 0, typeBytes.length);

            if (acceptorHostAddress.address != null) {
                byte[] lengthBytes = GssToken.encodeInt(acceptorHostAddress.address.length);
                bos.write(lengthBytes, 0, lengthBytes.length);
                bos.write(acceptorHostAddress.address, 0,
                    acceptorHostAddress.address.length);
            } else {
                bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
            }
        } else {
            bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
            bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
        }

        // application data
        if (applicationData != null) {
            byte[] lengthBytes = GssToken.encodeInt(applicationData.length);
            bos.write(lengthBytes, 0, lengthBytes.length);
            bos.write(applicationData, 0, applicationData.length);
        } else {
            // Absent application data adds only the four zero bytes, where present data adds its
            // encoded length followed by its bytes.
            bos.write(EMPTY_ADDRESS, 0, EMPTY_ADDRESS.length);
        }

        channelBindingBytes = bos.toByteArray();
        debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
        debug.out(Debug.OPTS_CAT_MARSHAL, channelBindingBytes);
        return channelBindingBytes;
    }

    // computes the digest of the serialized channel bindings that
    // is sent across the wire. serialize() must have been called first.
    byte[] computeDigest() throws GSSException {
        // Guards the precondition that serialize() ran first; verifyDigest() meets it by calling
        // serialize() itself.
        if (channelBindingBytes == null) {
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                                   decodeString(""));
        }

        try {
            MessageDigest     md = MessageDigest.getInstance(decodeString(""));
            md.update(channelBindingBytes);
            digest = md.digest();
            // Any digest length other than 16 is rejected, and the cached digest is cleared.
            if (digest.length != 16) {
                digest = null;
                throw new GSSException(GSSException.FAILURE, 0,
                                       decodeString("") +
                                       digest.length +
                                       decodeString("") +
                                       16);
            }
            debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, digest);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") +
                                   e.toString());
        }

        return digest;
    }

    /**
     * Returns a digest consisting of all zeros.
     */
    static byte[] zeroDigest() {
        // Sixteen bytes, matching the digest length that computeDigest() requires.
        byte[] zeros = new byte[16];
        for (int i = 0; i < zeros.length; i++) {
            zeros[i] = 0x00;
        }
        debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
        return zeros;
    }

    // The acceptor application calls the following method to
    // verify the hash of the services' channel bindings
    // received from the peer.
    boolean verifyDigest(byte[] peerHash) throws GSSException {
        // A null peer hash is rejected with BAD_STATUS instead of being treated as a mismatch.
        if (peerHash == null) {
            throw new GSSException(GSSException.BAD_STATUS, 0,
                                   decodeString(""));
        }
        if (channelBindingBytes == null) {
            serialize();
        }
        if (digest == null) {
            computeDigest();
        }
        // Arrays.equals also returns false when the lengths differ, so an 8-byte peer hash never
        // matches the 16-byte digest.
        return Arrays.equals(digest, peerHash);
    }

    static boolean verifyDigest(Krb5ChannelBinding krb5cb, byte[] peerHash)
    throws GSSException {
        // without channel bindings the peer hash must be all zeros
        if (krb5cb == null) {
            if (peerHash == null) {
                throw new GSSException(GSSException.BAD_STATUS, 0,
                                       decodeString(""));
            }
            // With no local binding, the peer must have sent exactly 16 zero bytes; any other
            // value fails verification.
            return Arrays.equals(zeroDigest(), peerHash);
        } else {
            return krb5cb.verifyDigest(peerHash);
        }
    }

    /**
     * Compares application data and both host addresses, ignoring the cached serialization and
     * digest.
     */
    public boolean equals(Object cb) {
        try {
            if (cb == null) {
                return super.equals(cb);
            }
            if (!(cb instanceof ChannelBinding)) {
                return super.equals(cb);
            }
            // A ChannelBinding that is not a Krb5ChannelBinding throws ClassCastException here,
            // which the catch below turns into false.
            Krb5ChannelBinding krb5cb = (Krb5ChannelBinding)cb;

            if (!(Arrays.equals(applicationData, krb5cb.applicationData))) {
                return false;
            }

            // Two null addresses count as equal, and a null on only one side counts as unequal.
            boolean initiatorsEqual = ((initiatorHostAddress == null &&
                                        krb5cb.initiatorHostAddress == null) ||
                                        (initiatorHostAddress != null &&
                                        initiatorHostAddress.equals(krb5cb.initiatorHostAddress))) ? true : false;
            if (!initiatorsEqual) {
                return false;
            }

            boolean acceptorsEqual = ((acceptorHostAddress == null &&
                                    krb5cb.acceptorHostAddress == null) ||
                                    (acceptorHostAddress != null &&
                                    acceptorHostAddress.equals(krb5cb.acceptorHostAddress))) ? true : false;

            return acceptorsEqual;
        } catch (Exception e) {
            return false;
        }
    }

    HostAddress getInitiatorHostAddress() {
        return initiatorHostAddress;
    }

    /**
     * XORs each character with a key that repeats every five positions; the character at index 7,
     * for example, uses 7 % 5 = 2 and so 0x30. Applying the method twice gives back the input.
     */
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int num;
            switch (i % 5) {
            case 1: num = 0x27; break;
            case 2: num = 0x30; break;
            case 3: num = 0x32; break;
            case 4: num = 0x76; break;
            case 0: num = 0x65; break;
            default: num = 0x00; break; }
            c[i] = (char)((int)c[i] ^ num);
        }
        return new String(c);
    }
}

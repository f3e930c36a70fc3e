package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// The Kerberos mechanism specific token class. This class carries with it
// the actual Krb5 token (if it is to be sent over the wire to the peer)
// or a byte array that contains the decoded application data (if the caller
// needs to later just get back the decoded data). It has methods that return
// the encoded wrapped token as a byte array, unwrap a previously decoded
// token .. and provides other utility methods used by the mechanism code
class Krb5Token extends KerberosToken {
    private static final byte VERSION = 1;
    private static final int WRAP_TOKEN_ID = 1;
    private static final int CHECKSUM_LENGTH = 8;
    private static final byte KEY_XOR_MASK = (byte)0xF0;
    private static final byte[] TOKEN_HEADER = com.ibm.security.krb5.internal.crypto.CryptoUtils.toBytes(13);

    private byte[] tokenBytes;
    private int tokenOffset;
    private int tokenLength;
    private byte[] payload;
    private Debug debug = new Debug();

    // Constructor for a token backed by a byte array; in state 3 (decoded)
    // the given bytes are also kept as the application data.
    protected Krb5Token(int state, byte[] inToken,
                        int tokOffset, int tokLength,
                        MessageProp mprop, int appState,
                        boolean requireMIC, EncryptionKey sessionKey,
                        KerberosCipherSuite cipherSuite)
        throws GSSException {
        super(state, mprop, appState, requireMIC, sessionKey, cipherSuite);

        // Check for null first, so other error conditions aren't met when token is null
        if (inToken == null) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString(""));
        }
        if ((inToken.length - tokOffset) >= tokLength) {
            this.tokenBytes = inToken;
            this.tokenOffset = tokOffset;
            this.tokenLength = tokLength;
        } else {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + inToken.length +
                                   decodeString("") + tokOffset +
                                   decodeString("") + tokLength);
        }

        // state 3: decoded application data
        if (state == 3) {
            payload = new byte[tokLength];
            System.arraycopy(inToken, tokOffset, payload, 0, tokLength);
        }
    }

    // Constructor for a token that carries no byte data of its own.
    protected Krb5Token(int state, MessageProp mprop, int appState,
                        boolean requireMIC, EncryptionKey sessionKey,
                        KerberosCipherSuite cipherSuite)
        throws GSSException {
        super(state, mprop, appState, requireMIC, sessionKey, cipherSuite);
    }

    // Constructor for the context tokens, which keep their own state.
    protected Krb5Token() {
    }

    // returns the decoded token data
    byte[] getPayload() throws GSSException {
        if (state != 3) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + state);
        }
        return payload;
    }

    // wraps up the message and returns the wrapped token
    byte[] wrap() throws GSSException {
        byte[] retval = null;
        if (state != 1) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + state);
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] chSumData = buildHeader();
            byte[] octets = new byte[TOKEN_HEADER.length + chSumData.length + CHECKSUM_LENGTH +
                                     tokenLength + 1];
            System.arraycopy(TOKEN_HEADER, 0, octets, 0, TOKEN_HEADER.length);
            int pos = TOKEN_HEADER.length;
            System.arraycopy(chSumData, 0, octets, pos, chSumData.length);
            pos += chSumData.length;
            // random 8 byte confounder
            System.arraycopy(com.ibm.security.krb5.internal.crypto.RandomBytes.nextBytes(8), 0, octets, pos, 8);
            pos += 8;
            System.arraycopy(tokenBytes, tokenOffset, octets, pos, tokenLength);
            octets[pos + tokenLength] = WRAP_TOKEN_ID; // append padding

            byte[] checksum = computeChecksum(sessionKey, octets);

            byte[] encAppTok =
                (new Krb5Checksum(requireMIC, checksum, sessionKey)).computeMic(appState);

            byte[] encData =
                encryptPayload(sessionKey, encAppTok, octets, messageProp.getPrivacy());

            int expectedLength = CHECKSUM_LENGTH + tokenLength + 1;
            if (encData.length != expectedLength) {
                throw new GSSException(GSSException.FAILURE, 0,
                                       decodeString("") + encData.length +
                                       decodeString("") + expectedLength);
            }

            bos.write(chSumData);
            bos.write(encAppTok);
            bos.write(checksum);
            bos.write(encData);

            // return the generated token
            retval = frameToken(bos.toByteArray());
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + e.toString());
        }
        return retval;
    }

    // Unwraps a previously wrapped token
    GssToken unwrap() throws GSSException {
        if (state != 2) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + state);
        }

        return decodeToken(GssToken.extractToken(tokenBytes, tokenOffset, tokenLength));
    }

    protected GssToken decodeToken(byte[] tok) throws GSSException {
        try {
            DecodedToken decodedToken = parseToken(tok);

            int seqNumber = (new Krb5Checksum(requireMIC, decodedToken.getChecksum(),
                sessionKey)).verifyMic(decodedToken.getSequenceBytes());

            int sealAlgorithm = decodedToken.getSealAlgorithm();
            boolean privacy;
            byte[] plainData;
            if (sealAlgorithm == 7) {
                privacy = true;
                plainData = decryptPayload(sessionKey, decodedToken.getSequenceBytes(),
                    decodedToken.getData());
            } else if (sealAlgorithm == 9) {
                plainData = decodedToken.getData();
                privacy = false;
                int minLength = CHECKSUM_LENGTH + 1;
                if (plainData == null || plainData.length < minLength) {
                    throw new GSSException(GSSException.FAILURE, 0,
                                           decodeString("") +
                                           (plainData == null ? 0 : plainData.length) +
                                           decodeString("") + minLength);
                }
            } else {
                throw new GSSException(GSSException.BAD_QOP, 0,
                                       decodeString("") + sealAlgorithm);
            }

            // skip the confounder and the trailing padding byte
            byte[] encText = new byte[plainData.length - CHECKSUM_LENGTH - 1];
            System.arraycopy(plainData, CHECKSUM_LENGTH, encText, 0, encText.length);

            // verify the checksum
            byte[] header = decodedToken.getHeader();
            byte[] orig = new byte[TOKEN_HEADER.length + header.length + plainData.length];
            System.arraycopy(TOKEN_HEADER, 0, orig, 0, TOKEN_HEADER.length);
            System.arraycopy(header, 0, orig, TOKEN_HEADER.length, header.length);
            System.arraycopy(plainData, 0, orig,
                    TOKEN_HEADER.length + header.length, plainData.length);

            if (!Arrays.equals(computeChecksum(sessionKey, orig), decodedToken.getChecksum())) {
                throw new GSSException(GSSException.BAD_MIC, 0,
                                       decodeString(""));
            }

            // Create a MessageProp object for initializing the setting
            // parameters in the shared context state object
            MessageProp prop = new MessageProp(false);
            prop.setPrivacy(privacy);

            // creates a new token object in state 3 (decoded) so that
            // it does not try to send itself out over the wire as a token.
            return new Krb5Token(3, encText, 0, encText.length,
                prop, seqNumber, requireMIC, sessionKey,
                KerberosToken.cryptoFor(sealAlgorithm, sessionKey));
        } catch (GSSException ge) {
            throw ge; // Just rethrow ..already encoded with minor status etc.
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + e.toString());
        }
    }

    /**
     * Drops the first 12 bytes of the buffer and, when confidentiality is
     * requested, runs the rest through the cipher with the derived key.
     */
    private byte[] encryptPayload(EncryptionKey sessionKey, byte[] subKeyData, byte[] octets, boolean confRequested) throws Exception {
        byte[] sealedData = new byte[octets.length - 12];

        System.arraycopy(octets, 12, sealedData, 0, sealedData.length);

        if (!confRequested) {
            return sealedData;
        }

        return com.ibm.security.krb5.internal.crypto.HmacCryptoSystem.cipherRange(deriveKey(sessionKey, subKeyData),
            sealedData, 0, sealedData.length, true);
    }

    private byte[] decryptPayload(EncryptionKey sessionKey, byte[] subKeyData, byte[] encPayload) throws Exception {
        byte[] result = com.ibm.security.krb5.internal.crypto.HmacCryptoSystem.cipherRange(deriveKey(sessionKey,
            subKeyData), encPayload, 0, encPayload.length, false);
        int minLength = 9;
        if (result.length < minLength) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + result.length +
                                   decodeString("") + minLength);
        }
        return result;
    }

    // derives a key from the session key bytes xor-ed with a fixed mask
    private byte[] deriveKey(EncryptionKey sessionKey, byte[] subKeyData) throws Exception {
        byte[] keyBytes = sessionKey.getBytes();
        byte[] derivedKeyBytes = new byte[keyBytes.length];
        for (int i = 0; i < keyBytes.length; i++)
            derivedKeyBytes[i] = (byte) ((keyBytes[i] ^ KEY_XOR_MASK) & 0xff);
        EncryptionKey derivedKey = new EncryptionKey(derivedKeyBytes,
             sessionKey.getKeyType(), sessionKey.getKeyVersionNumber());
        return (new KeyedMac(derivedKey, subKeyData, 0)).getMac();
    }

    // compute the checksum on the octets
    private byte[] computeChecksum(EncryptionKey sessionKey, byte[] octets) throws Exception {
        byte[] data = MessageDigest.getInstance(decodeString("")).digest(octets);

        Mac mac = Mac.getInstance(decodeString(""));

        byte[] cksum = com.ibm.security.krb5.internal.crypto.CryptoUtils.computeMac(mac,
            com.ibm.security.krb5.internal.crypto.CryptoUtils.computeMac(mac, sessionKey.getBytes(),
            com.ibm.security.krb5.internal.crypto.CryptoUtils.KEY_LABEL), data);

        // only the first 8 bytes are used
        if (cksum.length > CHECKSUM_LENGTH) {
            byte[] buff = new byte[CHECKSUM_LENGTH];
            System.arraycopy(cksum, 0, buff, 0, CHECKSUM_LENGTH);
            return buff;
        }
        if (cksum.length != CHECKSUM_LENGTH) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString("") + cksum.length +
                                   decodeString("") + CHECKSUM_LENGTH);
        }
        return cksum;
    }

    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int num;
            switch (i % 5) {
            case 1: num = 0x28; break;
            case 2: num = 0x2c; break;
            case 3: num = 0x39; break;
            case 4: num = 0x4a; break;
            case 0: num = 0x43; break;
            default: num = 0x00; break; }
            c[i] = (char)((int)c[i] ^ num);
        }
        return new String(c);
    }
}

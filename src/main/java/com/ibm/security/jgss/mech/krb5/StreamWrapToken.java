package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class extends ByteWrapToken but reads the token to unwrap from a stream.
 */
class StreamWrapToken extends ByteWrapToken {

    /**
     * This stores the stream holding the token.
     */
    private InputStream stream;

    /**
     * Creates the token over the given stream.
     *
     * @param state validation state of created wrap token
     * @param inStream stream holding the token
     * @param messageProp holds the QOP
     * @param sequenceNumber number to be assigned to the token
     * @param confidential is encryption required
     * @param key key for signing and encrypting
     * @param algorithm for signing the data with
     * @throws GSSException with failure code
     *     <li> GSSException.FAILURE - when the stream is null
     */
    protected StreamWrapToken(int state, InputStream inStream, MessageProp messageProp,
                              int sequenceNumber, boolean confidential, EncryptionKey key,
                              KerberosCipherSuite algorithm)
        throws GSSException {
        // initialise the parent class context
        super(state, messageProp, sequenceNumber, confidential, key, algorithm);

        if (inStream == null)
            throw new GSSException(GSSException.FAILURE, 0, decode(""));
        else
            this.stream = inStream;

    }

    /**
     * This method reads the token from the stream and unwraps it.
     * @return a GssToken that is ready to be verified
     * @throws GSSException with failure code
     *     <li> GSSException.FAILURE - when in a bad state
     */
    GssToken unwrap() throws GSSException {
		// check if this method is valid 
        if (state != 2)
            throw new GSSException(GSSException.FAILURE, 0, decode("")
                    + state);

        // read the data from the stream
		byte[] inBuf = GssToken.readToken(stream);

		return unwrapData(inBuf);
    }

    // decodes the obfuscated message strings of this class
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 26;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }
}

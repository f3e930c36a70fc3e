package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents a krb5 wrap token. The wrap and unwrap methods create and handle
 * tokens of this type.
 * <pre>
 *      Token Identifier    01 01
 *      Algorithm           (2 bytes)
 *      Filler              FF FF FF FF
 *      Sequence number     (8 bytes)
 *      Checksum            (8 or 20 bytes)
 * </pre>
 */
abstract class Krb5WrapToken extends GssToken
{

    protected static final byte[] TOKEN_ID = new byte[] {0x01, 0x01};
    private static Debug debug = new Debug();

    protected static final byte[] FILLER = new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF};

    // Field variables
    protected MessageProp messageProp;
    protected int sequenceNumber;
    protected KerberosCipherSuite algorithm; // the algorithm encoded in the token header
    protected EncryptionKey key; // the key for encrypting and signing
    protected boolean confidential = true; // should the data be encrypted
    protected byte[] checksum = null;
    protected byte[] sealedData = null;
    protected int state; // 1 = wrap, 2 = unwrap, 3 = verify

    /**
     * This creates a krb5 wrap token that is appropriate for the given parameters and returns
     * an instance of that token. It is for kerberos tokens where buffers are supplied.
     * 
     * @param state validation state
     * @param inBuf user supplied input buffer
     * @param offset start offset into inBuf
     * @param len len to read starting at offset
     * @param messageProp holds the QOP used to choose the algorithm
     * @param sequenceNumber number to be assigned to the token
     * @param confidential is encryption required
     * @param key key for signing and encrypting
     * @return the new kerberos wrap token
     * @throws GSSException with failure code
     *     <li> GSSException.BAD_QOP - the algorithm is not supported
     */
    static Krb5WrapToken create(int state, byte[] inBuf, int offset, int len,
                                MessageProp messageProp, int sequenceNumber, boolean confidential,
                                EncryptionKey key) throws GSSException
    {
        // choose the correct algorithm
        KerberosCipherSuite chosenOID = chooseAlgorithm(messageProp, key);
        int encType = chosenOID.getEncryptionType();

        // depending on the algorithm selected create the token
        switch (encType)
        {
            case 2:
            case 5:
                return new ByteWrapToken(state, inBuf, offset, len, messageProp, sequenceNumber,
                                         confidential, key, chosenOID);

            case 4:
                return new Krb5MicToken(state, inBuf, offset, len, messageProp, sequenceNumber,
                                        confidential, key, chosenOID);

            // unsupported method requested
            default:
                throw new GSSException(GSSException.BAD_QOP, 0, decode("") + chosenOID);
        }
    }

    /**
     * This creates a WrapToken from an InputStream which is appropriate for the parameters given
     * 
     * @param state state message should be in
     * @param inStream input stream holding message
     * @param messageProp holds the QOP used to choose the algorithm
     * @param sequenceNumber number assigned to this token
     * @param encrypted should the content be encrypted
     * @param key the encryption key for this message
     * @return the kerberos wrap token over the inputstream
     * @throws GSSException with failure code
     *     <li> GSSException.BAD_QOP - the algorithm is not supported
     */
    static Krb5WrapToken create(int state, InputStream inStream, MessageProp messageProp,
                                int sequenceNumber, boolean encrypted, EncryptionKey key)
        throws GSSException
    {
        // choose the correct algorithm
        KerberosCipherSuite chosenOID = chooseAlgorithm(messageProp, key);
        int encType = chosenOID.getEncryptionType();

        // depending on the algorithm selected create the token
        switch (encType)
        {
            case 2:
            case 5:
                return new StreamWrapToken(state, inStream, messageProp, sequenceNumber, encrypted,
                                           key, chosenOID);

            case 4:
                return new Krb5StreamedMicToken(state, inStream, messageProp, sequenceNumber,
                                                encrypted, key, chosenOID);

            // unsupported method requested
            default:
                throw new GSSException(GSSException.BAD_QOP, 0, decode("") + chosenOID);
        }
    }

    /**
     * Checks a mechanism specific QOP and key state to determine the correct algorithm to sign with.
     * 
     * @param qop mech specific QOP code to be used for choosing encryption, 0 picks by key type
     * @param key encryption key used for this message
     * @throws GSSException with failure code
     *     <li> GSSException.FAILURE - when key is null and the qop is 0
     *     <li> GSSException.BAD_QOP - when the qop is out of range
     * @return KerberosCipherSuite the algorithm the user requested
     */
    static KerberosCipherSuite chooseAlgorithm(int qop, EncryptionKey key) throws GSSException
    {
        KerberosCipherSuite chosenOID = null;

        // determine the correct algorithm for this qop
        switch (qop)
        {
            // pick the cipher for this key if qop == 0 (default)
            case (0x00):
                if (key == null)
                    throw new GSSException(GSSException.FAILURE, 0, decode(""));

                int keyType = key.getEType();

                // pick the correct algorithm for this key
                if (keyType == 16)
                    chosenOID = new KerberosCipherSuite(5, 8);
                else if (EncryptedData.isRc4HMacEncType(keyType))
                    chosenOID = new KerberosCipherSuite(4, 7);
                else
                    chosenOID = new KerberosCipherSuite(2, 6);

                debug.out(Debug.OPTS_CAT_MARSHAL, decode("") + chosenOID + decode("") + keyType);

                return chosenOID;

            case (0x05):
                chosenOID = new KerberosCipherSuite(qop, 8);
                break;

            case (0x02):
                chosenOID = new KerberosCipherSuite(qop, 6);
                break;

            case (0x04):
                chosenOID = new KerberosCipherSuite(qop, 7);
                break;

            // unsupported method requested
            default:
                throw new GSSException(GSSException.BAD_QOP, 0, decode("") + qop);
        }

        debug.out(Debug.OPTS_CAT_MARSHAL, decode("") + chosenOID);

        return chosenOID;
    }

    /**
     * Choose the algorithm used to protect the token from the QOP of the message prop.
     * 
     * @param messageProp to get the QOP
     * @param key encryption key used for this message
     * @return KerberosCipherSuite
     *    the algorithm the user requested
     * @throws GSSException with failure code
     *     <li> GSSException.BAD_QOP - when messageProp is null
     */
    private static KerberosCipherSuite chooseAlgorithm(MessageProp messageProp, EncryptionKey key)
        throws GSSException
    {
        // check the params
        if (messageProp == null)
            throw new GSSException(GSSException.BAD_QOP, 0, decode(""));

        // return the correct algorithm depending on the QOP
        return chooseAlgorithm(messageProp.getQOP(), key);
    }

    /**
     * Creates the token after checking the state, key, message prop and algorithm.
     */
    protected Krb5WrapToken(int state, MessageProp messageProp, int sequenceNumber,
                            boolean confidential, EncryptionKey key, KerberosCipherSuite algorithm)
        throws GSSException
    {
        // check the params for validity
        if ((state == 1) || (state == 2) || (state == 3))
            this.state = state;
        else
            throw new GSSException(GSSException.FAILURE, 0, decode("") + state);

        // don't allow a null key
        if (key == null)
            throw new GSSException(GSSException.FAILURE, 0, decode(""));

        if (messageProp == null)
            throw new GSSException(GSSException.BAD_QOP, 0, decode(""));
        if (algorithm == null)
            throw new GSSException(GSSException.BAD_QOP, 0, decode(""));

        // initialise the context
        this.messageProp = messageProp;
        this.algorithm = algorithm;
        this.sequenceNumber = sequenceNumber;
        this.confidential = confidential;
        this.key = key;
    }

    /**
     * Creates the token and also stores the checksum and sealed data.
     */
    protected Krb5WrapToken(int state, MessageProp messageProp, int sequenceNumber,
                            boolean confidential, EncryptionKey key, byte[] checksum,
                            byte[] sealedData, KerberosCipherSuite algorithm) throws GSSException
    {
        this(state, messageProp, sequenceNumber, confidential, key, algorithm);

        // fill in the extra fields
        this.checksum = checksum;
        this.sealedData = sealedData;
    }

    /**
     * This returns a krb5 header that is appropriate for the algorithm.
     */
    protected byte[] buildHeader() throws GSSException
    {
        // get the 2 byte header section
        byte[] encoded = algorithm.encodeEncryptionType();

        // build the header
        byte[] outHeader = new byte[TOKEN_ID.length + encoded.length + FILLER.length];
        System.arraycopy(TOKEN_ID, 0, outHeader, 0, TOKEN_ID.length);
        System.arraycopy(encoded, 0, outHeader, TOKEN_ID.length, encoded.length);
        System.arraycopy(FILLER, 0, outHeader, TOKEN_ID.length + encoded.length, FILLER.length);
        return outHeader;
    }

    /**
     * This writes a krb5 header that is appropriate for the algorithm.
     * 
     * @param out
     *            where to write the header out to
     * @throws IllegalArgumentException when out is null
     */
    protected void writeHeader(ByteArrayOutputStream out) throws GSSException
    {
        // check for a valid output stream
        if (out == null)
            throw new IllegalArgumentException(decode(""));

        // write all the parts of the header out to the stream.
        byte[] outHeader = buildHeader();
        out.write(outHeader, 0, outHeader.length);
    }

    /**
     * This returns the components of a krb5 header.
     * 
     * @param header
     *            the token bytes to parse the header from
     * @throws GSSException with failure code
     *     <li> GSSException.DEFECTIVE_TOKEN - token identifier not present
     *     <li> GSSException.FAILURE - the token is too short for the checksum
     */
    protected ParsedHeader parseHeader(byte[] header) throws Exception
    {
        byte[] subBuf;
        int offset = 0;

        // the first 8 bytes are kept as the raw header
        byte[] headerBytes = new byte[8];
        System.arraycopy(header, 0, headerBytes, 0, 8);

        // get and check the TOKEN_ID
        subBuf = new byte[TOKEN_ID.length];
        System.arraycopy(header, offset, subBuf, 0, TOKEN_ID.length);
        if (!Arrays.equals(subBuf, TOKEN_ID))
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, decode(""));
        offset += TOKEN_ID.length;

        // get encryption type
        subBuf = new byte[2];
        System.arraycopy(header, offset, subBuf, 0, 2);
        offset += 2;

        // get the encryption type from the encoded value
        int encryptionType = KerberosCipherSuite.decodeEncryptionType(subBuf);

        // skip over the filler
        offset += FILLER.length;

        // get the sequence number
        byte[] seqBytes = new byte[8];
        System.arraycopy(header, offset, seqBytes, 0, 8);
        offset += 8;

        // get the checksum length for the type of algorithm used
        int cksumLength;

        if (encryptionType == 5)
            cksumLength = 20;
        else
            cksumLength = 8;

        // make sure the token holds the whole checksum
        if (cksumLength + offset > header.length)
            throw new GSSException(GSSException.FAILURE, 0, decode(""));

        // collect the checksum
        subBuf = new byte[cksumLength];
        System.arraycopy(header, offset, subBuf, 0, cksumLength);

        // build up the results
        return new ParsedHeader(encryptionType, headerBytes, seqBytes, subBuf);
    }

    // This gets the checksum for this token
    byte[] getChecksum() throws GSSException
    {
        // if this state is wrong the calling method was invalid
        if (state != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    decode("") + state + decode(""));

        return checksum;
    }

    // This returns the sequence number this token was created with
    int getSequenceNumber()
    {
        return sequenceNumber;
    }

    // This returns the message prop used with this token
    MessageProp getMessageProp()
    {
        return messageProp;
    }

    // This returns the sealed data
    byte[] getSealedData() throws GSSException
    {
        // check the current state to gauge if this is in the right state
        if (state != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                                   decode("") + state + decode(""));

        return sealedData;
    }
    
    /**
     * This returns the algorithmType for this token
     * @return int algorithmType
     */
    int getAlgorithmType() throws GSSException {
    	
    	// check if this method was called at an inappropriate time
    	if (state != 3) 
    		throw new GSSException(GSSException.UNAVAILABLE, 0,
                    decode("") + state + decode(""));
    	
    	else return algorithm.getEncryptionType();
    }
    
    /**
     * This verifies the given token against the internal buffers.
     * @param token the byte[] to verify the message "buffer" against
     * @param offset the offset into <i>token</i>
     * @param len the length to read from <i>offset</i> onwards
     * @throws GSSException with failure code
     *     <li> GSSException.UNAVAILABLE - when in a bad state
     *     <li> GSSException.BAD_MIC - when the checksum verification fails
     */
    abstract void verify(byte[] token, int offset, int len) throws GSSException;
    
    /**
     * This returns the payload of this token.
     */
    abstract byte[] getPayload() throws GSSException;

    // decodes the obfuscated message strings of this class
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        while (index < length);
        return new String(chars);
    }
}

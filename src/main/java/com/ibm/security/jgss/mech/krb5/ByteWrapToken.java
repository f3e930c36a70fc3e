package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * <p>
 * This class deals with creation and parsing of kerberos byte wrap tokens whose message
 * is supplied in a byte array.
 */
class ByteWrapToken extends Krb5WrapToken
{

    // field member variables
    private byte[] buffer; // holds the message
    private int offset;
    private int length;
    private byte[] payload;

    private Debug debug = new Debug();

    /**
     * Creates the token over the given part of a buffer.
     */
    protected ByteWrapToken(int state, byte[] inBuf, int offset, int len, MessageProp messageProp,
                            int sequenceNumber, boolean confidential, EncryptionKey key,
                            KerberosCipherSuite algorithm) throws GSSException
    {
        // initialise the parent context
        super(state, messageProp, sequenceNumber, confidential, key, algorithm);

        // initialise the buffer components
        setBuffer(inBuf, offset, len);
    }

    /**
     * Creates the token without a buffer.
     */
    protected ByteWrapToken(int state, MessageProp messageProp, int sequenceNumber,
                            boolean confidential, EncryptionKey key, KerberosCipherSuite algorithm)
        throws GSSException
    {
        // initialise the parent context
        super(state, messageProp, sequenceNumber, confidential, key, algorithm);
    }

    /**
     * This constructor is used when parsing WRAP tokens. The header, sequence number and
     * checksum have already been read.
     */
    private ByteWrapToken(int state, byte[] inBuf, int offset, int len, MessageProp messageProp,
                          int sequenceNumber, boolean confidential, EncryptionKey key,
                          byte[] checksum, byte[] sealedData, KerberosCipherSuite algorithm)
        throws GSSException
    {
        // initialise the super class to finish off parsing
        super(state, messageProp, sequenceNumber, confidential, key, checksum, sealedData,
              algorithm);

        // set up the buffers for verification
        setBuffer(inBuf, offset, len);
    }

    /**
     * This method sets the input buffer so that it can be signed and encrypted.
     */
    private void setBuffer(byte[] inBuf, int offset, int len) throws GSSException
    {
        // check the params
        if (inBuf == null)
            throw new GSSException(GSSException.FAILURE, 0, decode(""));
        if ((inBuf.length - offset) < len)
            throw new GSSException(GSSException.FAILURE, 0, decode("")
                    + inBuf.length
                    + decode("")
                    + offset
                    + decode("") + len);

        // set this tokens variables
        this.buffer = inBuf;
        this.offset = offset;
        this.length = len;

        // only copy the payload when in the verify state
        if (state == 3) {
        	
          this.payload = new byte[len];
          System.arraycopy(inBuf, offset, payload, 0, len);
        }
        
    }

    /**
     * This method creates the token from the header, the encrypted sequence number and the
     * checksum.
     */
    byte[] wrap() throws GSSException
    {

        // check if the state was valid
        if (state != 1)
            throw new GSSException(GSSException.UNAVAILABLE, 0, decode("")
                    + state
                    + decode(""));

        try
        {
            byte[] header;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // build the header for this token and attach it
            header = buildHeader();
            out.write(header);
            
            int etype = algorithm.getEncryptionType();

            byte[] slice = new byte[length];
            System.arraycopy(buffer, offset, slice, 0, length);
            ChecksumToken tempCksum = new ChecksumToken(header, slice, key, etype, true);
            byte[] temp = tempCksum.signChecksum();

            // encrypt the sequence number and write it out, followed by the checksum
            out.write(new Krb5Encryptor().encryptSeqNum(sequenceNumber, confidential, temp, key));
            out.write(temp);

            // finalise and return the token
            return frameToken(out.toByteArray());
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, decode("")
                    + e.toString());
        }
    }

    /**
     * This method unwraps the token held in the buffer.
     */
    GssToken unwrap() throws GSSException
    {
        // check if the state was valid
        if (state != 2)
            throw new GSSException(GSSException.FAILURE, 0, decode("")
                    + state);

        // do the unwrapping
        return unwrapData(GssToken.extractToken(buffer, offset, length));
    }

    /**
     * This method parses the token body and returns a token in the verify state that holds
     * the checksum and header.
     * 
     * @param data the token body
     * @throws GSSException with failure code
     *     <li> GSSException.BAD_QOP - when the algorithm is not supported here
     *     <li> GSSException.FAILURE - when parsing or decrypting fails
     */
    protected GssToken unwrapData(byte[] data) throws GSSException
    {
        try
        {
            ParsedHeader parsedHeader;
            MessageProp newMessageProp; // new message prop for the result

            parsedHeader  = parseHeader(data);

            int wrappedEncryption = parsedHeader.getAlgorithm();
            if (wrappedEncryption != 2
                && wrappedEncryption != 5)
            {
                throw new GSSException(GSSException.BAD_QOP, 0, decode("")
                        + wrappedEncryption);
            }

            // decrypt the sequence number
            int seqNumber = new Krb5Encryptor().decryptSeqNum(parsedHeader.getSequenceBytes(), confidential,
                                          parsedHeader.getChecksum(), key);

            newMessageProp = new MessageProp(false);

            return new ByteWrapToken(3, buffer, offset, length, newMessageProp, 
                                     seqNumber, confidential, key, parsedHeader.getChecksum(),
                                     parsedHeader.getHeader(),
                                     chooseAlgorithm(wrappedEncryption, key));
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, 
                                   decode("") + e.toString());
        }
    }

    /**
     * This verifies the checksum of the given part of <i>b</i>.
     * @param b the byte[] to verify
     * @param offset the offset into <i>b</i>
     * @param len the length to read from <i>offset</i> onwards
     * @throws GSSException with failure code
     *     <li> GSSException.UNAVAILABLE - when in a bad state
     *     <li> GSSException.BAD_MIC - when the checksum verification fails
     */
    void verify(byte[] b, int offset, int len) throws GSSException
    {
        ChecksumToken msgCksum;

        // check the state and then the cksum
        if (state != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0, decode("")
                    + state
                    + decode(""));

        // take a slice of b to use in the verification
        byte[] verifyBytes = new byte[len];
        System.arraycopy(b, offset, verifyBytes, 0, len);

        msgCksum = new ChecksumToken(sealedData, verifyBytes, key, algorithm.getEncryptionType(), true);
        if (!msgCksum.sign().verify(checksum))
            throw new GSSException(GSSException.BAD_MIC, 0, decode(""));
    }
    
    /**
     * This returns the payload of this token.
     */
    byte[] getPayload() throws GSSException
    {
        // check the current state to gauge if this is in the right state
        if (state != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                                   decode("")
                                       + state
                                       + decode(""));

        return payload;
    }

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
                    mask = 122;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        while (index < length);
        return new String(chars);
    }
}

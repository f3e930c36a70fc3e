/*
 * Chooses a Kerberos cipher suite from a message's QOP and key, builds the matching per-message
 * token subclass, and writes or reads the 8-byte header those subclasses share. create and
 * createStream reach cryptoFor through cryptoForProp, then pick one of two concrete classes each
 * from the suite's checksum type. The protected constructor checks mode, properties, suite and
 * key, then stores them for buildHeader and the subclasses. parseToken splits an incoming token
 * into header, 8-byte sequence field, checksum and the remaining encrypted bytes, reading the
 * header fields in the order buildHeader writes them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// Base class of the per-message Kerberos tokens; picks the cipher suite
// and builds or parses the common token header.
abstract class KerberosToken extends GssToken {
    /* Token id { 0x02, 0x01 } */
    protected static final byte tokenId[] = {
	    0x02, 0x01
    };

    /* Filler bytes at the end of the token header. */
    protected static final byte trailerPad[] = {
	(byte) 0xFF, (byte) 0xFF
    };

    /* Pad for non-private packets. */
    protected static final byte nonPrivacyPad[] = {
	(byte) 0xFF, (byte) 0xFF
    };

	/**
	 * Sequence number passed at construction; getSeqNum returns it, and it stays 0 when the
	 * no-argument constructor is used.
	 */
	protected int seqNum = 0;
	/**
	 * Cipher suite whose encryption and checksum types buildHeader writes into bytes 2-5 of the
	 * header.
	 */
	protected KerberosCipherSuite crypto = null;	
	protected MessageProp msgProp = null;
	protected boolean encrypted = true;
	protected EncryptionKey encKey = null;
	protected byte[] token = null;
	/**
	 * Set only to 1, 2 or 3 by the checking constructor; left at 0 by the no-argument one.
	 */
	protected int wrapMode;

    /**
     * One Debug instance shared by every token, used for the marshal and unmarshal trace output
     * below.
     */
    private static Debug debug = new Debug();

	protected KerberosToken( int thisMode,
                           MessageProp msgProp,
                           int seqNum, 		
                           boolean encrypted,
                           EncryptionKey encryptionKey,
                           KerberosCipherSuite cryptoSuite)
        throws GSSException {
		// Only modes 1 to 3 are accepted; for example, mode 4 throws FAILURE with the mode
		// appended to the message.
		switch (thisMode) {
			case 1:
			case 2:
			case 3:
				wrapMode = thisMode;
				break;

			default:
				throw new GSSException(
                        GSSException.FAILURE, 0, 		// bad format
                        decodeString("") +
                        thisMode
				);
		}

		// Checks run in this order, so a null msgProp is reported as BAD_QOP even when the key is
		// also null; only a missing key gives FAILURE.
		if (msgProp == null) {
			throw new GSSException(
                    GSSException.BAD_QOP, 0,
                    decodeString("")
			);
		} else if (cryptoSuite == null) {
			throw new GSSException(
                    GSSException.BAD_QOP, 0,
                    decodeString("")
			);
		} else if (encryptionKey == null) {
			throw new GSSException(
                    GSSException.FAILURE, 0,
                    decodeString("")
			);
		}
		
		this.msgProp = msgProp;
		this.crypto = cryptoSuite;
		this.seqNum = seqNum;
		this.encrypted = encrypted;
		this.encKey = encryptionKey;
		// the names the token classes read these under
		this.state = thisMode;
		this.messageProp = msgProp;
		this.key = this.sessionKey = encryptionKey;
		this.cipherSuite = cryptoSuite;
		this.confidential = this.requireMIC = encrypted;
		this.appState = this.tokenSeqNum = seqNum;
	}

	/**
	 * Leaves every field at its initializer, so a subclass using it must set crypto and msgProp
	 * before calling buildHeader or writeTo.
	 */
	protected KerberosToken() {
	}


	/**
	 * Builds a token over payLoad[offSet, offSet+len) after choosing the suite from msgProp's QOP
	 * and the key.
	 */
	static KerberosToken create( int thisMode,
                               byte[] payLoad,
                               int offSet,
                               int len,
                               MessageProp msgProp,
                               int seqNum, 		
                               boolean encrypted,
                               EncryptionKey encryptionKey)
        throws GSSException {
		KerberosToken token = null;
		
		KerberosCipherSuite cryptoSuite = KerberosToken.cryptoForProp(
                msgProp, encryptionKey);

		// Checksum types 6, 8 and 9 select KerberosWrapToken and 7 selects Krb5Token; for example,
		// QOP 0 with an RC4-HMAC key yields suite (4, 7) and so a Krb5Token.
		switch (cryptoSuite.getChecksumType()) {
			case 6:
			case 8:
			case 9:
				token = new KerberosWrapToken(
						thisMode,
						payLoad,
						offSet,
						len,
						msgProp,
						seqNum,
						encrypted,
						encryptionKey,
						cryptoSuite
				);
			break;
			
			case 7:
				token = new Krb5Token(
						thisMode,
						payLoad,
						offSet,
						len,
						msgProp,
						seqNum,
						encrypted,
						encryptionKey,
						cryptoSuite
				);
			break;		

			default:
				throw new GSSException(
                        GSSException.BAD_QOP, 0,
                        decodeString("") +
                        cryptoSuite
				);
		}
		return token;
	}

	/**
	 * Chooses the suite exactly as create does, but returns the stream classes, which read the
	 * payload from payLoadStream instead of an array range.
	 */
	static KerberosToken createStream(
                              int thisMode,
                              InputStream payLoadStream,
                              MessageProp msgProp,
                              int seqNum, 		
                              boolean encrypted,
                              EncryptionKey encryptionKey)
        throws GSSException {
		KerberosToken token = null;
		
		KerberosCipherSuite cryptoSuite = KerberosToken.cryptoForProp(
                msgProp, encryptionKey);

		switch (cryptoSuite.getChecksumType()) {
			case 6:
			case 8:
			case 9:
				token = new KerberosUnwrapStreamToken(
                        thisMode,
                        payLoadStream,
                        msgProp,
                        seqNum,
                        encrypted,
                        encryptionKey,
                        cryptoSuite
				);
			break;

			case 7:
				token = new Krb5StreamToken(
                        thisMode,
                        payLoadStream,
                        msgProp,
                        seqNum,
                        encrypted,
                        encryptionKey,
                        cryptoSuite
				);
			break;		

			default:
				throw new GSSException(GSSException.BAD_QOP, 0,
                        decodeString("") +
                        cryptoSuite
				);
		}
		return token;
	}
	
	/**
	 * Returns a suite built from an encryption type and a checksum type (the first and second
	 * constructor arguments, as the qop 9 branch names them); QOP 0 derives both from the key, and
	 * a nonzero QOP must be 6, 7, 8 or 9.
	 */
	static KerberosCipherSuite cryptoFor(int qop, EncryptionKey key)
            throws GSSException {
		KerberosCipherSuite cryptoSuite;

		// if the user passed QOP=0, then we select the crypto suite
		// from the enc type of the key
		if (qop == 0) {
			if (key == null) {
				throw new GSSException(GSSException.FAILURE,
						0, decodeString(""));
			}

			int eType = key.getEType();

			// Key type 16 gives (5, 8), an RC4-HMAC key gives (4, 7), and any other type gives (2,
			// 6).
			if (eType == 16) {
				cryptoSuite = new KerberosCipherSuite(5, 8);
			} else {
				boolean useDes = (!EncryptedData.isRc4HMacEncType(eType));
				if (useDes) {
					cryptoSuite = new KerberosCipherSuite(2, 6);
				} else { // RC4-HMAC key
					cryptoSuite = new KerberosCipherSuite(4, 7);
				}	
			}

			debug.out(Debug.OPTS_CAT_MARSHAL,
                    decodeString("") +
                    cryptoSuite +
                    decodeString("") +
                    eType
			);
		} else {
			// user passed QOP 
			switch (qop) {
				// QOP 8, 6 and 7 fix the encryption type as 5, 2 and 4 respectively, whatever the
				// key type.
				case 8:
					cryptoSuite = new KerberosCipherSuite(5, qop);
					break;

				case 6:
					cryptoSuite = new KerberosCipherSuite(2, qop);
					break;
			
				case 7:
					cryptoSuite = new KerberosCipherSuite(4, qop);
					break;

				// QOP 9 keeps checksum type 9 and takes the encryption type from the key, using
				// the same 16 / RC4-HMAC / other split as the QOP 0 branch.
				case 9: {
					// checksum type follows the enc type of the key
					int keyType = key.getEType();
					int encryptionType;
					if (keyType == 16) {
						encryptionType = 5;
					} else if (EncryptedData.isRc4HMacEncType(keyType)) {
						encryptionType = 4;
					} else {
						encryptionType = 2;
					}
					cryptoSuite = new KerberosCipherSuite(encryptionType, qop);
					break;
				}

				// Any other QOP, for example 1, is rejected as BAD_QOP with the value appended.
				default:
					throw new GSSException(GSSException.BAD_QOP, 0,
							decodeString("") + qop);
			}

			debug.out(Debug.OPTS_CAT_MARSHAL,
                    decodeString("") +
                    cryptoSuite
			);
		}
		return cryptoSuite;
	}

	/**
	 * Rejects a null msgProp before getQOP is called on it, then defers to cryptoFor.
	 */
	private static KerberosCipherSuite cryptoForProp(MessageProp msgProp,
                                                EncryptionKey encryptionKey)
        throws GSSException {
		if (msgProp == null) {
			throw new GSSException(
                    GSSException.BAD_QOP, 0,
                    decodeString("")
			);
		}
		return KerberosToken.cryptoFor(msgProp.getQOP(), encryptionKey);
    }
    
    
    /**
     * Builds the 8-byte header of the per-message token.
     */
    protected byte[] buildHeader() throws GSSException {
        // Layout is token id (2), encryption type (2), checksum type or pad (2) and filler (2).
        byte[] result =
                new byte[tokenId.length +
                         2 +                   // sgn_alg
                         2 +                     // seal_alg
                         trailerPad.length ];

        // With the constant arrays at two bytes each the sum is 8; this throws if any of them
        // changes length.
        if (result.length != 8) {
            throw new GSSException(
                    GSSException.FAILURE, 0,            // bad size
                    decodeString("") +
		            result.length +
                    decodeString("") +
                    8
            );
        }

        int pos = 0;

        System.arraycopy(tokenId, 0, result, pos, tokenId.length);
        pos += tokenId.length;

        byte temp[] = crypto.encodeEncryptionType();
        System.arraycopy(temp, 0,
                         result, pos,
                         temp.length);
        pos += temp.length;

        // Without privacy the checksum field is written as FF FF instead of the suite's checksum
        // type, so a receiver cannot read the checksum type from a non-privacy header.
        if (msgProp.getPrivacy()) {  // checksum type will be meaningful
            temp = crypto.encodeChecksumType();
        } else {
            temp = nonPrivacyPad;
        }

        System.arraycopy(temp, 0,
                         result, pos,
                         temp.length);
        pos += temp.length;
                         
        // Bytes 6-7 are filled with FF FF, completing the header 02 01, encryption type, checksum
        // type or FF FF, FF FF.
        System.arraycopy(trailerPad, 0,
                         result, pos,
                         trailerPad.length);

        return result;
    }

    /* Writes the header of the per-message token to the output stream. */
    protected void writeTo(ByteArrayOutputStream os) throws GSSException {
	// A null stream is rejected before the header is built.
	if (os == null) {
	    throw new IllegalArgumentException(
				decodeString("")
				    );
	}
	byte[] temp = buildHeader();
	os.write(temp, 0, temp.length);
    }

    /**
     * Decodes the header, sequence number, checksum and encrypted fields
     * of the token.
     * @param tokenBytes the bytes of the mech-specific token
     */
    protected DecodedToken parseToken(byte[] tokenBytes)
	throws Exception
    {
        if (tokenBytes == null) {
            throw new GSSException(
                    GSSException.DEFECTIVE_TOKEN, 0,
                    decodeString("")
		    );
        }
        // The smallest accepted token is 16 bytes: the 8-byte header plus the 8-byte sequence
        // field; the checksum length is checked separately below.
        if (tokenBytes.length < 8 + 8) {
            throw new GSSException(
                    GSSException.DEFECTIVE_TOKEN, 0,
                    "Token too short: " + tokenBytes.length
		    );
        }
    
	// Keeps a copy of the whole 8-byte header for the DecodedToken.
	byte initialToken[] = new byte[8];
	System.arraycopy(tokenBytes,
			 0,
			 initialToken,
			 0,
			 initialToken.length);

        // the header fields are read again from the start of the token
        int pos = 0;

	final byte tokenId[] = new byte[KerberosToken.tokenId.length];
        System.arraycopy(tokenBytes, pos, tokenId, 0, tokenId.length);

        debug.out(Debug.OPTS_CAT_UNMARSHAL, decodeString(""));
	debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenId);

        // A token that does not start with 02 01 is rejected, and the two bytes found are put into
        // the message.
        if (!Arrays.equals(tokenId, KerberosToken.tokenId)) {
            throw new GSSException(
                    GSSException.DEFECTIVE_TOKEN, 0,
                    decodeString("") +
		            tokenId[0] +
                    "" +
		            tokenId[1] +
                    ""
		    );
        }
        pos += KerberosToken.tokenId.length;


        byte encType[] = new byte[2];
        System.arraycopy(tokenBytes, pos, encType, 0, 2);
        // Bytes 2-3 are decoded back into the encryption type written by buildHeader.
        int et = KerberosCipherSuite.decodeEncryptionType(encType);

        debug.out(Debug.OPTS_CAT_UNMARSHAL,
                decodeString("")+ et);
        pos += 2;


        byte sgnAlg[] = new byte[2];
        System.arraycopy(tokenBytes, pos, sgnAlg, 0, 2);
        // Bytes 4-5 are decoded as whatever buildHeader stored there, which is FF FF when the
        // sender had no privacy.
        int checksumType = KerberosCipherSuite.decodeChecksumType(sgnAlg);

        debug.out(Debug.OPTS_CAT_UNMARSHAL,
                decodeString("")+checksumType);
        pos += 2;

        // Filler bytes 6-7 are skipped without being compared, leaving pos at 8.
        pos += KerberosToken.trailerPad.length;
        byte[] seqNumField = new byte[8];
        System.arraycopy(tokenBytes, pos, seqNumField, 0, seqNumField.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL,
                decodeString(""));
	debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumField);
        pos += seqNumField.length;
        /* encryption type 5 carries a 20-byte checksum, the others 8 bytes */
        int chksumLen = 8;
        // With encryption type 5 a token needs at least 16 + 20 = 36 bytes; any other type needs
        // 16 + 8 = 24.
        if (et == 5) {
            chksumLen = 20; 
        }
        if (tokenBytes.length - pos < chksumLen) {
            throw new GSSException(
                    GSSException.DEFECTIVE_TOKEN, 0,
                    "Token too short: " + tokenBytes.length
		    );
        }
        byte[] checksumField = new byte[chksumLen];
        System.arraycopy(tokenBytes, pos, checksumField, 0, checksumField.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL,
                decodeString(""));
	debug.out(Debug.OPTS_CAT_UNMARSHAL, checksumField);
        pos += checksumField.length;
        
        // All bytes after the checksum are taken as the encrypted field, which may be empty when
        // the token ends right after the checksum.
        byte[] encSgnField = new byte[tokenBytes.length - pos];
        System.arraycopy(tokenBytes, pos, encSgnField, 0, encSgnField.length);
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                    decodeString(""));
            debug.out(Debug.OPTS_CAT_UNMARSHAL, encSgnField);

        // The returned object carries the two decoded types plus copies of the header, sequence,
        // checksum and encrypted fields.
        return new DecodedToken(et, checksumType, initialToken,
				seqNumField, checksumField,
				encSgnField);
    }


    int getSeqNum() {
	return seqNum;
    }

    /**
     * Get token data for protection 
     */
    abstract byte[] getPayload() 
	throws GSSException;

	/**
	 * XORs each character with the key entry at its index modulo 5, so running the result through
	 * it again gives back the input.
	 */
	private static String decodeString(String s) {
    	char[] chars = s.toCharArray();
    	int len = chars.length;
    	char[] key = {
                0x6B,
                0x27,
                0x38,
                0x03,
                0x6B
    	};
    	for (int i = 0; i < len; ++i) {
        	chars[i] ^= key[i % 5];
        }
    	return new String(chars);
	}
}

/*
 * Builds and checks Kerberos MIC tokens, whose integrity code is an 8-byte MAC over a fixed token
 * id, a header and the message bytes. The token moves through numbered states that are checked
 * before each operation: wrap needs state 1, unwrap needs state 2, and getPayload needs state 3.
 * wrap MACs the message slice, adds a sequence checksum, and frames header, checksum and data.
 * unwrap parses a received token, accepts only algorithm 4, recovers the peer's sequence number,
 * and returns a new token holding the parsed parts that verify later compares against.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5MicToken
	extends Krb5WrapToken
{
	/**
	 * Written first into every MAC input that computeMac builds, ahead of the header and the
	 * message bytes.
	 */
	private static final byte[] MIC_TOKEN_ID = CryptoUtils.toBytes(15);
	/**
	 * The caller's array is kept by reference, not copied; offset and length mark the slice that
	 * wrap MACs as the message and that unwrap parses as a received token.
	 */
	private byte[] tokenBytes;
	private int tokenOffset, tokenLength;
	/**
	 * Own copy of the token slice, filled only in state 3 and handed out by getPayload.
	 */
	private byte[] payload;


	private Debug debug;

	protected Krb5MicToken(
		int algId, byte[] token, int offset, int len, MessageProp prop,
		int mySequenceNumber, boolean iAmInitiator,
		EncryptionKey key, KerberosCipherSuite suite)
		throws GSSException
	{
		super(algId, prop, mySequenceNumber, iAmInitiator, key, suite);
		debug = new Debug();
		
		setToken(token, offset, len);
	}

	/**
	 * Leaves tokenBytes null; Krb5StreamedMicToken uses this form because it reads its token from
	 * a stream in unwrap.
	 */
	protected Krb5MicToken(
		int algId, MessageProp prop, int mySequenceNumber,
		boolean iAmInitiator, EncryptionKey key,
		KerberosCipherSuite suite)
		throws GSSException
	{
		super(algId, prop, mySequenceNumber, iAmInitiator, key, suite);
		debug = new Debug();
		
	}

	/**
	 * Used by parseToken; it passes parsed header parts through to the superclass fields
	 * sealedData and checksum, which verify later reads.
	 */
	private Krb5MicToken(
		int algId, byte[] token, int tokenOffset, int tokenLen, MessageProp prop,
		int mySequenceNumber, boolean iAmInitiator,
		EncryptionKey key,
		byte[] sealedData, byte[] checksum, KerberosCipherSuite suite)
		throws GSSException
	{
		super(algId, prop, mySequenceNumber, iAmInitiator, key, 
			sealedData, checksum, suite);
		debug = new Debug();
		
		setToken(token, tokenOffset, tokenLen);
	}


	private void setToken(byte[] token, int offset, int len)
		throws GSSException
	{
		// Bounds are checked only when checkMode is 0; e.g. length 10, offset 4, len 8 gives 6 < 8
		// and is rejected.
		if (Krb5MechFactory.checkMode == 0) {
			if (token == null) {
				throw new GSSException(GSSException.FAILURE, 0,
					decode(""));
			} else if (token.length - offset < len) {
				throw new GSSException(GSSException.FAILURE, 0,
					decode("") + token.length +
					decode("") + offset +
					decode("") + len);
			}
		}

		tokenBytes = token;
		tokenOffset = offset;
		tokenLength = len;
		// keep a private copy of the message once the token is verified
		if (state == 3) {
			payload = new byte[len];
			System.arraycopy(token, offset, payload, 0, len);
		}
	}


	// get the token bytes sent to the peer
	byte[] wrap()
		throws GSSException
	{
		// Unlike unwrap and getPayload, this state check does not depend on checkMode.
		if (state != 1) {
			throw new GSSException(GSSException.UNAVAILABLE, 0,
				decode("") + state + decode(""));
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] header = buildHeader();

	 		// The MAC covers the token id, the header and the message slice; Krb5Checksum then
	 		// binds the current sequence number.
	 		byte[] data = computeTokenMac(header);
			byte[] checksum =
				new Krb5Checksum(
					confidential, data, key).
				computeMic(sequenceNumber);

			// Output order is header, checksum, then the MAC, and frameToken wraps the whole.
			out.write(header);
			out.write(checksum);
			out.write(data);

			return frameToken(out.toByteArray());
		} catch (GSSException gssexc) {
			throw gssexc;
		} catch (Exception exc) {
			throw new GSSException(GSSException.FAILURE, 0,
				decode("") + exc.toString());
		}
	}

	GssToken unwrap()
		throws GSSException
	{
		if (Krb5MechFactory.checkMode == 0 && state != 2) {
			throw new GSSException(GSSException.FAILURE, 0,
				decode("") + state);
		}

		// The token is cut out of the stored slice and then parsed by parseToken.
		return parseToken(GssToken.extractToken(tokenBytes, tokenOffset, tokenLength));
	}

	protected GssToken parseToken(byte[] buf)
		throws GSSException
	{
		try {
			ParsedHeader header = parseHeader(buf);

			int ctx = header.getAlgorithm();
			// Any algorithm other than 4 is rejected with BAD_QOP, and the received value goes
			// into the message.
			if (ctx != 4) {
				throw new GSSException(GSSException.BAD_QOP, 0, decode("") + ctx);
			}
 			// verifyMic over the header's sequence bytes yields the peer's sequence number, which
 			// becomes the new token's sequence number.
 			int recvdSequence =
	 			new Krb5Checksum(confidential, header.getChecksum(), key).
					verifyMic(header.getSequenceBytes());

			// The result reuses the same token slice, and 3 is its first argument.
			return new Krb5MicToken(
				3, tokenBytes, tokenOffset, tokenLength, new MessageProp(false),
				recvdSequence, confidential, key, header.getChecksum(), header.getHeader(), chooseAlgorithm(ctx, key));
		} catch (GSSException gssexc) {
			throw gssexc;
		} catch (Exception exc) {
			throw new GSSException(GSSException.FAILURE, 0,
				decode("") + exc.toString());
		}
	}

	private byte[] computeTokenMac(byte[] header)
		throws Exception
	{
		return computeMac(header, tokenBytes, tokenOffset, tokenLength);
	}

	private byte[] computeMac(
		byte[] header,
		byte[] data,
		int offset,
		int len)
		throws Exception
	{
		debug.out(Debug.OPTS_CAT_MIC, decode(""));
		debug.out(Debug.OPTS_CAT_MIC, header);
		debug.out(Debug.OPTS_CAT_MIC, data);
		debug.out(Debug.OPTS_CAT_MIC, decode("") + offset + decode("") + len);

		debug.out(Debug.OPTS_CAT_MIC, decode(""));
		debug.out(Debug.OPTS_CAT_MIC, MIC_TOKEN_ID);

		// token id, header and message data in one buffer
		byte[] checksumData = new byte[MIC_TOKEN_ID.length + header.length + len];
		// Layout: [token id][header][data from offset to offset+len].
		System.arraycopy(
			MIC_TOKEN_ID, 0, checksumData, 0, MIC_TOKEN_ID.length);
		System.arraycopy(
			header, 0, checksumData, MIC_TOKEN_ID.length, header.length);
		System.arraycopy(
			data, offset, checksumData, MIC_TOKEN_ID.length + header.length, len);

		debug.out(Debug.OPTS_CAT_MIC, decode(""));
		debug.out(Debug.OPTS_CAT_MIC, checksumData);

		MessageDigest messageDigest = MessageDigest.getInstance(decode(""));
		byte[] tokenDigest = messageDigest.digest(checksumData);

		// derive the MAC key from the session key, then MAC the digest
		Mac mac = Mac.getInstance(decode(""));
		// The inner call derives a MAC key from the session key bytes and KEY_LABEL; the outer
		// call MACs the digest with that key.
		byte[] macBytes = CryptoUtils.computeMac(mac,
			CryptoUtils.computeMac(mac, key.getBytes(), CryptoUtils.KEY_LABEL),
			tokenDigest);

		// truncate to 8 bytes
		if (macBytes.length > 8) {
			byte[] truncated = new byte[8];
			System.arraycopy(macBytes, 0, truncated, 0, 8);
				macBytes = truncated;
		}

		// Reached only when the Mac output is shorter than 8 bytes; a 4-byte result, for example,
		// fails here.
		if (macBytes.length != 8) {
			throw new GSSException(GSSException.FAILURE, 0,
				decode("") + macBytes.length + decode("") + 8);
		}

		debug.out(Debug.OPTS_CAT_MIC, decode(""));
		debug.out(Debug.OPTS_CAT_MIC, macBytes);

		return macBytes;
	}

	void verify(byte[] msg, int offset, int len)
		throws GSSException
	{
		try {
			// sealedData takes the place of the header, so the MAC is rebuilt exactly as
			// computeMac builds it and must match the stored checksum byte for byte.
			byte[] myData = computeMac(sealedData, msg, offset, len);

			debug.out(Debug.OPTS_CAT_MIC, decode(""));
			debug.out(Debug.OPTS_CAT_MIC, checksum);

			if (!Arrays.equals(myData, checksum)) {
				throw new GSSException(GSSException.BAD_MIC, 0, decode(""));
			}
		} catch(GSSException gssexc) {
			throw gssexc;
		} catch(Exception exc) {
			throw new GSSException(GSSException.FAILURE, 0, exc.toString());
		}
	}

	// return PRIVATE array
	byte[] getPayload()
		throws GSSException
	{
		// Without state 3, payload was never copied by setToken.
		if (Krb5MechFactory.checkMode == 0 && state != 3) {
			throw new GSSException(GSSException.UNAVAILABLE, 0,
				decode("") + state + decode(""));
		}
  
		return payload;
	}

	/**
	 * XORs each character with a mask picked by its index mod 5, so index 6 uses mask 11; applying
	 * it twice gives back the input.
	 */
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 62;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}

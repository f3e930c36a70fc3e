/*
 * Variant of the MIC token that reads the received token from an InputStream rather than from a
 * byte array. unwrap checks state 2, reads one token from the stream, and hands it to the
 * inherited parseToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamedMicToken
	extends Krb5MicToken
{
	private InputStream in;

	protected Krb5StreamedMicToken(
		int algId, InputStream in, MessageProp prop,
		int mySequenceNumber, boolean iAmInitiator, EncryptionKey key,
		KerberosCipherSuite suite)
		throws GSSException
	{
		super(algId, prop, mySequenceNumber, iAmInitiator, key, suite);
		// The stream is stored only when checkMode is 0 and it is non-null; in every other case
		// the constructor throws FAILURE.
		if (Krb5MechFactory.checkMode == 0 && in != null) {
			this.in = in;
		} else {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeText(""));
		}
	}


	GssToken unwrap()
		throws GSSException
	{
		if (Krb5MechFactory.checkMode == 0 && state != 2) {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeText("") + state);
		}

		// The stream is read only here, at unwrap time, not when the token is built.
		return parseToken(GssToken.readToken(in));
	}

	/**
	 * Same XOR scheme as Krb5MicToken.decode, but with its own five masks.
	 */
	private static String decodeText(String text)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 67;
					break;
				default:
					mask = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}

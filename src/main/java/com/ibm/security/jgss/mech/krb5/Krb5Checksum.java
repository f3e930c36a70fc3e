package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Krb5Checksum performs computation and verification of MIC.
 * The MIC is computed with a mode specified by the constructor
 * and a MAC obtained from the key and the seed.
 */
class Krb5Checksum  {
	/** initiator or acceptor * */
	private boolean initiator;
	/** seed for the mac computation **/
	private byte [] seed;
	/** key to perform mac computation **/
	private EncryptionKey key;

	private static final int ZERO_VALUE = 0x00;

	/**
	 * Instantiates an instance of Krb5Checksum object.
	 *
 	 * @param initiator - true if the Tokens are generated for the Initiator,
	 *	false otherwise.
	 * @param seed - seed for the mac computation
	 * @param key - key to perform mac computation
	 *
	 * @throws IllegalArgumentException if the key or seed is not specified.
	 *
	 */
	Krb5Checksum(boolean initiator, byte[] seed, EncryptionKey key) {
		if (key == null)
			throw new IllegalArgumentException(decodeString(""));
		if (seed == null)
			throw new IllegalArgumentException(decodeString(""));
			this.initiator = initiator;
			this.seed = seed;
			this.key = key;
	}



	/**
	 * Computes MIC.
	 *
	 * @param dataSize - the number of bytes of data to be used.  The bytes
	 *              for which the MIC is computed are indexed at 0.
	 * @returns the computed MIC.
	 *
	 * @throws GSSException  may be thrown if the computation
	 *		is unsuccessful.
	 */
	byte[] computeMic(int dataSize)
												throws GSSException  {
		int checkMode = Krb5MechFactory.checkMode;
		try  {

			// generate the data
			byte[] origData = new byte[8];
			GssToken.writeInt(dataSize, origData);
			byte zeroOrFF = initiator ? (byte)ZERO_VALUE : (byte)0xFF;
			if (checkMode != 0)
				zeroOrFF = initiator ? (byte)1 : (byte)0;
			Arrays.fill(origData, 4, origData.length, zeroOrFF);
			debug.out(Debug.OPTS_CAT_MARSHAL, decodeString("") + dataSize + decodeString("") + initiator);
			debug.out(Debug.OPTS_CAT_MARSHAL, origData);
			byte[] data = com.ibm.security.krb5.internal.crypto.HmacCryptoSystem.cipher (
				new KeyedMac(key, seed, 0).getMac(),
				origData, true);
			if (checkMode == 0 && data.length > 8)  {
				// keep only the first 8 bytes
				byte[] dataLen = new byte[8];
				System.arraycopy(data, 0, dataLen, 0, dataLen.length);
				data = dataLen;
			}
			if (data.length < 8)
				throw new GSSException(GSSException.FAILURE, 0,
					decodeString("") + data.length +
					decodeString("") + 8);
			debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
			debug.out(Debug.OPTS_CAT_MARSHAL, data);
			return data;
		} catch (GSSException se)  {
			throw se;
		} catch (Exception e)  {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeString("") + e.toString());
		}

	}

	/**
	 * Verifies MIC.
	 *
	 * @param token - bytes of data to be used for integrity checking.
	 * @returns the sequence number of the received message.
	 *
	 * @throws GSSException  may be thrown if verification of the
	 *		token is unsuccessful.
	 */
	int verifyMic(byte[] token)
												throws GSSException  {
		int checkMode = Krb5MechFactory.checkMode;
  		try  {
			byte[] data = com.ibm.security.krb5.internal.crypto.HmacCryptoSystem.cipher(
				new KeyedMac(key, seed, 0).getMac(),
				token, false);
			if (checkMode == 0 && data.length > 8)  {
				// keep only the first 8 bytes
				byte[] dataLen = new byte[8];
				System.arraycopy(data, 0, dataLen, 0, dataLen.length);
				data = dataLen;
			}
			if (data.length < 8)
				throw new GSSException(GSSException.FAILURE, 0,
					decodeString("") + data.length +
					decodeString("") + 8);
			debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
			debug.out(Debug.OPTS_CAT_MARSHAL, data);
			// the peer's token carries the filler of the opposite side
			int zeroOrFF = initiator ? 1 : 0;
			if (checkMode == 0)
				zeroOrFF = initiator ? (byte)0xFF : (byte)ZERO_VALUE;
			for (int i = 4; i < 8; i++)  {
				if (data[i] != zeroOrFF)
					throw new GSSException(
						GSSException.BAD_MIC, 0,
							decodeString(""));
			}
			while (true)  {
				int seqNo = GssToken.decodeInt(data);
				debug.out(Debug.OPTS_CAT_UNMARSHAL, decodeString("") + seqNo);
				if (checkMode == 0)
					return seqNo;
				if (seqNo != zeroOrFF)
					throw new GSSException(
						GSSException.BAD_MIC, 0,
							decodeString(""));
				return seqNo;
			}
		} catch (GSSException se)  {
			throw se;
		} catch (Exception e)  {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeString("") + e.toString());
		}
	}

	private static String decodeString(String string) {
		char[] ca = string.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			int k;
			switch (i % 5) {
				case 0:
					k = 126;
					break;
				case 1:
					k = 4;
					break;
				case 2:
					k = 125;
					break;
				case 3:
					k = 10;
					break;
				default:
					k = 27;
					break;
			}
			ca[i] ^= k;
			i++;
		} while (i < n);
		return new String(ca);
	}

	private Debug debug = new Debug();

}

package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Krb5Encryptor encapsulates encryption and decryption of sequence numbers.
 */
class Krb5Encryptor {

	/**
	 * Computes sequence number.
	 *
	 * @param sequenceNumber - sequence number.
	 * @param initiator - true if the encryptor is used for the initiator,
	 *              false otherwise.
	 * @param nextIv - IV for the encryption.
	 * @param key - encryption key to produce the
	 * sequence number.
	 *
	 * @returns 8 bytes of computed sequence number.
	 *
	 * @throws GSSException  may be thrown if the encryption
	 *		is unsuccessful.
	 */
	byte[] encryptSeqNum(int sequenceNumber, boolean initiator,
			byte[] nextIv, EncryptionKey key)
			throws GSSException  {
		int checkMode = Krb5MechFactory.checkMode;
		try  {
			byte[] plainSeqNum = new byte[8];
			GssToken.writeIntAt(sequenceNumber, plainSeqNum, 0);
			byte zeroOrFF = initiator ? (byte)0x00 : (byte)0xFF;
			if (checkMode != 0)
				zeroOrFF = initiator ? (byte)1 : (byte)0;

			for (int i = 4; i < 8; i++)
				plainSeqNum[i] = zeroOrFF;
			debug.out(Debug.OPTS_CAT_MARSHAL, decodeString("") + sequenceNumber);
			debug.out(Debug.OPTS_CAT_MARSHAL, plainSeqNum);

			byte [] encryptedSeqNum;
			// 16: des3-cbc-sha1-kd
			if (key.getEType() == 16)  {
				// special encryption: derive encryption key from the session key
				encryptedSeqNum = encryptWithDerivedKey(plainSeqNum, key.getBytes(), nextIv, Cipher.ENCRYPT_MODE);
			}  else  {
				Cipher cipher = Cipher.getInstance(decodeString(""));
				IvParameterSpec ivSpec = new IvParameterSpec(nextIv, 0, 8);
				cipher.init(Cipher.ENCRYPT_MODE, GssToken.toSecretKey(key.getBytes()),ivSpec, new SecureRandom());
				encryptedSeqNum = cipher.doFinal(plainSeqNum);
			}
			if (encryptedSeqNum.length != 8)
				throw new GSSException(GSSException.FAILURE, 0,
				decodeString("") +
				encryptedSeqNum.length + decodeString("") + 8);
			debug.out(Debug.OPTS_CAT_MARSHAL, decodeString(""));
			debug.out(Debug.OPTS_CAT_MARSHAL, encryptedSeqNum);
			return encryptedSeqNum;
		} catch (Exception e)  {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeString("") + e.toString());
		}
	}

	/**
	 * Decrypts sequence number.
	 *
	 * @param encryptedSeqNum - encrypted sequence number in 8 bytes.
	 * @param initiator - true if the encryptor is used for the initiator,
	 *              false otherwise.
	 * @param nextIv - IV for the decryption.
	 * @param key - decryption key.
	 *
	 * @returns decrypted sequence number.
	 *
	 * @throws GSSException  may be thrown if verification of the
	 *		sequence number is unsuccessful.
	 */
	int decryptSeqNum(byte[] encryptedSeqNum, boolean initiator,
			byte[] nextIv, EncryptionKey key)
			throws GSSException  {
		int checkMode = Krb5MechFactory.checkMode;
		try  {
			byte[] decryptedSeqNum = null;

			byte[] cipherSeqNum = new byte[encryptedSeqNum.length];
			System.arraycopy(encryptedSeqNum, 0, cipherSeqNum, 0, encryptedSeqNum.length);
			// 16: des3-cbc-sha1-kd
			if (key.getEType() == 16)  {
				// special encryption: derive encryption key from the session key
				decryptedSeqNum = encryptWithDerivedKey(cipherSeqNum, key.getBytes(), nextIv, Cipher.DECRYPT_MODE);
			}  else  {
				Cipher cipher = Cipher.getInstance(decodeString(""));
				IvParameterSpec ivSpec = new IvParameterSpec(nextIv, 0, 8);
				cipher.init(Cipher.DECRYPT_MODE, GssToken.toSecretKey(key.getBytes()),ivSpec, new SecureRandom());
				decryptedSeqNum = cipher.doFinal(cipherSeqNum);
			}
			int zeroOrFF = decryptedSeqNum.length;
			if (checkMode == 0)  {
				if (decryptedSeqNum.length != 8)
					throw new GSSException(GSSException.FAILURE, 0,
					decodeString("") +
					decryptedSeqNum.length + decodeString("") + 8);
				debug.out(Debug.OPTS_CAT_UNMARSHAL, decodeString(""));
				debug.out(Debug.OPTS_CAT_UNMARSHAL, decryptedSeqNum);
				// the peer's sequence number carries the filler of the opposite side
				zeroOrFF = initiator ? (byte)0xFF : (byte)0x00;
			}
			for (int i = 4; i < 8; i++)  {
				if (decryptedSeqNum[i] != zeroOrFF)
					throw new GSSException(GSSException.BAD_MIC);
			}
			while (true)  {
				int seqNo = GssToken.readInt(decryptedSeqNum);
				debug.out(Debug.OPTS_CAT_UNMARSHAL, decodeString("") + seqNo);
				if (checkMode == 0)
					return seqNo;
				if (seqNo != zeroOrFF)
					throw new GSSException(GSSException.BAD_MIC);
				return seqNo;
			}

		} catch (GSSException se)  {
			throw se;
		} catch (Exception e)  {
			throw new GSSException(GSSException.FAILURE, 0,
				decodeString("") + e.toString());
		}
	}

	/**
	 * Encrypts or decrypts with a key derived from the session key,
	 * using the first 8 bytes of nextIV as IV.
	 */
	private byte [] encryptWithDerivedKey(byte [] clear, byte [] keyBytes, byte [] nextIV, int mode)
				throws Exception {
		byte iv[];

		int ivLength = nextIV.length;
		int checkMode = Krb5MechFactory.checkMode;
		if (checkMode == 0)  {
			if (ivLength < 8)
				throw new GSSException(GSSException.FAILURE, 0,
					decodeString("") + nextIV.length +
					decodeString(""));
			iv = new byte[8];
		}  else
			iv = new byte[ivLength];	// retain all of them
		System.arraycopy(nextIV, 0, iv, 0, 8);

		byte [] badKeyUsage = new byte[5];
		GssToken.writeInt(24, badKeyUsage);
		badKeyUsage[4] = (byte) 0xAA;
		byte [] strangeKey = com.ibm.security.krb5.internal.crypto.Des3CbcHmacSha1.deriveKey(keyBytes, badKeyUsage);

		return com.ibm.security.krb5.internal.crypto.Des3CbcHmacSha1.desCbcCrypt(clear, iv, strangeKey, mode);
	}


	private static String decodeString(String string) {
		char[] ca = string.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			int k;
			switch (i % 5) {
				case 0:
					k = 127;
					break;
				case 1:
					k = 19;
					break;
				case 2:
					k = 95;
					break;
				case 3:
					k = 59;
					break;
				default:
					k = 123;
					break;
			}
			ca[i] ^= k;
			i++;
		} while (i < n);
		return new String(ca);
	}

	private int seqOffset = 0;
	private Debug debug = new Debug();

}

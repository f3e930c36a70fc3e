/*
 * Records a completed Kerberos login on the module's Subject. run adds the module's principal to
 * the principal set, then adds its credential and each of its keys to the private credential set,
 * logging each step under the credential debug category. An add that finds the item already
 * present is logged, not treated as an error, and run returns null on both exit paths.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

class CommitAction implements PrivilegedExceptionAction {

	/**
	 * Reference to LoginModule
	 */
	private final Krb5LoginModule module;

	/**
	 * @param module is the LoginModule ref
	 */
	CommitAction(final Krb5LoginModule module) {
		this.module = module;
	}

	/**
	 * No success flag is kept. The result of each Set.add only selects which debug message is
	 * written.
	 */
	public Object run() {

		if (!module.getSubject(module).getPrincipals().add(module.getPrincipal(module))) {
			module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, module.getPrincipal(module) + decodeString(""));
		} else {
			module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, module.getPrincipal(module) + decodeString(""));
		}

		// A null credential is skipped, so only a login that obtained one adds it to the Subject.
		if (module.getCredential(module) != null) {
			if (!module.getSubject(module).getPrivateCredentials().add(module.getCredential(module))) {
				module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + module.getPrincipal(module) + decodeString(""));
			} else {
				module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + module.getPrincipal(module) + decodeString(""));
			}
		}

		if (module.getKeys(module) != null) {
			module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + module.getKeys(module).length + decodeString("") + module.getPrincipal(module));
			// keysDone counts only newly added keys. With three keys of which one was already
			// present, it ends at 2, and that count is logged after the loop.
			int keysDone = 0;
			final Set privCreds = module.getSubject(module).getPrivateCredentials();
			for (int i = 0; i < module.getKeys(module).length; i++) {
				if (!privCreds.add((module.getKeys(module))[i])) {
					module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + EncryptedData.encTypeToString(module.getKeys(module)[i].getKeyType()) + decodeString(""));
				} else {
					keysDone++;
					module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + EncryptedData.encTypeToString(module.getKeys(module)[i].getKeyType()));
				}
			}

			module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + keysDone + decodeString(""));
			// Returning here means the final message below is written only when the module holds
			// no keys.
			return null;
		}

		module.getDebug(module).out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + module.getPrincipal(module));
		return null;
	}




	/**
	 * This method decrypts an obfuscated String using a simple bit-mask
	 * obfuscation/deobfuscation method.
	 *
	 * @param toDecode is the String to decode
	 * @return String containing the decoded output
	 */
	private static String decodeString(final String toDecode) {

		/*
		 * convert string to a char array
		 */
		char[] charArray = toDecode.toCharArray();
		int arrayLength = charArray.length;

		/*
		 * iterate over all characters, converting each to decrypted value
		 */
		for (int i = 0; i < arrayLength; i++) {
			// This uses the same index-mod-5 XOR scheme as AbortAction but with its own five
			// masks, so index 6 falls to case 1 and is XORed with 0x3d.
			switch (i % 5) {

			case 0:
				charArray[i] = (char) (charArray[i] ^ 0x66);
				break;

			case 1:
				charArray[i] = (char) (charArray[i] ^ 0x3d);
				break;

			case 2:
				charArray[i] = (char) (charArray[i] ^ 0x37);
				break;

			case 3:
				charArray[i] = (char) (charArray[i] ^ 0x7c);
				break;

			default:
				charArray[i] = (char) (charArray[i] ^ 0x6d);
				break;
			}
		}

		/*
		 * return the decoded String
		 */
		return new String(charArray);
	}

}

package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

import org.ietf.jgss.GSSException;

/**
 * Collects the <code>KerberosKey</code>s from the private credentials of
 * the Subject bound to the original caller's
 * <code>AccessControlContext</code>.
 */
class KerberosKeyCollector implements PrivilegedExceptionAction {

	private String             principalName;
	private AccessControlContext accessControlContext;
	private final Krb5Context mechContext;


	/**
	 * Creates a <code>KerberosKeyCollector</code> using the original
	 * caller's <code>AccessControlContext</code> and optional Kerberos
	 * principal name (may be <code>null</code>).
	 *
	 * @param ctx  The context whose logger is used.
	 * @param acc  The original callers <code>AccessControlContext</code>.
	 * @param name The Kerberos principal name (or <code>null</code>) whose
	 *             keys we're looking for.
	 */
	public KerberosKeyCollector(Krb5Context ctx, AccessControlContext acc,
			String name) {
		mechContext          = ctx;
		accessControlContext = acc;
		principalName        = name;
	}

	/**
	 * Collects a list of the <code>KerberosKey</code>s associated with
	 * the required principal name or, if we don't have a principal name,
	 * the principal name associated with the <i>first</i> found
	 * <code>KerberosKey</code> in the Subject's private credentials.
	 *
	 * @return A <code>KerberosKey[]</code> object or <code>null</code>.
	 *
	 * @exception GSSException  Thrown if there is no <code>Subject</code>
	 *                          for the <code>AccessControlContext</code>.
	 */
	public Object run() throws GSSException {
		Object credential;
		Iterator credsIter;
		Subject subject = Subject.getSubject (accessControlContext);
		int index;

		if (subject == null) {
			throw new GSSException (GSSException.FAILURE, 0,
					decode (""));
		}

		Vector matching = new Vector ();
		credsIter = subject.getPrivateCredentials ().iterator ();

		while (credsIter.hasNext ()) {
			credential = credsIter.next ();

			if (!(credential instanceof KerberosKey)) {
				continue;
			}

			KerberosKey kerberosKey = (KerberosKey) credential;
			String name = principalName;

			// Pick up the user's krb5 principal name if we haven't got an ID set yet
			if (name == null) {
				principalName = kerberosKey.getPrincipal ().getName ();

				// If we still have no ID then log it and skip this key
				if (principalName != null)
				{
					matching.add (kerberosKey);
					continue;
				}

				Krb5Context.getDebug(mechContext).out (Debug.OPTS_CAT_CREDENTIAL,
							decode (""));
				continue;
			}

			name = kerberosKey.getPrincipal ().getName ();

			boolean nameMatch = name.equals (principalName);

			if (nameMatch) {
				matching.add (kerberosKey);
			}
		}

		if (matching.size () <= 0) {
			Krb5Context.getDebug(mechContext).out (Debug.OPTS_CAT_CREDENTIAL,
						decode (""));
			return null;
		}

		KerberosKey[] keys = (KerberosKey[]) matching.toArray (new KerberosKey[0]);

		if (!(Krb5Context.getDebug(mechContext).on (Debug.OPTS_CAT_CREDENTIAL))) {
			return keys;
		}

		StringBuffer summary = new StringBuffer (decode (""));
		summary.append (keys.length);
		summary.append (decode (""));

		for (index = 0; index < keys.length; index++) {
			// Now build up the message...
			summary.append (decode (""));
			summary.append (index + 1);
			summary.append (decode (""));
			summary.append (EncryptedData.encTypeToString (keys[index].getKeyType ()));
		}

		Krb5Context.getDebug(mechContext).out (Debug.OPTS_CAT_CREDENTIAL, summary.toString ());
		return keys;
	}

	/**
	 * XORs each character with a repeating five-value key; the first
	 * character is always processed.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray ();
		int length = cs.length;
		int i = 0;

		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 100;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < length);

		return new String (cs);
	}
}

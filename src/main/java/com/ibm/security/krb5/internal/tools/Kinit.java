/*
 * Runs a client login from the command line. Parsed KinitOptions decide whether the initial secret
 * is a password, either given or read from standard input, or a service key from keytab
 * credentials. Forwardable and proxiable flags go into KDCOptions, and an AS request for a service
 * principal in the chosen realm is sent to that realm. The reply, decrypted with the same secret,
 * yields credentials that are added to the cache at options.ccachePath, saved, and recorded in a
 * system property.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The command-line tool for client login.
 * 
 */
public class Kinit
{
	private KinitOptions options;
	private static boolean debug = Boolean.getBoolean(
		decode(""));

	public static void main(String[] args) {
	    try {
	        new Kinit(args);
	    } catch (Exception e) {
	        // KrbException text joins the Kerberos error and return-code messages; for other
	        // exceptions with a null message, the exception itself goes to standard output instead
	        // of standard error.
	        String s = null;
	        if (e instanceof KrbException) { 
	            KrbException ke = (KrbException)e;
	            s = ke.krbErrorMessage() + " " + ke.returnCodeMessage();
	        } else      
	            s = e.getMessage();
	        if (s != null)
	            System.err.println(decode("") + s);
	        else
	            System.out.println(decode("") + e);
	    }
	}

	public Kinit(String[] args) throws IOException,
					RealmException,
					KrbException {
	
		Config cfg = Config.getInstance();
		// With no arguments the default options leave the principal null, which the password path
		// rejects but the keytab path can fill from the credentials.
		if (args == null || args.length == 0) {
			options = new KinitOptions();
		} else 
			options = new KinitOptions(args);
	
		// use the principal from the options if one is given
		PrincipalName principal = options.getPrincipal();
		String princString = (principal != null) ? 
			principal.toString(): null;


		String password = options.password;
		EncryptionKey key = null;

		boolean useKeytab = options.getAutoKeytab();
		if (!useKeytab) {
			if (princString == null)
				throw new KrbException(decode(""));
			if(password == null) {
				BufferedReader stdin = new BufferedReader(
				     new InputStreamReader(System.in));
				System.out.println(decode("")+princString+"");
				System.out.flush();
				// The prompted password lives only in this local, so options.password stays null,
				// which later selects the success message.
				password = stdin.readLine();
			}
		
		} else {
			if (debug)
				System.out.println(decode(""));

			// read the service credentials for the principal
			File keytabFile = null;
			Credentials initCreds = null;
			String keytabName = options.getKeytabName();

			if (keytabName != null) {
				if (debug)
					System.out.println(decode("") + keytabName);
				keytabFile = new File(keytabName);
			}

			initCreds = Credentials.getServiceCreds(princString, keytabFile); 

			if (initCreds == null) 
				throw new KrbException(decode("")+
					((princString != null) ? 
					decode("") + princString: ""));

			// With no principal given, the client named in the keytab credentials becomes both the
			// request client and the cache owner.
			if (princString == null) {
				principal = initCreds.getClient(); 
			
				if (principal != null)
					princString = principal.toString();
			}

		
			key = initCreds.getServiceKey();


			if (key == null) 
				throw new KrbException(decode("") +
				((princString != null) ? decode("") + princString: ""));
		}

	
		KDCOptions opt = new KDCOptions();
		applyOption(KDCOptions.FORWARDABLE, options.forwardState, opt);
		applyOption(KDCOptions.PROXIABLE, options.proxyState, opt);

		String realm = options.getRealm();
		if (realm == null)
			realm = cfg.getDefaultRealm();

		if (debug)
			System.out.println(decode("")+realm);
		PrincipalName sname = new PrincipalName(decode("")+realm);
		sname.setRealm(realm);

		if (debug)
			System.out.println(decode(""));

		KrbAsReq asReq = null;

		try {
			HostAddresses addresses = null;
			if (options.getIncludeAddresses())
				addresses = HostAddresses.getLocalAddresses();
	
			if (useKeytab) {
				asReq = new KrbAsReq(key,
						opt,
						principal,
						sname,
						null,
						null,
						null,
						null,
						addresses,
						null);
			} else {
				asReq = new KrbAsReq(new StringBuffer(password),
						opt,
						principal,
						sname,
						null,
						null,
						null,
						null,
						addresses,
						null);
			}
		} catch (KrbException ke) {
			// A KrbException passes through unchanged; any other failure while building the
			// request is rewrapped with only its toString text.
			throw ke;
		} catch (Exception e) {
			throw new KrbException(e.toString());
		}
        	if (debug) System.out.println(decode("") + realm);
		asReq.send(realm);

		KrbAsRep asRep = null;
		if (debug)
		System.out.println(decode(""));
		// The reply must be decrypted with the same secret as the request: the keytab key, or a
		// fresh StringBuffer of the password.
		if (useKeytab)
			asRep = asReq.getReply(key);
		else
			asRep = asReq.getReply(new StringBuffer(password));

		
		CredentialsEntry newCreds = asRep.setCredentials();
		// A cache already known for this principal under the canonical path is reused; otherwise
		// getCacheFromFile is asked for one using the path as given.
		CredentialsCache cache = CredentialsCache.getCacheByNameForPrincipal(
		principal, new File(options.ccachePath).getCanonicalPath());

		if (cache == null)
			cache = CredentialsCache.getCacheFromFile(
				principal, options.ccachePath);
		cache.addCredential(newCreds);
		cache.save();
		
		// These lines print only when the password was prompted for or a keytab was used.
		if (options.password == null) {
			System.out.println(decode(""));
			System.out.println(decode("")+
				options.ccachePath);
		}
		if (debug)
		System.out.println(decode(""));
		System.setProperty(decode(""), 
			options.ccachePath);
		options = null;

	}
	private static void applyOption(int opt, int state, KDCOptions opts) {
		// State 1 sets the flag, -1 clears it, and 0 or any other value leaves the KDCOptions
		// default untouched.
		switch(state) {
			case 1:
				opts.set(opt, true);
			break;
			case -1:
				opts.set(opt, false);
			break;
			case 0:
		}
	}

	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

/*
 * Registers a JCA provider that maps SHA-1 and MD5 digests, SHA1withDSA signatures, DSA parameter
 * and key services and an X.509 certificate factory to implementation classes by name. Every entry
 * is added in the constructor, and alias entries name a canonical algorithm rather than a class.
 */
package com.ibm.security.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class BootstrapProvider extends Provider {

	public BootstrapProvider() {
		super("BootstrapProvider", 1.0D, 
			"Supporting : SHA, MD5, DSA and X509 Certificates");
		// Provider.put is permission-checked when a security manager is present, so the entries
		// are added inside a privileged block that runs with this class's own permissions.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {     
				put("Bootstrap",
					"com.ibm.security.provider.BootstrapProvider");
	
				// DSA
				put("Signature.SHA1withDSA", "sun.security.provider.DSA");
				// Each Alg.Alias entry names the SHA1withDSA key, not a class, so lookups by any
				// of these names reach the same implementation.
				put("Alg.Alias.Signature.DSA", "SHA1withDSA");
				put("Alg.Alias.Signature.DSS", "SHA1withDSA");
				put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
				put("Alg.Alias.Signature.SHA-1/DSA", "SHA1withDSA");
				put("Alg.Alias.Signature.SHA1/DSA", "SHA1withDSA");
				put("Alg.Alias.Signature.SHAwithDSA", "SHA1withDSA");
				put("Alg.Alias.Signature.DSAWithSHA1", "SHA1withDSA");
				// OID-based names are registered both with and without the OID. prefix.
				put("Alg.Alias.Signature.OID.1.2.840.10040.4.3", "SHA1withDSA");
				put("Alg.Alias.Signature.1.2.840.10040.4.3", "SHA1withDSA");
				put("Alg.Alias.Signature.1.3.14.3.2.13", "SHA1withDSA");
				put("Alg.Alias.Signature.1.3.14.3.2.27", "SHA1withDSA");

				// Digests
				put("MessageDigest.MD5", "sun.security.provider.MD5");
				put("MessageDigest.SHA", "sun.security.provider.SHA");
				// SHA1 is a second direct entry for the same class, while SHA-1 below is only an
				// alias of SHA.
				put("MessageDigest.SHA1", "sun.security.provider.SHA");
				put("Alg.Alias.MessageDigest.SHA-1", "SHA");

				// AlgorithmParameterGenerator
				put("AlgorithmParameterGenerator.DSA", 
					"sun.security.provider.DSAParameterGenerator");

				// AlgorithmParameters
				put("AlgorithmParameters.DSA", 
					"sun.security.provider.DSAParameters");
				put("Alg.Alias.AlgorithmParameters.1.3.14.3.2.12", "DSA");
				put("Alg.Alias.AlgorithmParameters.1.2.840.10040.4.1", "DSA");
	        	    
				// KeyFactory
				put("KeyFactory.DSA", 
					"sun.security.provider.DSAKeyFactory");
				put("Alg.Alias.KeyFactory.1.3.14.3.2.12", "DSA");
				put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
				
				// CertificateFactory
				put("CertificateFactory.X509",
					"com.ibm.security.cert.CertificateFactoryImpl");
				put("Alg.Alias.CertificateFactory.X.509", "X509");
			
				// The action's result is not used.
				return null;
			}
		});
	}
}

/*
 * Front end for obtaining trust managers. getInstance resolves an implementation and its provider
 * through AlgorithmLookup.getImpl and wraps them, then init and getTrustManagers forward to it.
 * getDefaultAlgorithm reads a security property under privilege and falls back to a built-in name
 * when the property is unset.
 */
package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
* TrustManagerFactory
* This class sets the designated algorithm and provider 
* for the SSL TrustManager functions
*
*
*/
public class TrustManagerFactory {

	/**
	 * All calls are delegated to this object. It is not null-checked, so a null Spi fails on first
	 * use.
	 */
	private TrustManagerFactorySpi spi;
	private Provider provider;
	/**
	 * Holds the name passed to getInstance, not any alias found in the provider table.
	 */
	private String algorithm;

	public final static String getDefaultAlgorithm() {
		// doPrivileged lets the property read work under a security manager even if the calling
		// code lacks that permission.
		String type = (String)AccessController.doPrivileged(new TrustManagerAlgorithmAction());
		if (type == null) type = decodeString("");

		return type;
	}

	protected TrustManagerFactory(TrustManagerFactorySpi trustfactorySpi, Provider provider, String algorithm) {
		this.spi = trustfactorySpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}

	public final String getAlgorithm() {
		return this.algorithm;
	}

	public final static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {

		try {
			// A null provider name makes AlgorithmLookup search every installed provider in
			// preference order.
			Object[] objs = AlgorithmLookup.getImpl(algorithm,decodeString(""),null);
			// The casts follow getImpl's {implementation, provider} layout. An implementation that
			// is not a TrustManagerFactorySpi gives ClassCastException.
			return new TrustManagerFactory((TrustManagerFactorySpi)objs[0],(Provider)objs[1],algorithm);
		}
		catch (NoSuchProviderException ex) {
			throw new NoSuchAlgorithmException(algorithm + decodeString(""));
		}
	}

	public final static TrustManagerFactory getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {

		// Null and empty names are refused before lookup, so they never reach
		// Security.getProvider.
		if (provider == null || provider.length() == 0) {
			throw new IllegalArgumentException(decodeString(""));
		}

		Object[] objs = AlgorithmLookup.getImpl(algorithm,decodeString(""),provider);
		return new TrustManagerFactory((TrustManagerFactorySpi)objs[0],(Provider)objs[1],algorithm);
	}

	public final Provider getProvider() {
		return this.provider;
	}

	public void init(KeyStore keystore) throws KeyStoreException {

		// The key store goes to the Spi as given, and its KeyStoreException passes through
		// unchanged.
		spi.engineInit(keystore);
	}

	public TrustManager[] getTrustManagers() {
		// The array comes straight from the Spi; this class keeps no copy.
		return spi.engineGetTrustManagers();
	}

        /**
         *  decodeString
         *  Static method that decodes encoded ascii strings.
         *
         */
    private static String decodeString(String encoded)
    {
      int     index=0;
      char    feyes[];

      feyes = encoded.toCharArray();
      int feyesLength = feyes.length;
      char xorstr=0;

      // the first character is always decoded
      do
      {
        switch (index%5){
          case 0:
            xorstr = 0x41;
            break;
          case 1:
            xorstr = 0x5c;
            break;
          case 2:
            xorstr = 0x27;
            break;
          case 3:
            xorstr = 0x36;
            break;
          default:
            xorstr = 0x25;
            break;
        }
        feyes[index] = (char)(feyes[index] ^ xorstr);
        
        index++;
      }
      while ( index < feyesLength );
      encoded = new String( feyes );
      return encoded;
    }
}

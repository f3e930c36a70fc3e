/*
 * Front end for obtaining key managers. getInstance resolves an implementation and its provider
 * through AlgorithmLookup.getImpl and wraps them, after which init and getKeyManagers forward to
 * that implementation. getDefaultAlgorithm reads a security property under privilege and falls
 * back to a built-in name when the property is unset.
 */
package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

/**
* KeyManagerFactory
* This class sets the designated algorithm and provider 
* for the SSL KeyManager functions
*
*
*/
public class KeyManagerFactory {

	/**
	 * All work is delegated to this object. The constructor does not null-check it, so a null Spi
	 * fails with NullPointerException on the first init or getKeyManagers.
	 */
	private KeyManagerFactorySpi spi;
	private Provider provider;
	/**
	 * Holds the name the caller passed to getInstance, not any alias name the provider table used.
	 */
	private String algorithm;

	public final static String getDefaultAlgorithm() {
		// doPrivileged lets the security property read succeed under a security manager even when
		// the calling code lacks that permission.
		String type = (String)AccessController.doPrivileged(new KeyManagerAlgorithmAction());
		if (type == null) type = decodeString("");

		return type;
	}

	protected KeyManagerFactory(KeyManagerFactorySpi keyfactorySpi, Provider provider, String algorithm) {
		this.spi = keyfactorySpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}

	public final String getAlgorithm() {
		return this.algorithm;
	}

	public final static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {

		try {
			// A null provider name makes AlgorithmLookup try every installed provider in
			// preference order and take the first match.
			Object[] objs = AlgorithmLookup.getImpl(algorithm,decodeString(""),null);
			// The casts follow getImpl's {implementation, provider} layout. An implementation that
			// is not a KeyManagerFactorySpi gives ClassCastException here.
			return new KeyManagerFactory((KeyManagerFactorySpi)objs[0],(Provider)objs[1],algorithm);
		}
		catch (NoSuchProviderException ex) {
			throw new NoSuchAlgorithmException(algorithm + decodeString(""));
		}
	}

	public final static KeyManagerFactory getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {

		// Null and empty names are rejected before any lookup, so they never reach
		// Security.getProvider.
		if (provider == null || provider.length() == 0) {
			throw new IllegalArgumentException(decodeString(""));
		}

		Object[] objs = AlgorithmLookup.getImpl(algorithm,decodeString(""),provider);
		return new KeyManagerFactory((KeyManagerFactorySpi)objs[0],(Provider)objs[1],algorithm);
	}

	public final Provider getProvider() {
		return this.provider;
	}

	/**
	 * The key store and password go to the Spi unchanged, and any checked exceptions it throws
	 * pass straight through.
	 */
	public void init(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

		spi.engineInit(ks, password);
	}

	public KeyManager[] getKeyManagers() {
		return spi.engineGetKeyManagers();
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
            xorstr = 0x47;
            break;
          case 1:
            xorstr = 0x40;
            break;
          case 2:
            xorstr = 0x2c;
            break;
          case 3:
            xorstr = 0x16;
            break;
          default:
            xorstr = 0x6c;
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

/*
 * Holds an SSL protocol implementation and its provider, obtained through AlgorithmLookup.getImpl,
 * and forwards setup and socket factory requests to it. The two getInstance methods differ only in
 * searching every installed provider versus one named provider. Two init overloads accept either
 * key and trust managers with a random source, or three strings; the Spi decides what each means.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
        /**
         * The constructor never null-checks this field, so every forwarding method fails with
         * NullPointerException if it is null.
         */
        private SSLContextSpi spi;
	private Provider provider;
	/**
	 * Keeps the protocol name the caller asked for, even when the provider matched it through an
	 * alias.
	 */
	private String protocol;

        protected SSLContext(SSLContextSpi contextSpi, Provider provider, String protocol) {
            this.spi = contextSpi;
            this.provider = provider;
            this.protocol = protocol;
        }

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {

            try {
                // A null provider name makes AlgorithmLookup search all installed providers in
                // preference order.
                Object[] objs = AlgorithmLookup.getImpl(protocol, decodeString(""), null);
		return new SSLContext((SSLContextSpi)objs[0],(Provider)objs[1],protocol);
            }
	    catch (NoSuchProviderException e) {
		// The NoSuchProviderException is turned into NoSuchAlgorithmException so that this
		// overload declares only that exception.
		throw new NoSuchAlgorithmException(protocol + decodeString(""));
            }
        }

	public static SSLContext getInstance(String protocol, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {

            // Null or empty provider names are rejected with an unchecked exception instead of
            // NoSuchProviderException.
            if (provider == null || provider.length() == 0) {
                throw new IllegalArgumentException(decodeString(""));
            }

            Object[] objs = AlgorithmLookup.getImpl(protocol, decodeString(""), provider);
            // The casts rely on getImpl returning {implementation, provider}. An implementation of
            // another type gives ClassCastException.
            return new SSLContext((SSLContextSpi)objs[0], (Provider)objs[1], protocol);
        }

	public final String getProtocol() {
		return this.protocol;
	}

	public final Provider getProvider() {
		return this.provider;
	}

	public final void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {

            // The arrays and random source go to the Spi as given; this class does no null
            // handling of its own.
            spi.engineInit(km, tm, random);
        }

        /**
         * The three strings are passed unchanged; their meaning and validation belong to the Spi.
         */
        public final void init(String serverCertType, String algorithm, String seed) throws KeyManagementException {
            spi.engineInit(serverCertType, algorithm, seed);
        }

        public final SSLSocketFactory getSocketFactory() {
            // Nothing is cached here, so each call asks the Spi again and returns whatever it
            // produces.
            return spi.engineGetSocketFactory();
        }

        public final SSLServerSocketFactory getServerSocketFactory() {
            return spi.engineGetServerSocketFactory();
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
            xorstr = 0x3f;
            break;
          case 1:
            xorstr = 0x6f;
            break;
          case 2:
            xorstr = 0x36;
            break;
          case 3:
            xorstr = 0x22;
            break;
          default:
            xorstr = 0x6b;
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

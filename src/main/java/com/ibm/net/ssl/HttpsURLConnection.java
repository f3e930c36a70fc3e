package com.ibm.net.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * Basic extension of HttpURLConnection to support
 * URLs that use HTTP over SSL.
 */
public abstract class HttpsURLConnection extends HttpURLConnection {

	private static SSLSocketFactory defaultSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

	/**
	 * The SSLSocketFactory to be used. If not specified explicitly 
	 * the default factory will be used.
	 */
	protected SSLSocketFactory sslSocketFactory = defaultSocketFactory;

	/**
	 * Constructs a URL connection to the specified URL. A connection to
	 * the object referenced by the URL is not created. The resource is not
	 * actually fetched until you attempt to receive a response.
	 * 
	 * @param url the URL to use in creating the connection
	 */
	public HttpsURLConnection(URL url) throws IOException {
		super(url);
	}

        /**
         * Returns one of the SSL cipher suite names that is being used by this 
	 * connection.
	 *
         * @return the SSL cipher suite name in use
	 */
	public abstract String getCipherSuite();

        /**
         * Returns the chain of X509Certificates that identify the server in
	 * this connection. The server itself is described by the first
	 * Certificate in the chain, followed by the certificate(s) containing the
	 * public key that was used to sign the server's certificate, and so on.
	 *
         * @return the X509Certificate chain that identifies the server
	 */
	public abstract X509Certificate[] getServerCertificateChain();

        /**
         * Sets the default SSLSocketFactory to be used when new 
	 * instances of HttpsURLConnection are created. 
	 * <P>
	 * The caller of setDefaultSSLSocketFactory must be granted the
	 * &quot;setFactory&quot; RuntimePermission, otherwise a SecurityException
	 * will be thrown.
	 *
         * @param sslfactory the SSLSocketFactory to be used for all new 
	 *			HttpsURLConnections
	 *
	 * @exception SecurityException 
	 *		if a security manager exists and its checkSetFactory 
	 *		method doesn't allow the operation.
	 * @exception IllegalArgumentException
	 *		if the sslfactory parameter is null
	 *
         * @see SSLSocketFactory
	 */
	public static void setDefaultSSLSocketFactory(SSLSocketFactory sslfactory) {
		if (sslfactory == null) {
			throw new IllegalArgumentException(decodeString(""));
		}

		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			sm.checkSetFactory();
		}

		defaultSocketFactory = sslfactory;
	}

        /**
         * Returns the defaultSocketFactory currently in use by this HttpsURLConnection.
         * @see SSLSocketFactory
         */
	public static SSLSocketFactory getDefaultSSLSocketFactory() {
		if (defaultSocketFactory == null) {
			defaultSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		}

		return defaultSocketFactory;
	}

        /**
         * Sets the SSLSocketFactory to be used for this HttpsURLConnection. 
         * @see SSLSocketFactory
         */
	public void setSSLSocketFactory(SSLSocketFactory sslfactory) {
		if (sslfactory == null) {
			throw new IllegalArgumentException(decodeString(""));
		}

		sslSocketFactory = sslfactory;
	}

        /**
         * Returns the SSLSocketFactory to be used for this HttpsURLConnection
         * @see SSLSocketFactory
         */
	public SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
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
            xorstr = 0x1b;
            break;
          case 1:
            xorstr = 0x19;
            break;
          case 2:
            xorstr = 0x20;
            break;
          case 3:
            xorstr = 0x70;
            break;
          default:
            xorstr = 0x63;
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

/*
 * Wraps a provider-supplied TrustManagerFactorySpi so callers get trust managers through a fixed
 * API. The static getInstance overloads look up an implementation through SSLSecurity: by general
 * search, by provider name, or by Provider object. Each pairs the returned SPI and provider with
 * the requested algorithm name. init and getTrustManagers forward straight to the SPI; the socket
 * factories call init before getTrustManagers. getDefaultAlgorithm reads a security property in a
 * privileged block and falls back to a built-in name.
 */
package javax.net.ssl;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class TrustManagerFactory
{
  /**
   * These three fields are set only by the constructor and never reassigned; the SPI does the
   * actual work.
   */
  private Provider provider;
  private TrustManagerFactorySpi spi;
  private String algorithm;
  
  public static final String getDefaultAlgorithm()
  {
    String str = (String)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        // Privileged so the property lookup does not depend on the caller's permissions.
        return Security.getProperty(decodePropertyName(""));
      }

      // Reverses the per-position XOR applied to embedded string constants.
      private String decodePropertyName(String encoded) {
        // Its own key cycle: position 0 is XORed with 88, and position 5 wraps back to 88.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
          int key;
          switch (k % 5) {
            case 0: key = 88; break;
            case 1: key = 23; break;
            case 2: key = 31; break;
            case 3: key = 76; break;
            default: key = 113; break;
          }
          chars[k] = (char)(chars[k] ^ key);
          k++;
        } while (k < length);
        return new String(chars);
      }
    });
    // When the property is absent, a built-in algorithm name is returned.
    return str == null ? decodeString("") : str;
  }
  
  /**
   * The constructor is protected, so outside code obtains instances through getInstance or by
   * subclassing.
   */
  protected TrustManagerFactory(TrustManagerFactorySpi factorySpi, Provider factoryProvider, String factoryAlgorithm)
  {
    spi = factorySpi;
    provider = factoryProvider;
    algorithm = factoryAlgorithm;
  }
  
  public final String getAlgorithm() {
    return algorithm;
  }
  
  public static final TrustManagerFactory getInstance(String algorithmName) throws NoSuchAlgorithmException {
    try {
      // impl[0] is taken as the SPI and impl[1] as its Provider, as the casts assume. A null
      // provider name means no specific provider is requested.
      Object[] impl = SSLSecurity.getInstanceByProviderName(algorithmName, decodeString(""), (String)null);
      return new TrustManagerFactory((TrustManagerFactorySpi)impl[0], (Provider)impl[1], algorithmName);
    } catch (NoSuchProviderException e) {
      // A provider failure during general search is rethrown as NoSuchAlgorithmException, with the
      // algorithm name leading the message.
      throw new NoSuchAlgorithmException(algorithmName + decodeString(""));
    }
  }
  
  public static final TrustManagerFactory getInstance(String algorithmName, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException
  {
    // A null or empty name is rejected before any lookup, with an unchecked exception rather than
    // NoSuchProviderException.
    if ((providerName == null) || (providerName.length() == 0)) {
      throw new IllegalArgumentException(decodeString(""));
    }
    Object[] impl = SSLSecurity.getInstanceByProviderName(algorithmName, decodeString(""), providerName);
    return new TrustManagerFactory((TrustManagerFactorySpi)impl[0], (Provider)impl[1], algorithmName);
  }
  
  public static final TrustManagerFactory getInstance(String algorithmName, Provider factoryProvider) throws NoSuchAlgorithmException
  {
    // A null Provider is refused up front instead of being passed to SSLSecurity.
    if (factoryProvider == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    Object[] impl = SSLSecurity.getInstanceByProvider(algorithmName, decodeString(""), factoryProvider);
    return new TrustManagerFactory((TrustManagerFactorySpi)impl[0], (Provider)impl[1], algorithmName);
  }
  
  public final Provider getProvider() {
    return provider;
  }
  
  /**
   * Forwards the key store unchanged. The socket factories pass null here, leaving the trust
   * source to the SPI's default.
   */
  public final void init(KeyStore keyStore) throws KeyStoreException
  {
    spi.engineInit(keyStore);
  }
  
  /**
   * An alternative to the KeyStore form, for SPIs that take parameter objects; rejected parameters
   * surface as InvalidAlgorithmParameterException.
   */
  public final void init(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException
  {
    spi.engineInit(parameters);
  }
  
  /**
   * Returns whatever the SPI builds, so the result depends on the earlier init call.
   */
  public final TrustManager[] getTrustManagers() {
    return spi.engineGetTrustManagers();
  }
  
  // Reverses the per-position XOR applied to embedded string constants.
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int k = 0;
    // The key for index k is chosen by k % 5; for index 9 that is 4, the default case, key 49.
    do {
      int key;
      switch (k % 5) {
        case 0: key = 63; break;
        case 1: key = 125; break;
        case 2: key = 9; break;
        case 3: key = 90; break;
        default: key = 49; break;
      }
      chars[k] = (char)(chars[k] ^ key);
      k++;
    } while (k < length);
    return new String(chars);
  }
}

/*
 * Supplies a process-wide default SSL server socket factory that is built on the first request and
 * then cached. getDefault reads a factory class name from a security property inside a privileged
 * block and loads that class. If the class is the fallback class, it builds an SSLContext from the
 * default key and trust manager algorithms; otherwise it instantiates the named class directly.
 * Any Exception along the way is printed and replaced by a DefaultSSLServerSocketFactory. Both
 * cached fields are static and are written only inside the synchronized getDefault.
 */
package javax.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ServerSocketFactory;

public abstract class SSLServerSocketFactory extends ServerSocketFactory {
  /**
   * Once non-null, every later getDefault call returns this without reloading anything.
   */
  private static SSLServerSocketFactory defaultInstance = null;
  /**
   * Initialized at most once, on the first getDefault call that takes the fallback path.
   */
  private static SSLContext defaultContext = null;
  /**
   * Loaded lazily in getDefault and compared by identity with the configured class; it is
   * package-visible, not private.
   */
  static Class fallbackClass = null;
  
  protected SSLServerSocketFactory() {
  }
  
  public static synchronized ServerSocketFactory getDefault() {
    if (defaultInstance == null) {
      try {
        String s = getDefaultFactoryName();
        Class c = null;
        try {
          // The caller's loader is tried first, then the system loader. If the system loader is
          // null, c stays null, c.newInstance() below throws, and the catch installs the default
          // factory.
          c = Class.forName(s);
        } catch (ClassNotFoundException notFound) {
          ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
          if (systemLoader != null)
            c = systemLoader.loadClass(s);
        }
        // Only an exact class match builds a context here. Any other class must be an
        // SSLServerSocketFactory subclass with an accessible no-argument constructor, or the cast
        // or newInstance throws.
        if (c == (fallbackClass == null ? fallbackClass = loadFactoryClass(decodeString("")) : fallbackClass)) {
          if (defaultContext == null) {
            defaultContext = SSLContext.getInstance(decodeString(""));
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null key store, null password and null SecureRandom, each choice is left to
            // the provider's defaults.
            trustFactory.init((KeyStore)null);
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(null, null);
            defaultContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), (SecureRandom)null);
          }
          defaultInstance = defaultContext.getServerSocketFactory();
        } else {
          defaultInstance = (SSLServerSocketFactory)c.newInstance();
        }
      } catch (Exception e) {
        // Exceptions are printed and never propagated. Errors such as the NoClassDefFoundError
        // from loadFactoryClass are not caught here.
        e.printStackTrace();
        defaultInstance = new DefaultSSLServerSocketFactory();
      }
    }
    return defaultInstance;
  }
  
  private static String getDefaultFactoryName() {
    String str = (String)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        // The property is read with this class's privileges, so callers without security-property
        // permission still get a name.
        return Security.getProperty(decodePropertyName(""));
      }

      // Reverses the per-position XOR applied to embedded string constants.
      private String decodePropertyName(String encoded) {
        // Uses the same scheme as decodeString but with its own key cycle, for example position 3
        // is XORed with 35.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int k = 0;
        do {
          int key;
          switch (k % 5) {
            case 0: key = 114; break;
            case 1: key = 94; break;
            case 2: key = 125; break;
            case 3: key = 35; break;
            default: key = 64; break;
          }
          chars[k] = (char)(chars[k] ^ key);
          k++;
        } while (k < length);
        return new String(chars);
      }
    });
    // A missing property falls back to a built-in class name.
    return str == null ? decodeString("") : str;
  }
  
  public abstract String[] getDefaultCipherSuites();
  
  public abstract String[] getSupportedCipherSuites();
  
  /**
   * Turns a missing class into an Error, which escapes the catch (Exception) in getDefault.
   */
  static Class loadFactoryClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  // Reverses the per-position XOR applied to embedded string constants.
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int k = 0;
    // The five keys repeat by position: position 7 gives 7 % 5 = 2, so key 101. Because XOR is its
    // own inverse, the same loop both applies and removes the mask.
    do {
      int key;
      switch (k % 5) {
        case 0: key = 110; break;
        case 1: key = 73; break;
        case 2: key = 101; break;
        case 3: key = 111; break;
        default: key = 78; break;
      }
      chars[k] = (char)(chars[k] ^ key);
      k++;
    } while (k < length);
    return new String(chars);
  }
}

/*
 * Trust manager factory that builds a CertificateTrustManager from a caller's key store or, when
 * given null, from one found through system properties and two fallback file paths. The static
 * block reads a debug setting once per class load, which turns on console tracing of the chosen
 * path and type. engineInit must run before engineGetTrustManagers, which returns whatever manager
 * the last init stored. Initialising from ManagerFactoryParameters is not supported and always
 * fails.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

final public class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi {
  private static boolean debug = false;
  private X509TrustManager trustManager;
  
  static {
    // The lookup runs under doPrivileged so it succeeds even when calling code lacks property
    // permission; a null result leaves debug false.
    String debugStr =
      (String)AccessController.doPrivileged(new PropertyLookupAction3());
     
    if (debugStr != null) {
      debug = debugStr.equalsIgnoreCase(decodeString(""));
    }
  }
  
  /**
   * A non-null key store skips all lookup and is used directly.
   */
  protected void engineInit(KeyStore ks) throws KeyStoreException {
    if (ks == null) {
      String pathSep = File.separator;
      try {
        // Defaults to the empty string, so an absent property is treated the same as an empty one
        // and triggers the file fallback.
        String tsStorePath =
          System.getProperty(decodeString(""), "");
        if (tsStorePath.length() == 0) {
          tsStorePath = "";
          // Two candidate files are tried in order and the first that exists wins; if neither
          // exists the path stays empty.
          File f =
            new File(System.getProperty(decodeString("")) + pathSep + decodeString("") + pathSep + decodeString("") + pathSep + decodeString(""));
          if (f.exists()) {
            tsStorePath = f.getPath();
          } else {
            f = new File(System.getProperty(decodeString("")) + pathSep + decodeString("") + pathSep + decodeString("") + pathSep + decodeString(""));
            if (f.exists()) {
              tsStorePath = f.getPath();
            }
          }
        }
        // The type falls back to KeyStore.getDefaultType() and the password to the empty string.
        String tsStoreType =
           System.getProperty(decodeString(""),
                                           KeyStore.getDefaultType());
        String tsPasswordStr = System.getProperty(decodeString(""), "");
       
        if (debug) {
          System.out.println(decodeString("") + tsStorePath);
          System.out.println(decodeString("") + tsStoreType);         
        }

        // With no path found, the method returns without assigning trustManager, leaving its
        // previous value (null on a first call).
        if (tsStorePath.length() == 0) {
          return;
        }
        
        FileInputStream tsfis = new FileInputStream(tsStorePath);
       
        // The type is empty only when the property is explicitly set to an empty string; that case
        // loads a fixed type with no password.
        if (tsStoreType.length() != 0) {
          if (debug) {
            System.out.println(decodeString(""));
          }
          ks = KeyStore.getInstance(tsStoreType);
          char[] passwordArray = null;
          // An empty password becomes null, and KeyStore.load then skips the integrity check.
          if (tsPasswordStr.length() != 0) {
            passwordArray = tsPasswordStr.toCharArray();
          }
          ks.load(tsfis, passwordArray);
        } 
        else {
          ks = KeyStore.getInstance(decodeString(""));
          ks.load(tsfis, null);
        }

        if (tsfis != null) {
          tsfis.close();
        }
      } 
      catch (Exception e) {
        if (debug ) {
          System.out.println(decodeString("") + e.getMessage());
        }
        // Any failure, such as a missing file, wrong password or unknown type, is rethrown
        // unchecked with only its message, so the cause and the original exception type are lost.
        throw new RuntimeException(e.getMessage());
      }   
    }
    trustManager = new CertificateTrustManager(ks);
  }

  protected void engineInit(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException  {   
    throw new InvalidAlgorithmParameterException(decodeString(""));
  }

  protected TrustManager[] engineGetTrustManagers() {
    // Each call returns a new one-element array holding the single manager built by engineInit.
    return new TrustManager[] { trustManager };   
  }
  
  // Reverses the XOR obfuscation applied to string literals (five-character repeating key).
  private static String decodeString(String str) {
    char[] ca = str.toCharArray();
    int len = ca.length;
    int pos = 0;
    boolean checkEnd = len > 1;
    while (true) {
      if (checkEnd) {
        if (pos >= len)
          return new String(ca);
        checkEnd = false;
        continue;
      }
      char[] buf = ca;
      int idx = pos;
      while (true) {
        char c = buf[idx];
        switch (pos % 5) {
          case 0
          : c ^= 'g';
            break;
          case 1
          : c ^= 'l';
            break;
          case 2
          : c ^= 'V';
            break;
          case 3
          : c ^= '\u0018';
            break;
          default
          : c ^= 't';
        }
        buf[idx] = c;
        pos++;
        if (len != 0) {
          checkEnd = true;
          break;
        }
        buf = ca;
        idx = len;
      }
    }
  } 
}

package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class CertificateTrustManager implements X509TrustManager {

  KeyStore keyStore;
  com.ibm.sslite.KeyProvider trustEngine;
  private static boolean debug = false;
  private static final String label1 = "", label2 = "", label3 = "";
  private static final String label4 = "", label5 = "";
  private static final String label6 = "", label7 = "";

  static {
    String result = (String) AccessController.doPrivileged(new DebugPropertyAction());
    if (result != null)
      debug = result.equalsIgnoreCase(decode(""));
  }

  private void validateChain(X509Certificate[] chain, boolean isVerifySender, String authType) throws java.security.cert.CertificateException {

    if (chain == null || chain.length == 0)
      throw new IllegalArgumentException(decode(""));
    if (authType == null || authType.length() == 0)
      throw new IllegalArgumentException(decode(""));

    com.ibm.sslite.CryptoOperation intermediate = null;
    boolean trustedCheck = false;
    Date now = new Date();
    int i = 0;

    try {

      for (; i < chain.length && !trustedCheck; i++) {

        // Check time validity.
        chain[i].checkValidity(now);

        com.ibm.sslite.CryptoOperation op = new com.ibm.sslite.CryptoOperation(chain[i].getEncoded(), null);
        if (i == 0) {
          intermediate = op;
        } else {
          // Each certificate must have issued the one before it.
          if (!op.matches(intermediate, true))
            throw new java.security.cert.CertificateException();
          intermediate = op;
          if (i != chain.length - 1) {
            checkExtensionPresent(chain[i], i);
          }
        }
        trustedCheck = trustEngine.isTrusted(intermediate, isVerifySender);
      } // done with loop

      if (!trustedCheck)
        throw new java.security.cert.CertificateException();

      checkCertificatePurpose(chain[0], authType, isVerifySender);

    } catch (com.ibm.sslite.CryptoException e) {
      if (e.reason == 2)
        throw new java.security.cert.CertificateException(decode(""));
      else if (e.reason == 14)
        throw new java.security.cert.CertificateException(decode(""));
      else if (e.reason == 10)
        throw new java.security.cert.CertificateException(decode(""));
      else if (e.reason == 23)
        throw new java.security.cert.CertificateException(decode(""));
      else
        throw new java.security.cert.CertificateException();
    } catch (java.security.cert.CertificateException e) {
      throw e;
    }
  }

  CertificateTrustManager(KeyStore keyStore) throws KeyStoreException {
    this.keyStore = keyStore;

    trustEngine = new com.ibm.sslite.KeyProvider();
    try {
      trustEngine.load(keyStore, null);
    } catch (Exception e) {
      if (debug)
        e.printStackTrace();
      throw new KeyStoreException();
    }
  }

  /**
   * Throws IllegalArgumentException if a null or zero-length chain or authType is passed in, and
   * CertificateException if the certificate chain is not trusted by this TrustManager.
   */
  public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
    if (debug) {
      System.out.println(decode(""));
      for (int i = 0; i < chain.length; i++) {
        System.out.println(decode("") + chain[i].toString());
      }
    }
    validateChain(chain, false, authType); // don't verifySender
  }

  public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
    if (debug) {
      System.out.println(decode(""));
      for (int i = 0; i < chain.length; i++) {
        System.out.println(decode("") + chain[i].toString());
      }
    }
    validateChain(chain, true, authType); // VerifySender
  }

  public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    HashMap certMap = new HashMap();
    X509Certificate[] result = null;

    try {
      for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
        String alias = (String) aliases.nextElement();
        if (keyStore.isCertificateEntry(alias)) {
          Certificate cert = keyStore.getCertificate(alias);

          if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate) cert;
            certMap.put(x509Cert, x509Cert);
          }
        }
      }
      result = new X509Certificate[certMap.size()];
      certMap.values().toArray(result);
    } catch (Exception e) {
    }
    return result;
  }

  private void checkExtensionPresent(X509Certificate cert, int i) throws java.security.cert.CertificateException {

    // Every certificate between the leaf and the last one must carry this extension
    String REQUIRED_EXTENSION_OID = decode("");
    byte[] extensionValue = cert.getExtensionValue(REQUIRED_EXTENSION_OID);
    if (extensionValue == null) {
      System.out.println(new StringBuffer().append(decode("")).append(i).toString());
      System.out.println(cert);
      throw new java.security.cert.CertificateException(decode(""));
    }
  }

  private void checkCertificatePurpose(java.security.cert.X509Certificate cert, String authType, boolean isVerifySender) throws java.security.cert.CertificateException {

    Set critExtSet = cert.getCriticalExtensionOIDs();
    if (critExtSet == null)
      critExtSet = Collections.EMPTY_SET;

    /*
     * Remove the known extensions from the list of critical extensions before checking the key usage and extended key
     * usage bits.
     */
    critExtSet.remove(decode(""));
    critExtSet.remove(decode(""));
    critExtSet.remove(decode(""));

    boolean[] key_bits = cert.getKeyUsage();
    if (key_bits != null) {
      // key_bits[0] is the digitalSignature bit and key_bits[2] the keyEncipherment bit
      if (key_bits.length == 0)
        throw new java.security.cert.CertificateException(decode(""));
      boolean is_digitalSignatureRequiredbitSet = key_bits[0];
      boolean is_keyEnciphermentRequiredbitSet = false;
      if (key_bits.length >= 3)
        is_keyEnciphermentRequiredbitSet = key_bits[2];

      String KMSG_001 = decode("");
      String KMSG_002 = decode("");

      if (!isVerifySender) {
        if (!is_digitalSignatureRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_001);
      } else if (authType.indexOf(decode("")) != -1) {
        if (!is_digitalSignatureRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_001);
      } else if (authType.indexOf(decode("")) != -1) {
        if (!is_digitalSignatureRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_001);
      } else if (authType.indexOf(decode("")) != -1) {
        if (!is_digitalSignatureRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_001);
      } else if (authType.indexOf(decode("")) != -1) {
        if (!is_keyEnciphermentRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_002);
      } else if (authType.indexOf(decode("")) != -1) {
        if (!is_digitalSignatureRequiredbitSet)
          throw new java.security.cert.CertificateException(KMSG_001);
      } else
        throw new java.security.cert.CertificateException(new StringBuffer().append(decode("")).append(authType).toString());
    }

    // The extended key usage is only examined when the system property compares at or above the given value
    String propertyValue = System.getProperty(decode(""));
    if (propertyValue.compareTo(decode("")) >= 0) {
      List eKeyUsage = cert.getExtendedKeyUsage();

      if (eKeyUsage != null) {

        if (critExtSet.contains(decode(""))) {
          critExtSet.remove(decode(""));

          String KMSG_006 = decode("");

          if (!eKeyUsage.contains(decode(""))) {
            if (!isVerifySender) {
              if (!eKeyUsage.contains(decode("")))
                throw new java.security.cert.CertificateException(new StringBuffer().append(KMSG_006).append(decode("")).toString());
            } else {
              if (!eKeyUsage.contains(decode("")))
                throw new java.security.cert.CertificateException(new StringBuffer().append(KMSG_006).append(decode("")).toString());
            }
          }
        }
      }
    }

    /*
     * Check to see all critical extensions in the certificate were recognized.
     */
    if (!critExtSet.isEmpty())
      throw new java.security.cert.CertificateException(new StringBuffer().append(decode("")).append(critExtSet).toString());
  }

  // XORs each character with a key that repeats every five positions
  private static String decode(String input) {
    // Convert the input string to a character array
    char[] data = input.toCharArray();
    // Get the length of the input string
    int length = data.length;
    int pos = 0;
    int checkEnd = length <= 1 ? 0 : 1;
    while (true) {
      if (checkEnd != 0) {
        if (pos >= length) {
          // Return the decoded string
          return new String(data);
        }
        checkEnd = 0;
        continue;
      }
      char[] target = data;
      int currentPos = pos;
      while (true) {
        // Get the current character
        char currentChar = target[currentPos];
        char key;
        switch (pos % 5) {
        case 0:
          key = 'Y';
          break;
        case 1:
          key = 't';
          break;
        case 2:
          key = 'E';
          break;
        case 3:
          key = ')';
          break;
        default:
          key = '\u0007';
        }
        // Decrypt the current character
        target[currentPos] = (char) (currentChar ^ key);
        pos++;
        if (length != 0) {
          checkEnd = 1;
          break;
        }
        target = data;
        currentPos = length;
      }
    }
  }
}

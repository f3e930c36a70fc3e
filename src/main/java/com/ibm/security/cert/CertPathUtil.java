package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CRLDistributionPointsExtension;
import com.ibm.security.x509.CertificatePoliciesExtension;
import com.ibm.security.x509.DistributionPoint;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNameInterface;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.InhibitAnyPolicyExtension;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.OIDMap;
import com.ibm.security.x509.PolicyConstraintsExtension;
import com.ibm.security.x509.PolicyInformation;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Internal utility class to assist in certificate chain and CRL
 * validation.
 *
 *
 */
class CertPathUtil {

  // Values returned by the verify* methods
  static final int SUCCESS = 0;  // Verification was successful.
  static final int NO_TRUST_BASE = 1;  // No trust base provided.
	static final int NAME_CHAINING_ERROR = 4;
  static final int FAIL = Integer.MAX_VALUE;  // Verification failed.

  static final String LDAP_URI_START = "ldap://";
  static final String HTTP_URI_START = "http://";
  static final String URI_NAME =     "URIName: ";

  private static Debug debug = Debug.getInstance("certpath");

  /**
   * Retrieves the specified extention from the specified CRL.  Although CRLs
   * are modeled in Java using the <code>X509CRL</code> class, this class
   * does not provide a type-safe interface for extension manipulation.
   *
   * @param extension the name of the extension to retrieve
   * @param crl the CRL object from which the extension is to be retrieved
   *
   * @exception CertPathValidatorException if an error occurs retrieving the
   *            extension
   */
  static Object[] getExtension(String extension, X509CRL crl)
    throws CertPathValidatorException {

    boolean critical = false;
    byte[] extensionValue = null;
    // An unknown extension name makes getOID return null, and this dereference then throws
    // NullPointerException. The certificate overload checks for that case first.
    String extensionOID = (OIDMap.getOID(extension)).toString();

    extensionValue = crl.getExtensionValue(extensionOID);
    if (extensionValue != null) {
      critical = crl.getCriticalExtensionOIDs().contains(extensionOID);
      try {
        DerValue val = new DerValue(extensionValue);
        // getExtensionValue returns the value still wrapped in a DER OCTET STRING, and the
        // extension constructors expect the unwrapped contents.
        extensionValue = val.getOctetString();
      } catch (IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.", e);
      }
    }

    // Slot 0 is the criticality as a Boolean, and slot 1 is the inner extension bytes, or null
    // when the CRL lacks the extension. Callers test slot 1 for presence.
    return new Object[]{ new Boolean(critical), extensionValue };
  }

  /**
   * Retrieves the specified extention from the specified certificate.
   *
   * @param extension the name of the extension to retrieve
   * @param certificate the certificate from which to retrieve the extension
   *
   * @exception <code>CertPathValidatorException</code> if an error occurs
   *            retrieving the extension
   */
  static Object[] getExtension(String extension, X509Certificate certificate)
    throws CertPathValidatorException {

    boolean critical = false;
    byte[] extensionValue = null;

    if (OIDMap.getOID(extension) == null) {
      throw new CertPathValidatorException(
        "An internal error has occurred." +
        " The extension definition could not be found:" + extension + ".");
    }

    String extensionOID = (OIDMap.getOID(extension)).toString();
    extensionValue = certificate.getExtensionValue(extensionOID);

    if (extensionValue != null) {

      if (certificate.getCriticalExtensionOIDs().contains(extensionOID)) {
        critical = true;
      } else {
        critical = false;
      }

      try {
        DerValue val = new DerValue(extensionValue);
        extensionValue = val.getOctetString();
      } catch (IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.", e);
      }
    } // If there was no such extension extensionValue stays null.

    // Slot 0 is a Boolean for criticality, which is false when the extension is absent. Slot 1 is
    // the unwrapped value bytes or null, and every caller relies on this layout.
    return new Object[]{ new Boolean(critical), extensionValue };
  }

  /**
   * Removes the specified extensions from the specified
   * collection.
   *
   * @param extensions the collection of extensions to mutate
   * @param removeList an array of strings containing extension names to be
   *        removed from the collection
   */
  static void removeExtensions(Collection extensions, String[] removeList) {

    for (int i = 0; i < removeList.length; i++) {
      extensions.remove(removeList[i]);
    }
  }

  /**
   * Retrieves the needed fields from the Basic Constraints extension.
   *
   * @param certificate the certificate to retrieve the Basic Constraints from
   *
   * @return
   * <ul>
   * <li>An <code>Object</code> array where the first slot is a
   * <code>BasicConstraintsExtension</code> or <code>null</code>.
   * <li>A <code>Boolean</code> specifying if the cert is a CA. <code>False</code>
   *     if <code>null</code>.
   * <li>An <code>Integer</code> specifying maximum chain length. <code>Integer.MAX_VALUE</code>
   *     if <code>null</code>.
   * </ul>
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   * <code>getExtension</code> or <code>Extension</code> constructor failed.
   */
  static Object[] getBasicConstraints(X509Certificate certificate)
    throws CertPathValidatorException {

    Object[] results = new Object[3];
    BasicConstraintsExtension bce = null;
    Object[] extensionPair = getExtension("x509.info.extensions.BasicConstraints", certificate);

    if (extensionPair[1] != null) {
      try {
        bce = new BasicConstraintsExtension(
          ((Boolean)extensionPair[0]).booleanValue(), extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    // The result layout is slot 0 for the extension or null, slot 1 for the is_ca Boolean, and
    // slot 2 for the path length Integer. When the extension is absent the certificate counts as a
    // non-CA with no path length limit.
    results[0] = bce;

    if (bce == null) {
      results[1] = Boolean.FALSE;
      results[2] = new Integer(Integer.MAX_VALUE);
    } else {
      try {
        results[1] = bce.get("is_ca");
        results[2] = bce.get("path_len");
      } catch (IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    return results;
  }

  /**
   * Verifies that the issuer name of the chainCert matches verifySubjectDN
   * and that the signature of the chainCert can be verified with
   * verifyPublicKey.
   *
   * @param chainCert the certificate to be verified.
   * @param verifyPublicKey the public key used to verify the signature of chainCert.
	 * @param verifySubjectDN the subject name to which chainCert's issuer must match.
   * @param provider optional provider to use for signature validation.
   * If <code>null</code> the default provider is used.
   *
   * @return SUCCESS if the issuer and the subjectDN names match, and
	 *         the signature of the chainCert can be verified.
   *
   * @exception <code>CertPathValidatorException</code> if no trust base was
   *            supplied, the names do not match or the signature could not
   *            be verified
   */
  static int verifyIssuer(X509Certificate chainCert,
	                        PublicKey verifyPublicKey, Principal verifySubjectDN,
													String provider)
  throws CertPathValidatorException {
		int result = FAIL;
		// Every non-success path throws, so a normal return always yields SUCCESS. NO_TRUST_BASE
		// is assigned but the exception is what the caller receives.
		if ((verifyPublicKey !=  null) && (verifySubjectDN != null)) {
	    // Chaining compares the Principal objects with equals, so the kind of name the caller
	    // passes in affects the match as well as its content.
	    if (chainCert.getIssuerDN().equals(verifySubjectDN)) {
	      try {
	        verifySignature(chainCert, verifyPublicKey, provider);
					result = SUCCESS;
        } catch (CertificateNotYetValidException e) {
          throw new CertPathValidatorException(e.getMessage());
        }
	    } else {
	      throw new CertPathValidatorException("Certificate chaining error");
	    }
	  } else {
	    result = NO_TRUST_BASE;
	    throw new CertPathValidatorException("No trust base");
	  }

		return result;
	}

  /**
   * Finds the trust anchor whose public key and name verify the specified
   * certificate.
   *
   * @param possibleIssuer the certificate whose issuer is to be found.
   * @param anchors the collection of anchors trusted.
   * @param provider optional provider to use for signature validation, if
   * <code>null</code> the default provider is used.
   *
   * @return the trust anchor that issued the certificate.
   *
   * @exception <code>CertPathValidatorException</code> if no trust anchor
   *            verifies the certificate or an internal error occurs
   */
  static TrustAnchor findIssuer(X509Certificate possibleIssuer,
		Collection anchors, String provider)
		throws CertPathValidatorException {


		TrustAnchor foundAnchor = null;
		Iterator anchorPointer = anchors.iterator();
		X509Certificate currentCert = null;
		TrustAnchor currentAnchor = null;
		Object currentObject = null;
		int result = FAIL;
		X500Name currentName = null;
		String currentExceptionMessage = null;


    // Both certificates are re-parsed into X509CertImpl so that getIssuerDN and getSubjectDN
    // return the same Principal type, letting verifyIssuer's equals comparison match.
    if (! (possibleIssuer instanceof X509CertImpl)) {
  		try {
  			possibleIssuer = new X509CertImpl(possibleIssuer.getEncoded());
  		} catch (CertificateException certE) {
  			throw new CertPathValidatorException(certE.getMessage());
  		}
    }

		// The first anchor that verifies wins. Per-anchor failures are swallowed and only the last
		// one's message is kept for the exception thrown when nothing matches.
		while (anchorPointer.hasNext()) {
			currentObject = anchorPointer.next();
			// CRSChecker passes the certificates of the path being validated as well as anchors.
			if (currentObject instanceof TrustAnchor) {
				currentAnchor = (TrustAnchor) currentObject;
			} else {
				currentAnchor = new TrustAnchor((X509Certificate) currentObject, null);
			}
			if ((currentCert = currentAnchor.getTrustedCert()) != null) {
        if (! (currentCert instanceof X509CertImpl)) {
  	  		try {
    	  		currentCert = new X509CertImpl(currentCert.getEncoded());
    	  	} catch (CertificateException certE) {
    	  		throw new CertPathValidatorException(certE.getMessage());
    	  	}
        }
	 			try {
		  		result = verifyIssuer(possibleIssuer, currentCert.getPublicKey(), currentCert.getSubjectDN(), provider);
				} catch (CertPathValidatorException cpve) {
					// Simply don't use this cert; no need to throw an exception.
					currentExceptionMessage = cpve.getMessage();
				}
			} else {
				try {
					currentName = new X500Name((currentAnchor.getCAName()));
					result = verifyIssuer(possibleIssuer, currentAnchor.getCAPublicKey(), currentName, provider);
				} catch (IOException io) {
					currentExceptionMessage = io.getMessage();
					result = FAIL;
				} catch (CertPathValidatorException cpve) {
					// Simply don't use this cert; no need to throw an exception.
					currentExceptionMessage = cpve.getMessage();
				}
			}

			if (result == SUCCESS) {
				foundAnchor = currentAnchor;
				break;
			}
		}

		if (foundAnchor != null) {
			return foundAnchor;
		} else {
			// If anchors is empty the message is null, so the exception carries no text.
			throw new CertPathValidatorException(currentExceptionMessage);
		}
	}

  /**
   * Verifies the signature of one certificate using the public key
   * of another.
   *
   * @param certificate the certificate to be verified
   * @param key the public key used for verification
   * @param provider optional provider to use for signature validation.
   * If <code>null</code> the default provider is used.
   *
   * @exception <code>CertificateNotYetValidException</code> if the
   *            signature could not be verified
   */
	static void verifySignature(X509Certificate certificate,
															PublicKey key,
													    String provider) throws CertificateNotYetValidException {

    try {
    	// A null provider means the default provider lookup. All checked failures are funnelled
    	// into CertificateNotYetValidException, which callers treat as "signature did not verify".
    	if (provider == null) {
      	certificate.verify(key);
	    } else {
      	certificate.verify(key, provider);
	    }
    } catch (SignatureException e) {
      throw new CertificateNotYetValidException(e.getMessage());
    } catch (InvalidKeyException e) {
      throw new CertificateNotYetValidException(e.getMessage());
    } catch (NoSuchProviderException e) {
      throw new CertificateNotYetValidException(e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new CertificateNotYetValidException(e.getMessage());
    } catch (CertificateException ce) {
      throw new CertificateNotYetValidException(ce.getMessage());
    }

	}

  /**
   * Retrieves the key usage flags out of the key usage extension.
   *
   * @param certificate the certificate to retrieve the Key Usage extension from
   *
   * @return the key usage falgs or <code>null</code>
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            <code>getExtension</code> or <code>Extension</code> constructor
   *            failed.
   */
  static boolean[] getKeyUsage(X509Certificate certificate)
    throws CertPathValidatorException {

    KeyUsageExtension kue = null;
    boolean[] results = null;

    Object[] extensionPair = getExtension("x509.info.extensions.KeyUsage", certificate);

    if (extensionPair[1] != null) {
      try {
        kue = new KeyUsageExtension(
          ((Boolean)extensionPair[0]).booleanValue(), extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    if (kue != null) {
      try {
        // The array follows the KeyUsage bit order.
        results = new boolean[9];
        results[0] =
            ((Boolean)kue.get("digital_signature")).
            booleanValue();
        results[1] =
            ((Boolean)kue.get("non_repudiation")).
            booleanValue();
        results[2] =
            ((Boolean)kue.get("key_encipherment")).
            booleanValue();
        results[3] =
            ((Boolean)kue.get("data_encipherment")).
            booleanValue();
        results[4] =
            ((Boolean)kue.get("key_agreement")).
            booleanValue();
        results[5] =
            ((Boolean)kue.get("key_certsign")).
            booleanValue();
        results[6] =
            ((Boolean)kue.get("crl_sign")).
            booleanValue();
        results[7] =
            ((Boolean)kue.get("encipher_only")).
            booleanValue();
        results[8] =
            ((Boolean)kue.get("decipher_only")).
            booleanValue();
      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }
    }

    return results;
  }

  /**
   * Retrieves the extended key usage flags out of the ext key usage extension.
   *
   * @param certificate the certificate to retrieve the extended key usage
   * extension from
   *
   * @return the extended key usage flags, represented as OID Strings, or <code>null</code>.
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            <code>getExtension</code> or <code>Extension</code> constructor
   *            failed.
  */
  static Collection getExtendedKeyUsage(X509Certificate certificate)
  throws CertPathValidatorException {
    ExtKeyUsageExtension ekue = null;
    Collection results = null;

    Object[] extensionPair = getExtension("x509.info.extensions.ExtKeyUsage", certificate);
    if (extensionPair[1] != null) {
      try {
        ekue = new ExtKeyUsageExtension(
        ((Boolean)extensionPair[0]).booleanValue(),
        extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    // A non-critical ExtendedKeyUsage extension is treated exactly like an absent one, and null is
    // returned. Callers then apply no extended key usage restriction.
    if (ekue != null && ekue.isCritical()) {
      try {
        Vector temp = (Vector)ekue.get("extkeyusage");
        results = new Vector();

        Iterator i = temp.iterator();
        while (i.hasNext()) {
          results.add(((ObjectIdentifier)i.next()).toString());
        }
      } catch(IOException e) {
        throw new CertPathValidatorException(
        "An internal error has occurred.",e);
      }
    }
    return results;
  }

  /**
   * Retrieves certificate policy information from the supplied certificate.
   *
   * @param certificate the certificate to retrieve certificate policy information
   * from
   * @param policyOIDs the collection to which (policy OID, qualifiers) pairs
   * are added
   * @param anyPolicy specifies if <code>null</code> is to be substituted
   * for the qualifier set
   *
   * @return a reference to the extension or <code>null</code>
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            <code>getExtension</code> or <code>Extension</code> constructor
   *            failed.
  */
  static Extension getPolicyInformation(X509Certificate certificate,
                                        Collection policyOIDs,
                                        boolean anyPolicy)
  throws CertPathValidatorException {
    CertificatePoliciesExtension cpe = null;

    Object[] extensionPair = getExtension("x509.info.extensions.CertificatePolicies",
                                            certificate);

    if (extensionPair[1] != null) {
      try {
        cpe = new CertificatePoliciesExtension(
        ((Boolean)extensionPair[0]).booleanValue(),
        extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    if (cpe != null) {
      try {
        Vector cpies =
            (Vector)cpe.get("cert_policies");

        Iterator i = cpies.iterator();
        while (i.hasNext()) {
          PolicyInformation current = (PolicyInformation)i.next();
          Object[] pair = new Object[2];
          pair[0] = current.getPolicyIdentifier();
          // In the case of anyPolicy, the qualifier must be
          // null.
          if (anyPolicy) {
            pair[1] = null;
          } else {
            pair[1] = current.getPolicyQualifiers();
          }

          policyOIDs.add(pair);
        }
      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }

    }

    return cpe;
  }

  /**
   * Retrieves the currently set policy constraints is a certificate.
   *
   * @param certificate the certificate to retrieve policy constraints from
   *
   * @return a two ints array with default set to <code>Integer.MAX_VALUE</code>
   * or <code>null</code>
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            <code>getExtension</code> or <code>Extension</code> constructor
   *            failed.
   */
  static int[] getPolicyConstraints(X509Certificate certificate)
    throws CertPathValidatorException {

    PolicyConstraintsExtension pce = null;
    int[] policyConstraints = new int[2];
    policyConstraints[0] = Integer.MAX_VALUE;
    policyConstraints[1] = Integer.MAX_VALUE;

    Object[] extensionPair = getExtension("x509.info.extensions.PolicyConstraints", certificate);

    // Unlike the other getters, an absent extension yields null rather than the MAX_VALUE
    // defaults. Callers must tell "absent" apart from "present with unlimited values".
    if (extensionPair[1] == null) {
      return null;
    } else {
      try {
        pce = new PolicyConstraintsExtension(
          ((Boolean)extensionPair[0]).booleanValue(),
          extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    if (pce != null) {
      try {
        // These casts assume the extension reports each field as an Integer. The MAX_VALUE
        // defaults set above are always overwritten here once the extension is present.
        policyConstraints[0] = ((Integer)pce.get("require")).intValue();
      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }

      try {
        policyConstraints[1] = ((Integer)pce.get("inhibit")).intValue();
      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }
    }

    return policyConstraints;
  }

  /**
   * Retrieves the currently set inhibit <code>anyPolicy</code> in a certificate.
   *
   * @param certificate the certificate to retrieve inhibit <code>anyPolicy</code>
   * from.
   *
   * @return inhibit anyPolicy or <code>Integer.MAX_VALUE</code> if the
   * extension is absent
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            <code>getExtension</code> or <code>Extension</code> constructor
   *            failed.
   */
  static int getInhibitAnyPolicy(X509Certificate certificate)
    throws CertPathValidatorException {

    InhibitAnyPolicyExtension iape = null;
    int outputValue = Integer.MAX_VALUE;

    Object[] extensionPair = getExtension("x509.info.extensions.InhibitAnyPolicy", certificate);

    // The inhibit anyPolicy extension may or may not be present.
    if (extensionPair[1] != null) {
      try {
        iape = new InhibitAnyPolicyExtension(((Boolean)extensionPair[0]).booleanValue(),
            extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    if (iape != null) {
      try {
        // BigInteger.intValue keeps only the low 32 bits, so a skip count beyond int range does
        // not saturate at MAX_VALUE.
        outputValue = ((BigInteger)iape.get("value")).intValue();
      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }
    }

    return outputValue;
  }

  /**
   * Retrieves the CRL distribution points of a certificate
   *
   * @param certificate the certificate from which to retrieve
   * CRL distribution points
   *
   * @return an array of preferred CRL distribution points.  May return
   * <code>null</code> if none were successfully located.
   *
   * @exception <code>CertPathValidatorException</code> if the call to
   *            getExtension or extension constructor failed.
   */
  static DistributionPoint [] getCRLDistributionPoints(X509Certificate certificate)
    throws CertPathValidatorException {

    CRLDistributionPointsExtension crlDP = null;
    DistributionPoint [] dPts = null;

    Object[] extensionPair = getExtension("x509.info.extensions.CRLDistributionPoints", certificate);

    if (extensionPair[1] != null) {
      try {
        crlDP = new CRLDistributionPointsExtension(
                                                   ((Boolean)extensionPair[0]).booleanValue(),
                                                   extensionPair[1]);
      } catch(IOException e) {
        throw new CertPathValidatorException("An internal error has occurred.",e);
      }
    }

    if (crlDP != null) {
      try {
        dPts = (DistributionPoint [])(crlDP.get("distribution_pts"));

      } catch(IOException e) {
        throw new CertPathValidatorException(
          "An internal error has occurred.",e);
      }
    }

    return dPts;
  }

  /**
   * Locates the issuer certificate for a specified CRL.
   * @param aCrl the crl that may have been signed by cert.
   * @param anchors the collection of trust anchors
   * @param intermediates the collection of intermediate certs to test with
   * @param certStores the certificate stores searched for potential issuer
   * certs
   * @param provider if a signature is to be verified then to superimpose
   * the verification checks on the specified provider.
   *
   * @return the prefered issuer certificate, or <code>null</code>.
   *
   * @exception <code>CertificateNotYetValidException</code>
   */
  static X509Certificate findIssuerOfCRL(X509CRL aCrl,
                                         Collection anchors,
                                         Collection intermediates,
                                         Collection certStores,
                                         String provider) throws CertificateNotYetValidException {

    X509Certificate result = null;

    // The search order is anchors first, then intermediates, then each CertStore in turn. The
    // first match stops the search, and store errors just skip that store.
    result = findIssuerOfCRL(aCrl, anchors, provider);
    if (result == null) {
      result = findIssuerOfCRL(aCrl, intermediates, provider);
      if (result == null) {
        Iterator itr = certStores.iterator();
        while (itr.hasNext() && (result == null)) {
          CertStore aStore = (CertStore)(itr.next());
          try {
            X509CertSelector selector = new X509CertSelector();
            // Stores are queried only for certificates whose subject equals the CRL issuer name.
            // The signature is still checked afterwards.
            String dn = (aCrl.getIssuerDN()).getName();

            try {
              selector.setSubject(dn);
              Collection issuers = aStore.getCertificates(selector);
              result = findIssuerOfCRL(aCrl, issuers, provider);
            } catch (IOException io) {
              // the collection is null -- move on to next certificate
            }
          } catch (CertStoreException cse) {
            // the collection is null -- move on to the next certificate
          }
        }
      }
    }

    return result;
  }

  /**
   * Examines a collection of certificates to determine if the certificate
   * properly issued the crl.
   *
   * @param aCrl the crl that may have been signed by cert.
   * @param certs a collection of certificates to potentially use to evaluate
   * the specified crl.
   * @param provider if the signature is to be verified then to
   * supercede the default provider.
   *
   * @return the certificate that properly supplied the CRL, or
   * <code>null</code>.
   *
   * @exception <code>CertificateNotYetValidException</code>
   */
  static X509Certificate findIssuerOfCRL(X509CRL aCrl,
                                         Collection certs,
                                         String provider)
    throws CertificateNotYetValidException {

    X509Certificate certificate = null, returnsCert = null;
    int verifyRes = FAIL;
    X500Name x500Name;
    Iterator certPointer = null;
    Object currentObject = null;

    if (certs == null) {
      verifyRes = NO_TRUST_BASE;
    } else if (certs != null && certs.isEmpty() == false) {
      certPointer = certs.iterator();

      do {
        currentObject = certPointer.next();
        if (currentObject instanceof X509Certificate) {
          certificate = (X509Certificate)currentObject;
          if (! (certificate instanceof X509CertImpl)) {
            try {
              certificate = new X509CertImpl(certificate.getEncoded());
            } catch (CertificateException certE) {
              throw new CertificateNotYetValidException(certE.getMessage());
            }
          }

          // For a bare certificate, or an anchor holding a certificate, both the key and the
          // subject come from that certificate.
          verifyRes = verifyCRLIssuer(aCrl, certificate.getPublicKey(), certificate.getSubjectDN(), provider);
        } else if (currentObject instanceof TrustAnchor) {
          TrustAnchor anchor = (TrustAnchor)currentObject;
          if ((certificate = anchor.getTrustedCert()) != null) {
            if (! (certificate instanceof X509CertImpl)) {
              try {
      					certificate = new X509CertImpl(certificate.getEncoded());
      				} catch (CertificateException certE) {
      					throw new CertificateNotYetValidException(certE.getMessage());
      				}
            }

	 			  // For a non-SUCCESS result the loop goes on. certificate keeps the last one
	 			  // tried, but it is returned only on SUCCESS.
	 			  verifyRes = verifyCRLIssuer(aCrl, certificate.getPublicKey(), certificate.getSubjectDN(), provider);
           } else {

		         try {
		          	// For an anchor built from a CA name and key there is no certificate: the
		          	// condition above set certificate to null, so SUCCESS here returns null.
		          	x500Name = new X500Name((anchor.getCAName()));
		          	verifyRes = verifyCRLIssuer(aCrl, anchor.getCAPublicKey(), x500Name, provider);
		         } catch (IOException io) {
		          	// Move on to the next certificate
		         }
           }
        }
      }  while ((certPointer.hasNext()) && (verifyRes != SUCCESS));
    } else {
      verifyRes = NO_TRUST_BASE;
    }

    if (verifyRes == SUCCESS) {
      returnsCert = certificate;
    }

    return returnsCert;
  }

  /**
   * Ensures that a Certificate Revocation List was properly signed
   * and has been returned from the proper cert team.
   */
  static int verifyCRLIssuer(X509CRL crl, PublicKey key,
									 Principal principal,
									 String provider) throws CertificateNotYetValidException {
		// SUCCESS is returned only if verifySignature does not throw. A bad signature gives FAIL,
		// so that a caller searching several candidates goes on to the next one.
		int results = SUCCESS;

		if ( (key != null) && (principal != null)) {
		  // The callers pass an X500Name, whose equals also reads the issuer name of a CRL of
		  // another implementation.
		  if (principal.equals(crl.getIssuerDN())) {
		  	try {
		  		verifySignature(crl, key, provider);
		  	} catch (CertificateNotYetValidException e) {
		  		results = FAIL;
		  	}
	  	} else {
	    	results = NAME_CHAINING_ERROR;
		  }
		} else {
		  results = NO_TRUST_BASE;
		}

		return results;
	}


	static void verifySignature(X509CRL crl, PublicKey key, String provider)
		throws CertificateNotYetValidException {

		try {
     	// Unlike the certificate overload, the provider is passed through even when it is null.
     	crl.verify(key, provider);
    } catch (SignatureException e) {
     	throw new CertificateNotYetValidException(e.getMessage());
    } catch (InvalidKeyException e) {
     	throw new CertificateNotYetValidException(e.getMessage());
    } catch (NoSuchProviderException e) {
     	throw new CertificateNotYetValidException(e.getMessage());
    } catch (NoSuchAlgorithmException e) {
     	throw new CertificateNotYetValidException(e.getMessage());
    } catch (CRLException ce) {
     	throw new CertificateNotYetValidException(ce.getMessage());
    }
	}

  /**
   * Locates the DN CRLIssuer.
   *
   * @param names
   *
   * @return null or a Principal object.
   */
  static Principal findDNCRLIssuer(GeneralNames names) {

    boolean found = true;
    GeneralNameInterface foundInt = null;
    int pos = 0;

    if (names != null) {
      // The scan walks positions 0, 1, 2 and so on until a directory name is found or
      // getGeneralName throws. The exception is the only end-of-list signal, so a list with no
      // directory name ends with foundInt null and the method returns null.
      while (found) {
        try {
          foundInt = names.getGeneralName(pos);
        } catch (GeneralNamesException gne) {
          found = false;
        }

        if (foundInt != null) {
          if (foundInt.getType() == GeneralNameInterface.NAME_DIRECTORY) {
            found = false;
          } else {
            // A non-directory entry is cleared here so that, if the next lookup throws, the loop
            // does not leave a stale non-directory name to be encoded below.
            foundInt = null;
          }
        }

        pos++;
      }
    }

    X500Name name = null;

    if (foundInt != null) {
      try {
        DerOutputStream out = new DerOutputStream();
        foundInt.encode(out);
        DerInputStream in = new DerInputStream(out.toByteArray());
        // these steps get rid of the OID Context tag at the top of the byte[]
        // so that the X500Name constructor does not throw an exception.
        byte[] bytes = in.getDerValue().getData().getDerValue().toByteArray();
        name = new X500Name(bytes);
      } catch (IOException io) {
        name = null;
      }
    }

    return name;
  }

  /**
   * Returns the preferred CRL distribution name based on
   * the elements in the supplied <code>GeneralNames</code> object.
   *
   * @param names a constructed <code>GeneralNames</code> object (which
   * may contain zero or more elements).
   *
   * @return a preferred <code>GeneralName</code> or <code>null</code>
   */
  static GeneralName getSupportedNameObjectFromGeneralNames(GeneralNames names) {
    GeneralName name = null;

    if (names != null) {
      try {
        // A URI name is preferred only when it is LDAP or HTTP. Otherwise the method falls back to
        // a directory name, and a lookup failure yields null.
        name = names.getGeneralName(GeneralNameInterface.NAME_URI);

        if ((name != null) &&
            (isSupportedURI(stripJunk(name.toString())) == false)) {
          name = null;
        }

        if (name == null) {
          name = names.getGeneralName(GeneralNameInterface.NAME_DIRECTORY);
        }
      } catch (GeneralNamesException gne) {
        name = null;
      }
    }

    return name;
  }

  // *-* Use methods - internal helpers to determine CRL distribution extension
  // data *-*

  /**
   * <code>true</code> if the reason codes are identical within each
   * <code>boolean</code> array.
   *
   * @param dpReasons - reason codes provided by a DistributionPoint
   * @param crlReasons - reason codes provided by a CRL
   *
   * @return <code>true</code> if the boolean arrays are the same, otherwise
   * false
   */
  static boolean isEqualReasons(boolean[] dpReasons,  boolean[] crlReasons) {
    boolean identical = false;

    // returns true if the array reference is the same
    // (or they are both null)
    if (dpReasons == crlReasons) {
        return true;
    }

    // Only one of them is null.
    if (dpReasons == null || crlReasons == null) {
        return false;
    }

    // Arrays of different lengths are not identical.
    if ((dpReasons.length != crlReasons.length)) {
        return false;
    }

    int counter = 0;

    while (counter < dpReasons.length) {
        if (dpReasons[counter] == crlReasons[counter]) {
            counter++;
        } else {
            // return false when they are not identical
            return false;
        }
    }

    if (counter >= dpReasons.length) {
      identical = true;
    }

    return identical;
  }

  /**
   * Modifies the arrays to indicate the union of defined reason values.
   *
   * @param dpReasons	- reason codes provided by a DistributionPoint
   * @param crlReasons - reason codes provided by a CRL
   */
  static void unionReasons(boolean[] dpReasons, boolean[] crlReasons) {
    // Only the common prefix is merged. Reasons set in crlReasons beyond dpReasons' length are
    // dropped, because dpReasons is changed in place and cannot grow.
    int minLength = Math.min(dpReasons.length, crlReasons.length);

      // indices correspond to reason codes as defined in the CRL Reason
      // CRL extension
      for (int i = 0; i < minLength; i++) {
        if (crlReasons[i]) {
          dpReasons[i] = true;
        }
      }

      // modifies in place dpReasons to the union of both dpReasons and
      // crlReasons
      return;
  }

  /**
   * Determines if the CRL can provide the minimum to
   * support populate the required reasons mask.
   *
   * @param dpReasons	- reason codes provided by a DistributionPoint
   * @param crlReasons - reason codes provided by a CRL
   *
   * @return <code>true</code> if at least one reason is set in both
   * arrays, otherwise <code>false</code>
   */
  static boolean minimalUserReasonsSatisfied(boolean[] dpReasons, boolean[] crlReasons) {

    // This returns false when either array is empty, because the loop never runs.
    int minLength = Math.min(dpReasons.length, crlReasons.length);
    boolean reasonSatisfied = false;
    int counter = 0;

    while ((counter < minLength) && (reasonSatisfied == false)) {
        if (dpReasons[counter] && crlReasons[counter]) {
            reasonSatisfied = true;
        }

        counter++;
    }

    return reasonSatisfied;
  }

  /**
   * Determines if every reason code set in <code>dpReasons</code> is
   * also set in <code>crlReasons</code>.
   *
   * @param dpReasons	- reason codes provided by a DistributionPoint
   * @param crlReasons - reason codes provided by a CRL
   *
   * @return <code>true</code> if no reason set in dpReasons is missing from
   * crlReasons
   */
  static boolean allUserReasonsSatisfied(boolean[] dpReasons, boolean[] crlReasons) {
      // if each reason code is already specified as true in dpReasons
      // then we're done.
      int minLength = Math.min(dpReasons.length, crlReasons.length);
      int counter = 0;
      boolean complete = true;

      while ((counter < minLength) && (complete)) {
        if (dpReasons[counter] && !crlReasons[counter]) {
            complete = false;
        }
        counter++;
      }

      return complete;
  }

  /**
   * Returns <code>true</code> if the interim reasons mask contains a
   * reason that is not set in <code>pubReasons</code>.
   *
   * @param interimReasons - reason codes previously found to be unsettled
   * by earlier certificates or CRLs.
   * @param pubReasons - reason codes provided by the current DistributionPoint
	 *
	 * @return <code>true</code> if the interim reasons mask contains a reason
	 * missing from pubReasons.
   */
  static boolean interimContainMoreReasons(boolean[] interimReasons,
		boolean[]	pubReasons) {
    int minLength = Math.min(interimReasons.length, pubReasons.length);
    int counter = 0;
    boolean moreReasons = false;

    while (counter < minLength) {
      // A reason counts only when it is set in interimReasons and clear in pubReasons. Indices at
      // or beyond the shorter array's length are never checked, so extra interim reasons there
      // report false.
      if (!interimReasons[counter] || !pubReasons[counter]) {
        if (interimReasons[counter] && !pubReasons[counter]) {
          moreReasons = true;
          break;
        } else {
          counter++;
        }
      } else {
        counter++;
      }
    }

    // This check overrides the flag only when the loop ran to the end without breaking, in which
    // case moreReasons is already false. A break leaves counter below minLength, so a found reason
    // is kept.
    if (counter >= minLength) {
      moreReasons = false;
    }

		return moreReasons;
  }

  /**
   * Prunes the arrays to indicate the intersection of defined reason values.
   *
   * @param interimReasons - reason codes previously found
   * @param newReasons - current set of reason supplied
   */
  static void intersectReasons(boolean[] interimReasons, boolean[] newReasons) {
		int minLength = Math.min(interimReasons.length,newReasons.length);
		int counter = 0;

		for (counter = 0; counter < minLength; counter++) {
			if ((interimReasons[counter] == false) ||
			    (newReasons[counter] == false)) {
				interimReasons[counter] = false;
			}
		}

		// Interim entries beyond newReasons' length have no counterpart, so they are cleared. For
		// example, interim {T,T,T} with new {T,F} becomes {T,F,F}.
		for (counter= minLength; counter < interimReasons.length; counter++) {
			interimReasons[counter] = false;
		}

		return;
	}

  // *-* Distribution Point and general name retrieval methods *-*

  /**
   * Creates a directory context for the LDAP server specified by the
   * <code>server</code> URI.
   *
   * @param server the URI of the LDAP server
   *
   * @return the directory context, or <code>null</code> if it could not
   * be created
   */
  static DirContext getDirContext(String server) {

    Properties env = new Properties();
    // The JNDI LDAP provider is named explicitly rather than taken from system properties. On
    // failure the method returns null instead of throwing, so callers must check for null.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put("java.naming.factory.url.pkgs", "com.sun.jndi.ldap");
    env.put(Context.PROVIDER_URL, server);
    DirContext ctx = null;

    try {
      ctx = new InitialDirContext(env);
    } catch (NamingException ne) {
      if (debug != null) {
        System.err.println("CertPathUtil NewGetAttr failed: " +
          ne.getMessage());
      }

      ctx = null;
    }

    return ctx;
  }

  /**
   * Retrieves the crls from the specified directory context.
   *
   * @param ctx the directory context to get the CRLs from
   * @param name the name of the object holding the CRLs
   * @param attrIds the attribute names that hold the CRLs
   *
   * @return An array with as many slots as the array attrIDs has elements.
   *         Each element will contain a <code>X509CRL</code> or
   *         <code>null</code> representing the corresponding element of the
   *         attrIds array.
   */
  static X509CRLImpl[] retrieveCRLs(DirContext ctx, String name, String[] attrIds) {

    Attributes searchedAttrs = null;
    X509CRLImpl[] results = new X509CRLImpl[attrIds.length];

    try {
      searchedAttrs = ctx.getAttributes(name, attrIds);

      if (searchedAttrs != null && searchedAttrs.size() != 0) {
        NamingEnumeration enu = searchedAttrs.getAll();

        while (enu.hasMoreElements()) {
          Attribute current = (Attribute)enu.next();
          String currentID = current.getID();
          Object currentValue = null;

          for (int i = 0; i < attrIds.length; i++) {
            if (currentID.equalsIgnoreCase(attrIds[i])) {
              currentValue = current.get();
              // This cast assumes the directory returns the attribute value as a byte array. A
              // CRLException from any one attribute ends the whole loop, so CRLs not yet parsed
              // stay null while those already filled are kept.
              results[i] = new X509CRLImpl((byte[])currentValue);
            }
          }
        }
      }
    } catch (NamingException ne) {
      if (debug != null) {
        System.err.println(
          "CertPathUtil NewGetAttr failed: " + ne.getMessage());
      }
    } catch (CRLException crle) {
      if (debug != null) {
        System.err.println(
          "CertPathUtil NewGetAttr failed: " + crle.getMessage());
      }
    }

    return results;
  }

  /**
   * Internal helper method.
   */
  static boolean isSupportedURI(String possibleURI) {
    if (isLDAPURI(possibleURI)) {
      return true;
    } else if (isHTTPURI(possibleURI)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Internal helper method.
   */
  static boolean isLDAPURI(String possibleURI) {
    if (possibleURI.regionMatches(true, 0, LDAP_URI_START, 0,
                                  LDAP_URI_START.length())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Internal helper method.
   */
  static boolean isHTTPURI(String possibleURI) {
    if (possibleURI.regionMatches(true, 0, HTTP_URI_START, 0,
                                  HTTP_URI_START.length())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Strips a leading <code>URI_NAME</code> prefix.
   */
  static String stripJunk(String orig) {
    String retValue = orig;

    // GeneralName.toString is assumed to prefix URIs with this label. The label is removed before
    // the scheme check so that the check sees the URI itself.
    if (orig.startsWith(URI_NAME)) {
      retValue = retValue.substring(URI_NAME.length());
    }

    return retValue;
  }

  /**
   * Ensures that the trustedcert is a CA type certificate.
   *
   * @param kid the certificate to be evaluated
   *
   * @return true if the certificate is a CA cert
   *
   * @exception <code>CertPathValidatorException</code> if the
   *            getBasicConstraints method fails.
	 */
	static boolean isCACert(X509Certificate kid) throws CertPathValidatorException {
		boolean result = true;
		Object[] chkConstraints = getBasicConstraints(kid);

		// Verify that the certificate is a CA type.
		if (chkConstraints[1].equals(Boolean.FALSE)) {
			result = false;
		}

		return result;
	}
}

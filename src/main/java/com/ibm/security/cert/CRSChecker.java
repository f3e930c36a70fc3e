package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.CRLReasonCodeExtension;
import com.ibm.security.x509.DeltaCRLIndicatorExtension;
import com.ibm.security.x509.DistributionPoint;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.IssuingDistributionPointExtension;
import com.ibm.security.x509.OIDMap;
import com.ibm.security.x509.ReasonFlags;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CRLEntryImpl;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class CRSChecker {

	private static final Debug debug = Debug.getInstance("certpath");

	static final String[] myExtensions =
	{ OIDMap.getOID("x509.info.extensions.CRLDistributionPoints").toString() };

	static final String[] deltaCRLAttrIDArray =
	{ "deltaRevocationList" };

	static final String[] baseCRLAttrIDArray =
	{ "certificateRevocationList" };

	static final String[] baseARLAttrIDArray =
	{ "authorityRevocationList" };

	static final String[] allCRLAttrIDArray =
	{ "authorityRevocationList", "certificateRevocationList", "caCertificate" };

	private CertPath certPath;
	private Collection certStores;
	private boolean trustCertPathForCRLs;
	private boolean useDeltas;
	private Set trustBaseSet;
	private Date validationDate;
	private int numberOfCertsInCertPath;
	private String sigProvider;
	private Collection ibmCollectionCertStores = null;
	private int currentCertIndex;
	private Vector willBeTrustedCollection;
	private Hashtable CRLCache = new Hashtable();
	/**
	 * Reasons that the distribution points must cover together before their answer counts as
	 * complete. Index 0 is false, so it never needs to be covered.
	 */
	private boolean[] userReasons =
	{ false, true, true, true, true, true, true };

	private java.security.cert.TrustAnchor trustAnchor;

	public CRSChecker(CertPath cp, Collection csc, boolean trustCP,
			boolean useDeltaCRLs, Set trustedAnchorCertificates, java.util.Date date,
			boolean onceOnly, String sigProviderName) throws CertPathValidatorException {
		certPath = cp;
		certStores = csc;
		trustCertPathForCRLs = trustCP;
		useDeltas = useDeltaCRLs;
		trustBaseSet = trustedAnchorCertificates;
		validationDate = date;
		sigProvider = sigProviderName;

		List certCollection = cp.getCertificates();
		numberOfCertsInCertPath = certCollection.size();

		//value minus 1 because of a start at zero
		currentCertIndex = numberOfCertsInCertPath - 1;

		willBeTrustedCollection = new Vector();
		ibmCollectionCertStores = getIBMCollectionCertStores(csc);

		CRLCache = setCRLCache(csc);

		// The last certificate in the path must be issued by one of the trusted anchors, otherwise
		// construction fails with that certificate's index.
		X509Certificate cert = (X509Certificate) certCollection.get(numberOfCertsInCertPath - 1);
		if (cert != null) {
			trustAnchor = null;
            try {
            	trustAnchor = CertPathUtil.findIssuer(cert, trustedAnchorCertificates, sigProviderName);
            } catch (CertPathValidatorException cpve) {
                throw new CertPathValidatorException(
                		"The certificate issued by " + cert.getIssuerDN().toString() + " is not trusted",
                		cpve, cp, numberOfCertsInCertPath - 1);
            }
		}
	}

	public void init(boolean forward) throws CertPathValidatorException {
		if (forward)
			throw new CertPathValidatorException("The direction of forward is not supported");
	}


	public Set getSupportedExtensions() {
		return null;
	}

	public boolean isForwardCheckingSupported() {
		return false;
	}


	/**
	 * Checks one certificate of the path for revocation. Certificates arrive from the last one in
	 * the path down to index 0, and currentCertIndex is decremented at each exit that does not
	 * throw, so it always names the certificate being checked. Status codes are 2000 for not
	 * revoked, 2001 for undetermined, 2002 for revoked with no readable reason, and 1000 plus the
	 * CRL reason code otherwise.
	 */
	public void check(Certificate cert, java.util.Collection unresCritExts) throws java.security.cert.CertPathValidatorException {

		int crsCheck = 2001;
		String crsString = null;

		X509Certificate x509Cert = (X509Certificate) cert;
		// A certificate whose issuer equals its subject becomes the anchor for the next
		// certificate and is not checked itself.
		if (x509Cert.getIssuerDN().equals(x509Cert.getSubjectDN())) {
			//this is a self-signed cert, or a trust anchor
			try {
				trustAnchor =
					new java.security.cert.TrustAnchor(x509Cert, null);
			} catch (IllegalArgumentException iae) {
				throw new java.security.cert.CertPathValidatorException(
						"Fail to instantiate trust anchor for certificate revocation status processing",
						iae,
						certPath,
						currentCertIndex);
			}
			currentCertIndex--;
			return; // don't check trust anchors
		}

		Object[] bcResults = CertPathUtil.getBasicConstraints(x509Cert);
		boolean isCA = ((Boolean) bcResults[1]).booleanValue();

		//if configured to do so, add cert to the collection, to later create special trust base
		if (trustCertPathForCRLs) {
			// The certificate is collected before any lookup, so later CRL issuer searches can
			// already use it as trusted.
			willBeTrustedCollection.add(x509Cert);
		}

		//--------step 1 start---------
		crsCheck = checkCRLCache(x509Cert, trustAnchor, isCA);
		//--------step 1 end---------

		if (crsCheck == 2001) {
			//--------step 2 start---------
			DistributionPoint[] distPoints =
				CertPathUtil.getCRLDistributionPoints(x509Cert);
			if (distPoints != null) {
				crsCheck = processDistributionPoints(distPoints, x509Cert,
						willBeTrustedCollection, certStores, useDeltas,
						trustBaseSet, isCA, validationDate, userReasons, sigProvider);
			}
			//--------step 2 end---------
		}

		String errString = x509Cert.getSubjectDN().toString();

		switch (crsCheck) {
		case 2001: //Revocation status could not be determined.
			crsString =
				"The revocation status of the certificate with subject (" +
				errString +
				") could not be determined.";
			break;
		case 2002: //Certificate has been revoked, reason unknown
			crsString =
				"The certificate with subject (" +
				errString +
				") has been revoked, revocation reason unknown.";
			break;
		case 1000: //Certificate has been revoked, unspecified reason.
			crsString =
				"The certificate with subject ("
						+ errString + ") has been revoked for an unspecified reason.";
			break;
		case 1001:
			crsString =
				"The certificate with subject ("
						+ errString
						+ ") has been revoked because the key has been compromised.";
			break;
		case 1002:
			crsString =
				"The certificate with subject ("
						+ errString
						+ ") has been revoked because the CA key has been compromised.";
			break;
		case 1003:
			crsString =
				"The certificate with subject ("
						+ errString
						+ ") has been revoked because the owner's affiliation has changed.";
			break;

		case 1004: //Certificate has been revoked, because it is superseded
			crsString =
				"The certificate with subject ("
						+ errString + ") has been revoked because is is superseded.";
			break;
		case 1005: //Certificate has been revoked, because of cessation of operation
			crsString =
				"The certificate with subject ("
						+ errString
						+ ") has been revoked because of cessation of operation.";
			break;
		case 1006: //Certificate has been revoked, because of put on hold
			crsString =
				"The certificate with subject ("
						+ errString + ") has been put on hold.";
			break;
		case 2000: //success
			break; // don't create a string
		default:
			//Does not fall into our categories
			crsString =
				"An internal error has occurred in processing the certificate:"
						+ crsCheck;
		}

		if (crsString != null)
			throw new java.security.cert.CertPathValidatorException(crsString,
					null,
					certPath,
					currentCertIndex);

		// The certificate just accepted becomes the anchor for the next certificate in the path,
		// whose issuer it is expected to be. Leaving this out would check the next certificate
		// against the wrong issuer's CRLs.
		try {
			trustAnchor = new java.security.cert.TrustAnchor(x509Cert, null);
		} catch (IllegalArgumentException iae) {
			throw new java.security.cert.CertPathValidatorException(
					"Fail to instantiate trust anchor for certificate revocation status processing",
					iae,
					certPath,
					currentCertIndex);
		}
		currentCertIndex--;
	}

	/**
	 *  This method checks the cached CRLs of the trust anchor's subject for
	 *  the revocation status of the given cert
	 */
	int checkCRLCache(
			X509Certificate cert,
		java.security.cert.TrustAnchor trustAnchor, boolean isCA)
	throws java.security.cert.CertPathValidatorException {

		ArrayList crlArray = null;
		X509CRL x509CRL = null;
		X509Certificate tempTrustedCert = null;
		Principal trustedPrincipal = null;
		PublicKey trustedPublicKey = null;
		boolean cachedCRLApplies = false;

		//a CA certificate whose key usage does not allow CRL signing is left to the distribution points
		boolean[] keyUsage = CertPathUtil.getKeyUsage(cert);
		if (currentCertIndex != 0 && isCA && (keyUsage != null && !keyUsage[6])) {
			return 2001;
		}

		int crsCheck = 2001;
		// The anchor is either a certificate or a name and key pair. Both forms give the principal
		// to look up and the key to verify CRLs with.
		if ((tempTrustedCert = trustAnchor.getTrustedCert()) != null) {
			if (!(tempTrustedCert instanceof X509CertImpl)) {
				try {
					// The certificate is re-encoded as X509CertImpl so that getSubjectDN yields
					// the same principal type as the cache keys.
					tempTrustedCert = new X509CertImpl(tempTrustedCert.getEncoded());
				} catch (java.security.cert.CertificateException ce) {
					throw new java.security.cert.CertPathValidatorException(
							ce.getMessage());
				}
			}
			trustedPrincipal = tempTrustedCert.getSubjectDN();
			trustedPublicKey = tempTrustedCert.getPublicKey();
		} else {

			try {
				trustedPrincipal = new X500Name(trustAnchor.getCAName());
			} catch (IOException ioe) {
				// shouldn't really happen, but return 2001 for it
				return crsCheck;
			}
			trustedPublicKey = trustAnchor.getCAPublicKey();
		}

		BigInteger certSerialNumber = cert.getSerialNumber();

		if ((crlArray = getCRLCache(trustedPrincipal)) != null) {
			//skip CRLs that have expired or do not verify with the trusted key
			for (Iterator it = crlArray.iterator(); it.hasNext();) {
				x509CRL = (X509CRL) it.next();
				Date d;

				d = x509CRL.getNextUpdate();
				// A CRL whose nextUpdate has passed is skipped; the current time is used here, not
				// validationDate.
				if (d != null && d.before(new Date())) {
					continue;
				}
				try {
					x509CRL.verify(trustedPublicKey);
					if (! cachedCRLApplies) cachedCRLApplies = true;
				} catch (Exception ex) {
					continue;
				}

				byte[] idpExtValue = x509CRL.getExtensionValue("2.5.29.28");

				if (idpExtValue != null) {
					//a CRL scoped to the other kind of certificate does not count
					try {
						DerValue derValue = new DerValue(idpExtValue);
						byte[] octVal = derValue.getOctetString();
						IssuingDistributionPointExtension idpExt =
							new IssuingDistributionPointExtension(octVal);
						if (isCA) {
							if (((Boolean) idpExt.get("user_certs_only")).booleanValue()) {
								cachedCRLApplies = false;
								continue;
							}
						} else if (((Boolean) idpExt.get("ca_certs_only")).booleanValue()) {
							cachedCRLApplies = false;
							continue;
						}
					} catch (IOException ioe) {
						//unreadable extension, the CRL is used as is
					}
				}

				X509CRLEntryImpl revokedEntry = (X509CRLEntryImpl)x509CRL.getRevokedCertificate(certSerialNumber);
				if (revokedEntry != null) {
					int crlReason;
					byte[] extData = revokedEntry.getExtensionValue("2.5.29.21");
					CRLReasonCodeExtension crlReasonCodeExt;
					if (extData != null) {
						try {
							crlReasonCodeExt = new CRLReasonCodeExtension(Boolean.FALSE, extData);
							int crlReasonVal = ((Integer) crlReasonCodeExt.get("reason")).intValue();

							// For example, reason 1 (keyCompromise) gives 1001 and reason 6
							// (certificateHold) gives 1006, matching the messages in check.
							// Reasons above 6 fall into the internal error message.
							crlReason = 1000 + crlReasonVal;
						} catch (IOException ioe) {
							crlReason = 2002;
						}
					} else {
						crlReason = 2002;
					}
					return crlReason;
				} else {
					byte[] deltaCrlExtValue =
						x509CRL.getExtensionValue("2.5.29.27");
					if (deltaCrlExtValue != null) {
						try {
							DerValue derValue = new DerValue(deltaCrlExtValue);
							byte[] deltaCrlIndicator = derValue.getOctetString();
							new DeltaCRLIndicatorExtension(Boolean.TRUE, deltaCrlIndicator);

						} catch (IOException dce) {
							//a delta CRL alone cannot give the status either way
						}
						cachedCRLApplies = false;
					}
				}
			}

			// 2000 only when the last CRL examined verified, applied to this kind of certificate,
			// and was not a delta. Otherwise 2001 lets step 2 try the distribution points.
			if (cachedCRLApplies) {
				crsCheck = 2000; //its success
			}
		}
		return crsCheck;
	}

	ArrayList getCRLCache(Principal trustedPrincipal) {
		ArrayList crlArray = null;
		// The direct hash lookup can miss when the key and the argument are different Principal
		// implementations of the same name, so a linear scan with equals follows.
		crlArray = (ArrayList) CRLCache.get(trustedPrincipal);
		if (crlArray != null)
			return crlArray;

		Enumeration e = CRLCache.keys();
		Principal tempPrincipal;

		while (e.hasMoreElements()) {
			tempPrincipal = (Principal) e.nextElement();
			if (tempPrincipal.equals(trustedPrincipal)) {
				crlArray = (ArrayList) CRLCache.get(tempPrincipal);
				break;
			}
		}
		return crlArray;
	}

	/*
	 * this takes all CDPs from a cert and processes them until the user reasons
	 * are all covered, or a CDP returns a status other than 2000 or 2001
	 * (a revocation or an error). If the reasons are not all covered, 2001 is returned
	 * in place of success.
	 */

	static int processDistributionPoints(DistributionPoint[] crlDistPoints,
			X509Certificate x509Cert, Collection willBeTrusted, Collection certStores,
		boolean useDeltas, Collection trustedCACerts, boolean isCA, Date validationDate,
			boolean[] userReasonsMask, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		int crsCheckStatus = 2000; //assume success
		CompositeCRL compositeCRL = null;
		// Nine entries, one per reason bit. It starts empty and is grown by unionReasons each time
		// a distribution point's CRL applies.
		boolean[] interimRMask =
		{ false, false, false, false, false, false, false, false, false };
		boolean[] reasonsMask = interimRMask;

		// Stops once all user reasons are covered or a status other than 2000 or 2001 (a
		// revocation or an error) appears.
		for (int i = 0; i < crlDistPoints.length &&
		!(CertPathUtil.allUserReasonsSatisfied(userReasonsMask,
				reasonsMask)) &&
				((crsCheckStatus == 2000) || (crsCheckStatus == 2001)); i++) {

			boolean[] reasonFlags;
			try {
				ReasonFlags distReasons = crlDistPoints[i].getReasons();
				// A distribution point without a reasons field covers every reason, so all ten
				// flags are set.
				if (distReasons == null) {
					reasonFlags = new boolean[10];
					Arrays.fill(reasonFlags, true);
				} else {
					reasonFlags =
							(distReasons.getReasonFlags()).toBooleanArray();
				}
			} catch (IOException ioe) {
				throw new java.security.cert.CertPathValidatorException(
						"An internal error has occurred in processing the certificate.",
						ioe);
			}

			compositeCRL = getCompositeCRLFromDP(crlDistPoints[i], x509Cert,
					willBeTrusted, certStores, useDeltas, trustedCACerts, isCA,
					validationDate, reasonFlags, sigProvider);

			if (compositeCRL == null) {
				continue;
			}

			boolean[] interimReasonsMask = compositeCRL.getReasons();

			try {
				// Only the reasons both the CRL and this distribution point cover count toward the
				// mask.
				CertPathUtil.intersectReasons(interimReasonsMask, reasonFlags);

				if (!(CertPathUtil.interimContainMoreReasons(
						interimReasonsMask, reasonsMask))) {
					throw new java.security.cert.CertPathValidatorException(
							"Interim Reasons Mask did not contain more reaons than reasons mask ");
				}
				Principal dnCRL =
						CertPathUtil.findDNCRLIssuer(crlDistPoints[i].getIssuer());
				// The CRL counts only when its issuer matches the distribution point's CRL issuer
				// or, without one, the certificate's issuer. A mismatching CRL changes neither the
				// status nor the mask.
				if (dnCRL != null) {
					if (dnCRL.equals(compositeCRL.getIssuerName())) {
						crsCheckStatus =
								compositeCRL.getStatus(x509Cert.getSerialNumber(),
										validationDate);
						CertPathUtil.unionReasons(reasonsMask, interimReasonsMask);
					}
				} else {
					if (x509Cert.getIssuerDN().equals(
							compositeCRL.getIssuerName())) {
						crsCheckStatus = compositeCRL.getStatus(
								x509Cert.getSerialNumber(), validationDate);
						CertPathUtil.unionReasons(reasonsMask, interimReasonsMask);
					}
				}
			} catch (IOException ioe) {
				//unreadable CRL issuer, this CDP is skipped
			} catch (GeneralNamesException gne) {
				//unreadable CRL issuer, this CDP is skipped
			}
		}


		// A loop that ended with 2000 but without covering every user reason cannot claim success.
		if (crsCheckStatus == 2000) { //we came from a non-standard quit
			if (!(CertPathUtil.allUserReasonsSatisfied(userReasonsMask,
					reasonsMask))) {
				//then we have not checked all cdps, and so return 2001
				crsCheckStatus = 2001;
			}
		}

		return crsCheckStatus;

	}


	/**
	 * Looks up the composite CRL of one distribution point, either by its URI
	 * or by its directory name.
	 */
	static CompositeCRL getCompositeCRLFromDP(
			DistributionPoint currentCDP, X509Certificate x509Cert,
			Collection willBeTrusted, Collection certStores,
			boolean useDeltas, Collection trustedCACerts,
			boolean isCA, Date validationDate, boolean[] reasonFlags,
			String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		Principal crlIssuer = null;
		GeneralName gn = null;
		String cdpURL = null;
		CompositeCRL compositeCRL = null;

		GeneralNames issuer = null;
		try {
			issuer = currentCDP.getIssuer();
		} catch (IOException ioe) {
			//no usable CRL issuer, the cert issuer is used below
		} catch (GeneralNamesException gne) {
			//no usable CRL issuer, the cert issuer is used below
		}
		// Without a directory name CRL issuer in the distribution point, the CRL is expected from
		// the certificate's issuer.
		if ((crlIssuer = CertPathUtil.findDNCRLIssuer(issuer)) == null) {
			crlIssuer = x509Cert.getIssuerDN();
		}

		GeneralNames genNames = null;
		try {
			genNames = (GeneralNames)currentCDP.getName();
			gn = CertPathUtil.getSupportedNameObjectFromGeneralNames(genNames);
		} catch (IOException ioe) {
			//no usable name, this CDP gives no CRL
		} catch (GeneralNamesException gne) {
			//no usable name, this CDP gives no CRL
		}

		if (gn != null) {
			// Only URI and directory names are handled. Any other name type gives null and the
			// distribution point is skipped by the caller.
			if (gn.getType() == com.ibm.security.x509.GeneralNameInterface.NAME_URI) {
				cdpURL = CertPathUtil.stripJunk(gn.toString());
				compositeCRL =
					getCompositeCRLByDPName(cdpURL, crlIssuer, certStores,
							useDeltas, willBeTrusted, trustedCACerts, isCA,
							validationDate, sigProvider);
				if (compositeCRL != null) {
					X509Certificate crlIssuerCert =
						compositeCRL.getIssuerCertificate();
					// A cached composite CRL is only returned when its issuer chains to the path
					// being validated or to a trusted anchor.
					if (!(isIssuerTrusted(crlIssuerCert, willBeTrusted, trustedCACerts, sigProvider))) {
						compositeCRL = null;
					}
				}
			} else if (gn.getType() == com.ibm.security.x509.GeneralNameInterface.NAME_DIRECTORY) {
				String cdpDirName = gn.toString();
				compositeCRL = getCompositeCRLByIssuerName(cdpDirName,
						validationDate, certStores, reasonFlags, false, isCA,
						willBeTrusted, trustedCACerts, useDeltas, sigProvider);
			}
		}
		return compositeCRL;
	}

	/**
	 * This method will look up or create a composite crl according to
	 * whether the url is http or ldap, and store newly created ones in the caches.
	 */
	static CompositeCRL getCompositeCRLByDPName(
			String cdpURL, Principal crlIssuer, Collection certStores,
			boolean useDeltas, Collection willBeTrusted, Collection trustedCACerts,
			boolean isCA, Date validationDate, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		Hashtable comCRLTable = null;
		int crsCheckStatus = 0;
		String searchKey = cdpURL;
		CompositeCRL temporaryCompositeCRL = null;
		CompositeCRL theCompositeCRL = null;
		CompositeCRL[] compositeCRLs = null;

		//look for composite CRL in composite cache
		if (isCA) {
			// CA and end entity certificates use separate caches, keyed by the distribution point
			// URL, since ARLs and CRLs can differ for one URL.
			comCRLTable = CompositeCRL.CAcompositeCRLHashtable;
		} else {
			comCRLTable = CompositeCRL.EEcompositeCRLHashtable;
		}

		if ((temporaryCompositeCRL = ((CompositeCRL) comCRLTable.get(searchKey))) !=
			null) {
			// A cached entry whose nextUpdate is not after validationDate is refreshed first. It
			// is used only if the update returns 1001 or 1002; otherwise null is returned and the
			// caller skips this distribution point.
			if (((temporaryCompositeCRL.getNextUpdate().compareTo(validationDate)) <= 0)) {
				if (CertPathUtil.isHTTPURI(cdpURL)) {
					X509CRL newX509CRL = getCRLWithHttp(cdpURL);
					if (newX509CRL != null) {
						crsCheckStatus =
								temporaryCompositeCRL.update(newX509CRL,
										validationDate, sigProvider);
					}
				} else if (CertPathUtil.isLDAPURI(cdpURL)) {
					crsCheckStatus =
							updateCompositeCRL(cdpURL, temporaryCompositeCRL,
									useDeltas, isCA, validationDate, sigProvider);
				}
				//only a successful update keeps the expired cache entry usable
				if (crsCheckStatus == 1001
						|| crsCheckStatus == 1002) {
					theCompositeCRL = temporaryCompositeCRL;
				}
			} else {
				theCompositeCRL = temporaryCompositeCRL;
			}
		} else if (theCompositeCRL == null) {
			//not in cache so create the crl
			if (CertPathUtil.isHTTPURI(cdpURL)) {
				// Slot 0 holds the CA composite and slot 1 the end entity composite. An HTTP URL
				// yields one CRL, so the same object fills both slots.
				compositeCRLs = new CompositeCRL[2];
				X509CRL newestX509CRL = getCRLWithHttp(cdpURL);
				if (newestX509CRL != null) {
					theCompositeCRL = new CompositeCRL(null);
					theCompositeCRL.update(newestX509CRL);
					X509Certificate crlIssuerCert = null;
					try {
						crlIssuerCert =
							CertPathUtil.findIssuerOfCRL(newestX509CRL,
									willBeTrusted, trustedCACerts, certStores, sigProvider);
					} catch (CertificateNotYetValidException cnvx) {
						//not fatal, since this only stops processing
						//the DP in question but another DP may be valid
						crlIssuerCert = null;
					}

					// Without a found issuer the new CRL is discarded. With an issuer that is not
					// trusted, the slots stay null, so nothing is cached or returned.
					if (crlIssuerCert == null) {
						theCompositeCRL = null;
					} else {
						theCompositeCRL.setIssuerCertificate(crlIssuerCert);
						if (isIssuerTrusted(crlIssuerCert, willBeTrusted, trustedCACerts, sigProvider)) {
							compositeCRLs[0] = theCompositeCRL;
							compositeCRLs[1] = theCompositeCRL;
						}
					}
				}
			} else if (CertPathUtil.isLDAPURI(cdpURL)) {
				compositeCRLs =
					createCompositeCRLWithDPName(cdpURL, willBeTrusted, certStores, sigProvider);
			}
			//update the cache with the crl if it is valid
			if (compositeCRLs[0] != null && isCA) {
				CompositeCRL.CAcompositeCRLHashtable.put(searchKey,
						compositeCRLs[0]);
			}
			if (compositeCRLs[1] != null && !isCA) {
				CompositeCRL.EEcompositeCRLHashtable.put(
						searchKey, compositeCRLs[1]);
			}
			if (isCA) {
				theCompositeCRL = compositeCRLs[0];
			} else if (!isCA) {
				theCompositeCRL = compositeCRLs[1];
			}
		}

		return theCompositeCRL;
	}


	/**
	 * Creates an ARL and CRL from LDAP
	 * @param cdpURL the ldap distribution point
	 * @return the ARL and CRL composite crls, either of which may be null
	 * @throws CertPathValidatorException
	 */
	static CompositeCRL[] createCompositeCRLWithDPName(
			String cdpURL, Collection willBeTrusted, Collection certStores, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		X509CRLImpl newCRL = null;
		X509CRLImpl newARL = null;
		CompositeCRL compositeCRL1 = null;
		CompositeCRL compositeCRL2 = null;
		CompositeCRL[] compositeCRLs = new CompositeCRL[2];
		String[] ldapCDPInfo = getLDAPURLAndDN(cdpURL);
		Object[] crlInfo;

		// Both the context and the DN must have parsed, otherwise both composites are null.
		if (ldapCDPInfo[0] != null && ldapCDPInfo[1] != null) {
			DirContext ictx =
				CertPathUtil.getDirContext(ldapCDPInfo[0]); //nameOfContext
			crlInfo =
					CertPathUtil.retrieveCRLs(ictx, ldapCDPInfo[1], CRSChecker.allCRLAttrIDArray);
			// retrieveCRLs gives the ARL at index 0, the CRL at index 1 and the CA certificate at
			// index 2, in the order of allCRLAttrIDArray.
			newARL = (X509CRLImpl) crlInfo[0];
			X509Certificate issuerCert = (X509Certificate) crlInfo[2];
		  	compositeCRL1 = createOneCompositeCRL(ldapCDPInfo[1], willBeTrusted, certStores,
		  			newARL, issuerCert, sigProvider);
			newCRL = (X509CRLImpl) crlInfo[1];
		  	compositeCRL2 = createOneCompositeCRL(ldapCDPInfo[1], willBeTrusted, certStores,
		  			newCRL, issuerCert, sigProvider);

		}
		compositeCRLs[0] = compositeCRL1;
		compositeCRLs[1] = compositeCRL2;
		return compositeCRLs;
	}

	/**
	 * Method getCRLWithHttp
	 * @param cdpURL
	 * @return the CRL, or null if it could not be retrieved
	 */
	static X509CRL getCRLWithHttp(String cdpURL) {

		java.net.URL newURL = null;
		java.net.HttpURLConnection con = null;
		X509CRL newCRL = null;

		try {
			newURL = new java.net.URL(cdpURL);
			// The named provider must be installed. Without it NoSuchProviderException is caught
			// and null returned.
			CertificateFactory crlCertFactory = (java.security.cert.CertificateFactory.getInstance("X.509", "IBMCertPath"));
			con = (java.net.HttpURLConnection) newURL.openConnection();
			newCRL =
				(X509CRL) (crlCertFactory.generateCRL(con.getInputStream()));

		} catch (java.net.MalformedURLException muex) {
			// Every retrieval failure gives null, and the caller treats it as no CRL from this
			// point; details are printed only with certpath debugging on.
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				muex.printStackTrace();
			}
		} catch (java.security.cert.CRLException ce) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				ce.printStackTrace();
			}
		} catch (java.security.cert.CertificateException cex) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				cex.printStackTrace();
			}
		} catch (java.io.IOException ioex) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				ioex.printStackTrace();
			}
		} catch (java.security.NoSuchProviderException nspe) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				nspe.printStackTrace();
			}
		}
		return newCRL;
	}

	/**
	 * Method createOneCompositeCRL
	 * @param cdpURL is actually the crlIssuer
	 * @param certStores
	 * @param newCRL
	 * @param issuerCert
	 * @return the composite crl, or null if no issuer of the crl was found
	 * @throws CertPathValidatorException
	 */
	static CompositeCRL createOneCompositeCRL(
			String cdpURL, Collection willBeTrusted, Collection certStores, X509CRLImpl newCRL,
			X509Certificate issuerCert, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		X509Certificate crlIssuerCert = null;
		CompositeCRL newCompositeCRL = null;
		if (newCRL != null) {
			if (issuerCert != null) {
				if (!(issuerCert instanceof X509CertImpl)) {
					try {
						issuerCert = new X509CertImpl(issuerCert.getEncoded());
					} catch (CertificateException ce) {
						throw new java.security.cert.CertPathValidatorException(
								ce.getMessage());
					}
				}
				// Zero from verifyCRLIssuer means the CRL verified with this key.
				// Integer.MAX_VALUE marks a not-yet-valid issuer as failed, so the search below
				// runs.
				int verified = 0;
				try {
					verified = CertPathUtil.verifyCRLIssuer(newCRL, issuerCert.getPublicKey(),
									issuerCert.getSubjectDN(), sigProvider);

				} catch (CertificateNotYetValidException e) {
					verified = Integer.MAX_VALUE;

				}
				if ( verified == 0 )
					{
					crlIssuerCert = issuerCert;
					}
				}

			// When the directory certificate is absent or did not verify, the issuer is searched
			// in the path and the cert stores, with no anchors passed.
			if (crlIssuerCert == null) {
				try {
					crlIssuerCert =
						CertPathUtil.findIssuerOfCRL(newCRL, willBeTrusted, null,
								certStores, sigProvider);

				} catch (CertificateNotYetValidException cnvx) {
					crlIssuerCert = null;
				}
			}
			if (crlIssuerCert != null) {

				newCompositeCRL = new CompositeCRL(cdpURL);
				newCompositeCRL.update(newCRL);
				newCompositeCRL.setIssuerCertificate(crlIssuerCert);
			}
		}


		return newCompositeCRL;
	}

	/**
	 * Updates a cached composite crl from LDAP: the ARL for a CA, otherwise
	 * the delta CRL (if deltas are used) and then the base CRL when the delta
	 * update did not succeed.
	 * @throws CertPathValidatorException
	 */
	static int updateCompositeCRL(
			String cdpURL, CompositeCRL compositeCRL, boolean useDeltas,
			boolean isCA, Date validationDate, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		String[] ldapCDPInfo = null;
		int crlUpdateStatus = 0;

		ldapCDPInfo = getLDAPURLAndDN(cdpURL);
		if (ldapCDPInfo[0] != null && ldapCDPInfo[1] != null) {
			DirContext ictx = CertPathUtil.getDirContext(ldapCDPInfo[0]);

			if (isCA) {
				crlUpdateStatus =
						retrieveBaseCRL(compositeCRL, ictx, ldapCDPInfo[1], CRSChecker.baseARLAttrIDArray,
								validationDate, sigProvider);

			} else if (!isCA) {
				// A successful delta update (1001) is enough. Any other status falls back to
				// fetching the base CRL.
				if (useDeltas) {
					crlUpdateStatus =
							retrieveDeltaCRL(compositeCRL, ictx, ldapCDPInfo[1], CRSChecker.deltaCRLAttrIDArray,
									validationDate, sigProvider);
					//unless the delta update succeeded, move on to the base CRL
					if (crlUpdateStatus != 1001) {
						crlUpdateStatus =
								retrieveBaseCRL(compositeCRL, ictx, ldapCDPInfo[1], CRSChecker.baseCRLAttrIDArray,
										validationDate, sigProvider);

					}
				} else {
					crlUpdateStatus =
							retrieveBaseCRL(compositeCRL, ictx, ldapCDPInfo[1], CRSChecker.baseCRLAttrIDArray,
									validationDate, sigProvider);

				}
			}
		}
		return crlUpdateStatus;
	}


	/**
	 * Looks up the composite crl of a directory name distribution point in the cache
	 */
	static CompositeCRL getCompositeCRLByIssuerName(
			String cdpIssuerDN, Date validationDate, Collection certStores,
		boolean[] reasonFlags, boolean opensslIssuerMatch, boolean isCA,
		Collection willBeTrusted, Collection trustedCACerts, boolean useDeltas, String sigProvider) throws CertPathValidatorException {

		CompositeCRL compositeCRL = null;
		boolean findFirstOnly = true;

		// The cert stores are consulted only when the cache has no entry for this issuer name yet.
		// The cache is read again afterwards, so entries the stores added are seen.
		compositeCRL =
				getFirstFindFromCache(cdpIssuerDN, reasonFlags, isCA);

		if (compositeCRL == null) {
			getStatusFromCertStores(cdpIssuerDN, isCA, validationDate, certStores,
					reasonFlags, findFirstOnly, willBeTrusted, trustedCACerts, useDeltas, sigProvider);
			//set the return value to the first composite crl found that covers the reasons
			compositeCRL =
					getFirstFindFromCache(cdpIssuerDN, reasonFlags, isCA);
		}
		return compositeCRL;
	}

	/**
	 *
	 * @param cdpIssuerDN
	 * @param reasonFlags contains the reasons to search for
	 * @param isCA selects the CA or the EE cache
	 * @return the first CRL found that matches the reason flags
	 */

	static CompositeCRL getFirstFindFromCache(
			String cdpIssuerDN, boolean[] reasonFlags, boolean isCA) {

		Hashtable secondLevelCompositeCRLTable = null;
		CompositeCRL compositeCRL = null;

		if (isCA) {
			secondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.CAcompositeCRLHashtable.get(cdpIssuerDN);
		} else {
			secondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.EEcompositeCRLHashtable.get(cdpIssuerDN);
		}
		if (secondLevelCompositeCRLTable != null) {
			synchronized (secondLevelCompositeCRLTable) {
				Enumeration e = secondLevelCompositeCRLTable.elements();
				while (e.hasMoreElements()) {
					compositeCRL = (CompositeCRL) e.nextElement();
					// The first composite whose reasons cover the minimal user reasons wins; if
					// none does, the loop ends with null.
					boolean minReasonsSatisfied =
							CertPathUtil.minimalUserReasonsSatisfied(reasonFlags,
									compositeCRL.getReasons());
					if (minReasonsSatisfied) {
						break;
					} else {
						compositeCRL = null;
					}
				}
			}
		}

		return compositeCRL;

	}

	/**
	 * Gets the revocation status of the cert from the cached composite crls of its issuer,
	 * filling the caches from the cert stores when the cache gives no answer.
	 * @param currentCert
	 * @param willBeTrusted
	 * @param certStores
	 * @param useDeltas
	 * @param trustedCACerts
	 * @param isCA
	 * @param validationDate
	 * @param reasonFlags
	 * @return the revocation status code
	 * @throws CertPathValidatorException
	 */
	static int processIssuerName(
			X509Certificate currentCert, Collection willBeTrusted, Collection certStores,
		boolean useDeltas, Collection trustedCACerts, boolean isCA,
		Date validationDate, boolean[] reasonFlags, String sigProvider) throws java.security.cert.CertPathValidatorException {

		Hashtable secondLevelCompositeCRLTable = null;
		int crsReturnCode = 0;
		String cdpIssuerDN = currentCert.getIssuerDN().toString();

		crsReturnCode = 2001;
		if (isCA) {
			secondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.CAcompositeCRLHashtable.get(cdpIssuerDN);
		} else {
			secondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.EEcompositeCRLHashtable.get(cdpIssuerDN);
		}
		if (secondLevelCompositeCRLTable != null) {
			crsReturnCode = getCRSFromCache(secondLevelCompositeCRLTable,
					validationDate, currentCert.getSerialNumber(), reasonFlags);
		}

		// A cache that gives no answer is filled from the cert stores and searched again. The
		// refilled table is the one for the certificate's kind, CA or end entity.
		if (crsReturnCode == 2001) {

			Object[] statusArray =
					getStatusFromCertStores(cdpIssuerDN, isCA, validationDate,
							certStores, reasonFlags, true, willBeTrusted, trustedCACerts, useDeltas, sigProvider);

			if (isCA) {
				secondLevelCompositeCRLTable =
						(Hashtable) statusArray[0];
			} else {
				secondLevelCompositeCRLTable =
						(Hashtable) statusArray[1];
			}
			crsReturnCode =
					getCRSFromCache(secondLevelCompositeCRLTable,
							validationDate,
							currentCert.getSerialNumber(), reasonFlags);

		}
		return crsReturnCode;
	}

	/**
	 *  This method goes through the composite crls of a cache table to get the status
	 *  of a particular certificate, until the reasons are all covered
	 */
	static int getCRSFromCache(
			Hashtable hashTableToBeSearched, Date validationDate,
		BigInteger serialNumber, boolean[] reasonFlags) throws java.security.cert.CertPathValidatorException {

		CompositeCRL thisCompositeCRL = null;
		boolean[] foundCRLsReasonsMask =
			{ false, false, false, false, false, false, false, false, false };
		int crsReturnCode = 2001;

		for (Enumeration e2nd = hashTableToBeSearched.elements(); e2nd.hasMoreElements(); ) {
			thisCompositeCRL = (CompositeCRL) e2nd.nextElement();
			crsReturnCode =
					thisCompositeCRL.getStatus(serialNumber, validationDate);
			// 2000 and 2001 keep the search going until the covered reasons satisfy reasonFlags.
			// The last composite's status is what is returned.
			if (crsReturnCode == 2001 || crsReturnCode == 2000) {
				CertPathUtil.unionReasons(foundCRLsReasonsMask,
						thisCompositeCRL.getReasons());
				if (CertPathUtil.allUserReasonsSatisfied(reasonFlags,
						foundCRLsReasonsMask)) {
					break;
				}
			} else {
				//a revocation found in one crl must not be overwritten by the next one
				break;
			}
		}
		return crsReturnCode;
	}

	static Object[] getStatusFromCertStores(
			String cdpIssuerDN, boolean isCA, Date validationDate,
		Collection certStores, boolean[] reasonFlags, boolean findFirstOnly,
		Collection willBeTrusted, Collection trustedCACerts, boolean useDeltas, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		Hashtable secondLevelCompositeCRLTable = null;

		//synchronized so that concurrent callers share one second level table
		synchronized (CompositeCRL.CAcompositeCRLHashtable) {
			secondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.CAcompositeCRLHashtable.get(cdpIssuerDN);

			if (secondLevelCompositeCRLTable == null) {
				secondLevelCompositeCRLTable = new Hashtable();
				CompositeCRL.CAcompositeCRLHashtable.put(cdpIssuerDN,
						secondLevelCompositeCRLTable);
			}
		}

		Hashtable eeSecondLevelCompositeCRLTable = null;
		// Need to synchronize our access to the EE hashtable as well
		synchronized (CompositeCRL.EEcompositeCRLHashtable) {
			eeSecondLevelCompositeCRLTable =
					(Hashtable) CompositeCRL.EEcompositeCRLHashtable.get(cdpIssuerDN);
			if (eeSecondLevelCompositeCRLTable == null) {
				eeSecondLevelCompositeCRLTable = new Hashtable();
				CompositeCRL.EEcompositeCRLHashtable.put(cdpIssuerDN,
						eeSecondLevelCompositeCRLTable);
			}
		}

		updateCachesFromCertStores(cdpIssuerDN, isCA, validationDate,
				certStores, secondLevelCompositeCRLTable,
				eeSecondLevelCompositeCRLTable, reasonFlags, findFirstOnly, willBeTrusted, trustedCACerts, useDeltas, sigProvider);


		Object[] statusAndEECRSHashtables =
		{ secondLevelCompositeCRLTable, eeSecondLevelCompositeCRLTable };
		return statusAndEECRSHashtables;
	}

	/**
	 * update the caches from the CertStores
	 */
	static void updateCachesFromCertStores(
			String cdpIssuerDN, boolean isCA,
			Date validationDate, Collection certStores,
			Hashtable CAHashtable, Hashtable EEHashtable, boolean[] reasonFlags, boolean checkFullExtent, Collection willBeTrusted, Collection trustedCACerts, boolean useDeltas, String sigProvider)
	throws CertPathValidatorException {

		boolean[] interimRMask =
		{ false, false, false, false, false, false, false, false, false };
		boolean[] foundCRLsReasonsMask = interimRMask;

		X509CRLSelector x509CRLSelector = new X509CRLSelector();

		try {
			// An issuer name the selector cannot parse leaves the caches unchanged.
			x509CRLSelector.addIssuerName(cdpIssuerDN);
		} catch (IOException ie) {
			return;
		}

		Vector baseAndDeltaVector = new Vector();

		certStoreLoop: for (Iterator it = certStores.iterator(); it.hasNext();) {
			CertStore currentCertStore = (CertStore) it.next();
			Collection crlCollection = null;

			try {
				crlCollection = currentCertStore.getCRLs(x509CRLSelector);
			} catch (CertStoreException cse) {
				// this store is skipped
			}

			if (crlCollection != null) {
				Object curCollectionObject;
				for (Iterator it2nd =
					crlCollection.iterator(); it2nd.hasNext();) {
					curCollectionObject = it2nd.next();
					// Base CRLs become composites now. Deltas are held back and applied after all
					// stores are read, since their base may come from a later store.
					if (!(CompositeCRL.isDeltaCRL((X509CRL) curCollectionObject))) {
						CompositeCRL thisCompositeCRL = createCompositeCRL(EEHashtable,
								CAHashtable, (X509CRL) curCollectionObject,
								certStores, willBeTrusted, trustedCACerts, sigProvider);
						if ( thisCompositeCRL != null ) {
							if ((isCA && thisCompositeCRL.isTypeCA()) || (!isCA && thisCompositeCRL.isTypeEE())) {
								CertPathUtil.unionReasons(foundCRLsReasonsMask,
										thisCompositeCRL.getReasons());
								// In full extent mode the search stops only when all reasons are
								// covered and the last composite is still current at
								// validationDate. Otherwise covering the minimal reasons is
								// enough.
								if (checkFullExtent) {
									if (CertPathUtil.allUserReasonsSatisfied(reasonFlags,
											foundCRLsReasonsMask) && thisCompositeCRL.getNextUpdate().compareTo(validationDate) > 0) {
										break certStoreLoop;
									}
								} else {
									if (CertPathUtil.minimalUserReasonsSatisfied(reasonFlags,
											foundCRLsReasonsMask)) {
										break certStoreLoop;
									}
								}
							}
						}

					} else {
						//delta CRLs are applied to the cached composite crls below
						baseAndDeltaVector.add(curCollectionObject);
					}
				}
			}
		}

		Hashtable useTable = null;
		if (isCA) {
			useTable = CAHashtable;
		} else {
			useTable = EEHashtable;
		}
		for (Iterator it2nd =
			baseAndDeltaVector.iterator();
		it2nd.hasNext();
		) {
			X509CRL deltaCRL = (X509CRL) it2nd.next();
			CompositeCRL eECompositeCRL = null;
			// A delta is applied to the composite stored under its CRL number; deltas with no
			// matching base are dropped.
			if ((eECompositeCRL = (CompositeCRL) useTable.get(CompositeCRL.getCRLNumber(deltaCRL))) ==
				null) {
				continue;
			} else {
				eECompositeCRL.refresh(deltaCRL);
			}
		}
	}

	/**
	 * Creates a composite crl for the given CRL and, if its issuer is trusted,
	 * stores it in the EE and/or CA table when not already present there.
	 * @return the created composite crl, or null if it was already cached or no issuer was found
	 * @throws CertPathValidatorException
	 */
	static CompositeCRL createCompositeCRL(Hashtable EECompositeCRLHashtable, Hashtable CACompositeCRLHashtable, X509CRL currentCRL, Collection certStores, Collection willBeTrusted, Collection trustedCerts, String sigProvider)
	throws java.security.cert.CertPathValidatorException {

		CompositeCRL bestCompositeCRL = null;
		CompositeCRL createdCompositeCRL = new CompositeCRL(null);
		createdCompositeCRL.update(currentCRL);

		//if this already exists in the CA or EE hash table then continue on
		BigInteger infoInteger = createdCompositeCRL.getNumber();

		boolean isEE = false;
		boolean isCA = false;

		if (createdCompositeCRL.isTypeEE()) {
			if ((EECompositeCRLHashtable.get(infoInteger)) == null) {
				isEE = true;
			}
		}
		if (createdCompositeCRL.isTypeCA()) {
			if ((CACompositeCRLHashtable.get(infoInteger)) == null) {
				isCA = true;
			}
		}

		if (isEE || isCA) {
			X509Certificate crlIssuerCert = null;
			try {
				crlIssuerCert =
					CertPathUtil.findIssuerOfCRL(currentCRL, willBeTrusted, trustedCerts, certStores, sigProvider);

			} catch (CertificateNotYetValidException cnvx) {
				crlIssuerCert = null;
			}

			if (crlIssuerCert != null) {
				createdCompositeCRL.setIssuerCertificate(crlIssuerCert);
				// An untrusted issuer still yields the composite to the caller, but it is not put
				// in either table.
				if (isIssuerTrusted(crlIssuerCert, willBeTrusted, trustedCerts, sigProvider)) {
					if (isEE) {
						EECompositeCRLHashtable.put(infoInteger,
								createdCompositeCRL);
					}
					if (isCA) {
						CACompositeCRLHashtable.put(infoInteger,
								createdCompositeCRL);
					}
				}
				bestCompositeCRL = createdCompositeCRL;
			}

		}

		return bestCompositeCRL;
	}


	static boolean isIssuerTrusted(X509Certificate theCert, Collection willBeTrusted, Collection trustedCerts, String sigProvider) {
		boolean trusted = false;

		if (!trusted) {
			TrustAnchor theAnchor = null;
			try {
				// Certificates of the path being validated are tried before the trusted anchors.
				theAnchor = CertPathUtil.findIssuer(theCert, willBeTrusted, sigProvider);
			} catch (CertPathValidatorException cpve) {
				//empty catch, failed to find issuer
			}
			if (theAnchor == null) {
				try {
					theAnchor = CertPathUtil.findIssuer(theCert, trustedCerts, sigProvider);
				} catch (CertPathValidatorException cpve) {
					//empty catch, failed to find issuer
				}
				if (theAnchor != null) {
					trusted = true;
				}
			} else {
				trusted = true;
			}
		}
		return trusted;
	}

	static int retrieveBaseCRL(CompositeCRL compositeCRL, DirContext ictx, String newCRLDN,
			String[] crlAttrIDArray, Date validationDate, String sigProvider) throws java.security.cert.CertPathValidatorException {
		Object[] crlInfo = CertPathUtil.retrieveCRLs(ictx, newCRLDN, crlAttrIDArray);
		return compositeCRL.updateBase((X509CRLImpl) crlInfo[0], validationDate, sigProvider);
	}


	static int retrieveDeltaCRL(CompositeCRL compositeCRL, DirContext ictx, String newDeltaCRLDN,
								String[] crlAttrIDArray, Date validationDate, String sigProvider) throws java.security.cert.CertPathValidatorException {
		Object[] crlInfo =
				CertPathUtil.retrieveCRLs(ictx, newDeltaCRLDN,
						crlAttrIDArray);

		return compositeCRL.updateDelta((X509CRLImpl) crlInfo[0], validationDate, sigProvider);
	}



	static String[] getLDAPURLAndDN(String cdpURL){
		String[] crlParts = new String[2];
		String urlPlusDN = cdpURL;
		try {
			CompositeName cn =
				new CompositeName(urlPlusDN);
			StringBuffer nameOfContextsb = new StringBuffer();
			nameOfContextsb.append(cn.get(0));
			nameOfContextsb.append("//");
			nameOfContextsb.append(cn.get(2));
			String nameOfContext = nameOfContextsb.toString();
			String DN = cn.getSuffix(3).toString();

			crlParts[0] = nameOfContext;
			crlParts[1] = DN;

		} catch (InvalidNameException inx) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				inx.printStackTrace();
			}
		} catch (NamingException nx) {
			if (debug != null) {
				System.out.println("Failed to retrieve CRL from " + cdpURL);
				nx.printStackTrace();
			}
		}
		// On a parse failure both entries stay null, which the callers check before connecting.
		return crlParts;
	}

	/**
	 * This method will pull out the IBMCollectionCertStores from the list of cert stores passed in
	 * @param csc
	 * @return Collection of IBMCollectionCertStores
	 */
	private static Collection getIBMCollectionCertStores(Collection csc) {
		Collection ibmCollectionCertStores = new Vector();
		CertStore currentCertStore = null;

		for (Iterator iter = csc.iterator(); iter.hasNext();) {
			currentCertStore = (CertStore)iter.next();
			if ( currentCertStore.getType().equals("Collection"))
				ibmCollectionCertStores.add(currentCertStore);
		}

		// An empty result is returned as null rather than as an empty collection.
		if (ibmCollectionCertStores.size() <= 0)
			ibmCollectionCertStores = null;

		return ibmCollectionCertStores;

	}

	private Hashtable setCRLCache(Collection certStoreColl) {
		CertStore currentCertStore = null;
		Principal tempPrincipal = null;
		Collection crlCollection = null;
		ArrayList storeArray = null;
		X509CRL currentCRLImpl = null;

		if (!certStoreColl.isEmpty()) {
			for (Iterator iter = certStoreColl.iterator(); iter.hasNext();) {
				crlCollection = null;
				currentCertStore = (CertStore)iter.next();
				// Collection stores give all their CRLs. LDAP stores are asked only for CRLs from
				// issuers of certificates in the path, and other store types are skipped.
				if (currentCertStore.getType().equals("Collection")) {
					try {
						crlCollection = currentCertStore.getCRLs(null);
					}  catch (CertStoreException cse) {
						//no crls in this store
						crlCollection = null;
					}
				}
				else if ( currentCertStore.getType().equals("LDAP")) {
					List ourCerts = certPath.getCertificates();
					if ( !ourCerts.isEmpty() ){
						X509CRLSelector x509CRLSelector =new X509CRLSelector();
						X509Certificate currentCert = null;
						String cdpIssuerDN= null;
						Iterator iterator = ourCerts.iterator();
						tempPrincipal = null;
						while (iterator.hasNext()) {
							currentCert = (X509Certificate)iterator.next();
							cdpIssuerDN = currentCert.getIssuerDN().toString();
							try {
								x509CRLSelector.addIssuerName(cdpIssuerDN);
							} catch (IOException ie) {
								//an unparsable issuer name is left out of the selector
							}
						}
						try {
							crlCollection = currentCertStore.getCRLs(x509CRLSelector);
						} catch (CertStoreException cse) {
							//no crls in this store
							crlCollection = null;
						}
					}
				}
				if (crlCollection != null) {
					currentCRLImpl = null;
					tempPrincipal = null;
					//populate this members Hashtable
					for (Iterator citer = crlCollection.iterator(); citer.hasNext();) {
						currentCRLImpl = (X509CRL)citer.next();
						// CRLs are re-encoded as X509CRLImpl so their issuer principals compare
						// equal to the ones checkCRLCache looks up. CRLs that cannot be re-encoded
						// are dropped.
						if (!(currentCRLImpl instanceof X509CRLImpl)) {
							try {
								currentCRLImpl = new X509CRLImpl(currentCRLImpl.getEncoded());
							} catch (CRLException cse) {
								//ignore it and move on
								continue;
							}
						}
						tempPrincipal = currentCRLImpl.getIssuerDN();

						// CRLs are grouped by issuer principal, in the order the stores returned
						// them.
						if ((storeArray = (ArrayList)CRLCache.get(tempPrincipal)) != null) {
							storeArray.add(currentCRLImpl);
							CRLCache.put(tempPrincipal, storeArray);
						} else {
							storeArray = new ArrayList();
							storeArray.add(currentCRLImpl);
							CRLCache.put(tempPrincipal, storeArray);
						}
					}
				}
			}
		}
		return CRLCache;
	}
}

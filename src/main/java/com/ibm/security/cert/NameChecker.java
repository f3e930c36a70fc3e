package com.ibm.security.cert;

import com.ibm.security.x509.OIDMap;

import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Name chaining of PKIX path validation, run on the certificates from the one next to the trust
 * anchor to the target: the issuer of each certificate must be the subject of the one before
 * it. A critical subject alternative name is accepted as processed.
 */
class NameChecker {

	/**
	 * A critical subject alternative name counts as processed and is removed from the unresolved
	 * set.
	 */
	static final String[] myExtensions = {
		OIDMap.getOID("x509.info.extensions.SubjectAlternativeName").toString() };

	private final CertPath certPath;
	private final int numberOfCerts;
	private Principal previousSubject;
	private int index;

	NameChecker(CertPath cp, String sigProviderName) {
		certPath = cp;
		numberOfCerts = cp.getCertificates().size();
	}

	void init(boolean forward) throws CertPathValidatorException {
		if (forward)
			throw new CertPathValidatorException("The direction of forward is not supported");
		previousSubject = null;
		// index counts down to 0 at the target, matching the certificate's position in the path.
		index = numberOfCerts;
	}

	void check(Certificate cert, Collection unresCritExts) throws CertPathValidatorException {
		X509Certificate x509Cert = (X509Certificate) cert;
		index--;
		// The first certificate has no predecessor, so its issuer is not compared here.
		if (previousSubject != null && !x509Cert.getIssuerDN().equals(previousSubject))
			throw new CertPathValidatorException("Certificate chaining error: the issuer (" + x509Cert.getIssuerDN()
					+ ") is not the subject of the previous certificate (" + previousSubject + ")",
					null, certPath, index, PKIXReason.NAME_CHAINING);
		// The next certificate's issuer must equal this subject under Principal.equals.
		previousSubject = x509Cert.getSubjectDN();
		CertPathUtil.removeExtensions(unresCritExts, myExtensions);
	}
}

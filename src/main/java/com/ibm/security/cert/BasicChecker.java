/*
 * Runs the basic per-certificate checks of reverse-order PKIX validation and keeps state between
 * calls, so init must come first, and only the reverse direction is accepted. After init, check
 * must run once for each certificate, from the one next to the anchor to the target. The first
 * call finds the issuing trust anchor. Each later call verifies the signature with the public key
 * saved by the call before, so the calls must follow the order of the chain. Every call then
 * removes the extensions it handled from the caller's set of unresolved critical extensions.
 */
package com.ibm.security.cert;

import com.ibm.security.x509.OIDMap;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * The basic checks of PKIX path validation, run on the certificates from the one next to the
 * trust anchor to the target: the first must be issued by one of the trust anchors, each
 * following one must be signed with the key of the one before it, each must be valid at the
 * validation date, and each but the target must be a CA certificate (basic constraints, path
 * length and, when key usage is given, keyCertSign).
 */
class BasicChecker {

	/**
	 * These are the OIDs of the basic constraints and key usage extensions, which check takes off
	 * the unresolved critical set because it processes them.
	 */
	static final String[] myExtensions = {
		OIDMap.getOID("x509.info.extensions.BasicConstraints").toString(),
		OIDMap.getOID("x509.info.extensions.KeyUsage").toString() };

	private final CertPath certPath;
	private final Set trustAnchors;
	private final Date validationDate;
	private final String sigProvider;
	private final int numberOfCerts;
	private TrustAnchor trustAnchor;
	private PublicKey workingPublicKey;
	private int maxPathLength;
	/**
	 * This is the position in the path of the certificate being checked. It starts at the count
	 * and drops before each check, so with three certificates the calls get 2, 1 and 0, the target
	 * being 0. Each exception reports this value.
	 */
	private int index;

	BasicChecker(CertPath cp, Set anchors, Date date, String sigProviderName) {
		certPath = cp;
		trustAnchors = anchors;
		validationDate = date;
		sigProvider = sigProviderName;
		numberOfCerts = cp.getCertificates().size();
	}

	void init(boolean forward) throws CertPathValidatorException {
		if (forward)
			throw new CertPathValidatorException("The direction of forward is not supported");
		trustAnchor = null;
		workingPublicKey = null;
		// Starting at the path size means the limit cannot run out on its own, since at most size
		// - 1 certificates lower it. Only a path length constraint can bring it down to 0.
		maxPathLength = numberOfCerts;
		index = numberOfCerts;
	}

	/** The trust anchor that issued the first certificate checked. */
	TrustAnchor getTrustAnchor() {
		return trustAnchor;
	}

	void check(Certificate cert, Collection unresCritExts) throws CertPathValidatorException {
		X509Certificate x509Cert = (X509Certificate) cert;
		index--;
		// A null anchor marks the first call since init. That certificate is matched against the
		// trust anchors rather than against a previous key.
		if (trustAnchor == null) {
			try {
				trustAnchor = CertPathUtil.findIssuer(x509Cert, trustAnchors, sigProvider);
			} catch (CertPathValidatorException cpve) {
				throw new CertPathValidatorException("The certificate issued by " + x509Cert.getIssuerDN()
						+ " is not trusted: " + cpve.getMessage(), cpve, certPath, index, PKIXReason.NO_TRUST_ANCHOR);
			}
		} else {
			try {
				// workingPublicKey was saved at the end of the previous call.
				CertPathUtil.verifySignature(x509Cert, workingPublicKey, sigProvider);
			} catch (CertificateNotYetValidException e) {
				throw new CertPathValidatorException("The signature of the certificate with subject ("
						+ x509Cert.getSubjectDN() + ") could not be verified: " + e.getMessage(),
						e, certPath, index, BasicReason.INVALID_SIGNATURE);
			}
		}

		try {
			x509Cert.checkValidity(validationDate);
		} catch (CertificateExpiredException e) {
			throw new CertPathValidatorException("The certificate with subject (" + x509Cert.getSubjectDN()
					+ ") has expired: " + e.getMessage(), e, certPath, index, BasicReason.EXPIRED);
		} catch (CertificateNotYetValidException e) {
			throw new CertPathValidatorException("The certificate with subject (" + x509Cert.getSubjectDN()
					+ ") is not yet valid: " + e.getMessage(), e, certPath, index, BasicReason.NOT_YET_VALID);
		}

		// Only certificates other than the target (index > 0) must be CAs and are held to the path
		// length and key usage rules.
		if (index > 0) {
			Object[] bc = CertPathUtil.getBasicConstraints(x509Cert);
			if (!((Boolean) bc[1]).booleanValue())
				throw new CertPathValidatorException("The certificate with subject (" + x509Cert.getSubjectDN()
						+ ") is not a CA certificate", null, certPath, index, PKIXReason.NOT_CA_CERT);
			// A self-issued certificate does not count against the limit. Example: a first CA with
			// path length 0 lowers the limit to min(2, 0) = 0, so a following non-self-issued CA
			// fails the test here.
			if (!x509Cert.getIssuerDN().equals(x509Cert.getSubjectDN())) {
				if (maxPathLength <= 0)
					throw new CertPathValidatorException("The path length constraint is exceeded at the certificate with subject ("
							+ x509Cert.getSubjectDN() + ")", null, certPath, index, PKIXReason.PATH_TOO_LONG);
				maxPathLength--;
			}
			// The certificate's own constraint, read from bc[2], can only lower the remaining
			// limit, never raise it.
			maxPathLength = Math.min(maxPathLength, ((Integer) bc[2]).intValue());
			boolean[] keyUsage = CertPathUtil.getKeyUsage(x509Cert);
			// Index 5 of the key usage bits is keyCertSign. A certificate with no key usage (null)
			// passes this test.
			if (keyUsage != null && !keyUsage[5])
				throw new CertPathValidatorException("The key usage of the certificate with subject ("
						+ x509Cert.getSubjectDN() + ") does not allow certificate signing",
						null, certPath, index, PKIXReason.INVALID_KEY_USAGE);
		}
		// The key is saved so that the next call can verify the following certificate's signature.
		workingPublicKey = x509Cert.getPublicKey();
		CertPathUtil.removeExtensions(unresCritExts, myExtensions);
	}
}

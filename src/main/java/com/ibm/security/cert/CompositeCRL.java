package com.ibm.security.cert;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.DeltaCRLIndicatorExtension;
import com.ibm.security.x509.IssuingDistributionPointExtension;
import com.ibm.security.x509.ReasonFlags;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * A base CRL together with the latest delta CRL that updates it, as cached by CRSChecker for a
 * distribution point or an issuer name. The status codes are those of CRSChecker: 2000 not
 * revoked, 2001 unknown, 2002 revoked for no stated reason, 1000 + the CRLReason value when
 * revoked for a reason. The update methods return 1001 when the given CRL was taken, 1002 when
 * the CRL held is as recent and still current, and 1000 when the given CRL was not taken.
 */
class CompositeCRL {

	/** CRSChecker's cache of composite CRLs for CA certificates. */
	static final Hashtable CAcompositeCRLHashtable = new Hashtable();

	/** CRSChecker's cache of composite CRLs for end-entity certificates. */
	static final Hashtable EEcompositeCRLHashtable = new Hashtable();

	private final String name;
	private X509CRL base;
	private X509CRL delta;
	private X509Certificate issuerCertificate;

	CompositeCRL(String name) {
		this.name = name;
	}

	static boolean isDeltaCRL(X509CRL crl) {
		return crl.getExtensionValue("2.5.29.27") != null;
	}

	/**
	 * The number of the base CRL that crl belongs to: the base CRL number a delta CRL names, or
	 * the CRL number of a base CRL; 0 when it has none.
	 */
	static BigInteger getCRLNumber(X509CRL crl) {
		// An extension that cannot be read gives 0, the same as a missing one.
		try {
			byte[] delta = crl.getExtensionValue("2.5.29.27");
			if (delta != null)
				return (BigInteger) new DeltaCRLIndicatorExtension(Boolean.TRUE, delta).get("value");
			byte[] number = crl.getExtensionValue("2.5.29.20");
			if (number != null)
				return new DerValue(new DerValue(number).getOctetString()).getBigInteger();
		} catch (IOException e) {
		}
		return BigInteger.ZERO;
	}

	private IssuingDistributionPointExtension getIDP() {
		// Without a base CRL or an issuing distribution point, every flag is false and the CRL
		// covers everything.
		byte[] value = base == null ? null : base.getExtensionValue("2.5.29.28");
		try {
			return value == null ? null : new IssuingDistributionPointExtension(value);
		} catch (IOException e) {
			return null;
		}
	}

	private boolean idpFlag(String attribute) {
		IssuingDistributionPointExtension idp = getIDP();
		try {
			return idp != null && ((Boolean) idp.get(attribute)).booleanValue();
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the CRL covers CA certificates (it is not for user certificates only). */
	boolean isTypeCA() {
		return !idpFlag("user_certs_only");
	}

	/** True when the CRL covers end-entity certificates (it is not for CA certificates only). */
	boolean isTypeEE() {
		return !idpFlag("ca_certs_only");
	}

	/** The reasons the CRL covers, indexed as ReasonFlags; all when it does not limit them. */
	boolean[] getReasons() {
		// There are 9 reason flags, bits 0 to 8. Bits past the encoded length count as not
		// covered. For example, flags {false, true} cover only reason 1.
		boolean[] reasons = new boolean[9];
		Arrays.fill(reasons, true);
		IssuingDistributionPointExtension idp = getIDP();
		try {
			ReasonFlags flags = idp == null ? null : (ReasonFlags) idp.get("reasons");
			if (flags != null) {
				boolean[] some = flags.getReasonFlags().toBooleanArray();
				for (int i = 0; i < reasons.length; i++)
					reasons[i] = i < some.length && some[i];
			}
		} catch (IOException e) {
		}
		return reasons;
	}

	BigInteger getNumber() {
		return getCRLNumber(base);
	}

	Principal getIssuerName() {
		return base.getIssuerDN();
	}

	Date getNextUpdate() {
		return base.getNextUpdate();
	}

	X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	void setIssuerCertificate(X509Certificate cert) {
		issuerCertificate = cert;
	}

	/** Takes crl as the delta CRL if it is one, else as the base CRL. */
	void update(X509CRL crl) {
		if (isDeltaCRL(crl))
			delta = crl;
		else
			base = crl;
	}

	/** Takes a delta CRL found for this base CRL. */
	void refresh(X509CRL deltaCRL) {
		// Only a strictly later thisUpdate replaces the delta. An equal one keeps the delta
		// already held.
		if (delta == null || deltaCRL.getThisUpdate().after(delta.getThisUpdate()))
			delta = deltaCRL;
	}

	/**
	 * Takes crl when it is signed by the issuer certificate (if one is known) and newer than the
	 * CRL of its kind held now.
	 */
	int update(X509CRL crl, Date validationDate, String sigProvider) {
		if (crl == null)
			return 1000;
		if (issuerCertificate != null) {
			try {
				CertPathUtil.verifySignature(crl, issuerCertificate.getPublicKey(), sigProvider);
			} catch (java.security.cert.CertificateNotYetValidException e) {
				return 1000;
			}
		}
		// A CRL is compared only with the held CRL of its own kind, delta or base.
		X509CRL held = isDeltaCRL(crl) ? delta : base;
		// A CRL that is not newer is not taken. The result is 1002 while the held CRL has no
		// nextUpdate or one after the validation date, else 1000.
		if (held != null && !crl.getThisUpdate().after(held.getThisUpdate())) {
			Date next = held.getNextUpdate();
			return (next == null || next.after(validationDate)) ? 1002 : 1000;
		}
		update(crl);
		return 1001;
	}

	int updateBase(X509CRL crl, Date validationDate, String sigProvider) {
		// updateBase refuses delta CRLs and updateDelta refuses base CRLs, each with 1000.
		if (crl != null && isDeltaCRL(crl))
			return 1000;
		return update(crl, validationDate, sigProvider);
	}

	int updateDelta(X509CRL crl, Date validationDate, String sigProvider) {
		if (crl != null && !isDeltaCRL(crl))
			return 1000;
		return update(crl, validationDate, sigProvider);
	}

	/** The revocation status of the certificate with this serial number at the given date. */
	int getStatus(BigInteger serialNumber, Date validationDate) {
		if (base == null)
			return 2001;
		X509CRLEntry entry = null;
		// The delta is looked at only when it names this base's number. It is looked at first, so
		// its entry wins over the base's.
		if (delta != null && getCRLNumber(delta).equals(getNumber()))
			entry = delta.getRevokedCertificate(serialNumber);
		if (entry == null)
			entry = base.getRevokedCertificate(serialNumber);
		// A revocation dated after the validation date counts as not revoked at that date.
		if (entry == null || entry.getRevocationDate().after(validationDate))
			return 2000;
		if (entry.getRevocationReason() == null)
			return 2002;
		// The CRLReason ordinal matches the reason code. For example, keyCompromise is 1 and gives
		// 1001.
		int reason = entry.getRevocationReason().ordinal();
		// removeFromCRL in a delta CRL takes the certificate off hold
		return reason == 8 ? 2000 : 1000 + reason;
	}
}

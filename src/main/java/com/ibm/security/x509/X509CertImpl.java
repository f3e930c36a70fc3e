/*
 * Parses a certificate with the platform's X.509 certificate factory from the SUN provider and
 * forwards each query to that parsed certificate. Only the issuer and subject names change on the
 * way out: they come back as this package's X500Name. The static helper name does that conversion
 * and is also used by X509CRLImpl for CRL issuers.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate, parsed from its DER encoding by the platform's own X.509 certificate
 * factory, whose parsed form does the work of every member.
 */
public class X509CertImpl extends X509Certificate
{
    /**
     * Set once by the constructor and never null afterwards, since a failed parse throws instead
     * of finishing construction.
     */
    private final X509Certificate cert;

    /** Parses a DER certificate; anything else is a CertificateException. */
    public X509CertImpl(byte[] encoding) throws CertificateException
    {
        this(new ByteArrayInputStream(encoding));
    }

    /** Reads one DER certificate from the stream. */
    public X509CertImpl(InputStream in) throws CertificateException
    {
        try
        {
            // generateCertificate reads one certificate. Malformed data surfaces as
            // CertificateException and propagates unchanged; a missing SUN provider is rewrapped
            // below.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        }
        catch (NoSuchProviderException e)
        {
            // Only the cause's text is kept, not the exception object.
            throw new CertificateException(e.toString());
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN()
    {
        return name(cert.getIssuerX500Principal());
    }

    public Principal getSubjectDN()
    {
        return name(cert.getSubjectX500Principal());
    }

    /** The name as this package's X500Name, so that names from certificates, CRLs and strings compare equal. */
    static Principal name(X500Principal principal)
    {
        try
        {
            // The DER encoding is parsed rather than a string form, so the RDN order and value
            // encodings come straight from the certificate.
            return new X500Name(principal.getEncoded());
        }
        catch (IOException e)
        {
            // If the encoding doesn't parse, the platform principal is handed back. Callers can
            // therefore get either type and must not cast the result to X500Name.
            return principal;
        }
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    /**
     * Follows the platform contract: null when the certificate has no key-usage extension.
     */
    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints()
    {
        // Follows the platform contract: -1 for a non-CA certificate, otherwise the path length
        // limit, which is Integer.MAX_VALUE when unlimited.
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        // Unlike X509CRLImpl.verify, a null provider isn't turned into the one-argument call here;
        // it goes to the platform as is.
        cert.verify(key, sigProvider);
    }

    public String toString()
    {
        return cert.toString();
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}

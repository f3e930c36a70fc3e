/*
 * Builds certificates and CRLs for the X.509 factory. Single items are parsed directly. For
 * streams with several items and for certification paths, the "SUN" X.509 factory does the
 * decoding, and each certificate or CRL it yields is re-parsed from its DER encoding into
 * X509CertImpl or X509CRLImpl. Every path returned is a CertPathImpl of type X.509, holding either
 * those re-parsed certificates or the caller's own list.
 */
package com.ibm.security.cert;

import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The X.509 certificate factory that BootstrapProvider registers: certificates (X509CertImpl),
 * CRLs (X509CRLImpl) and certification paths (CertPathImpl) read from DER or PEM streams.
 */
public class CertificateFactoryImpl extends CertificateFactorySpi
{
    private static final String X509 = "X.509";

    /**
     * A new platform factory is looked up on each call. A missing provider is reported as a
     * CertificateException.
     */
    private static CertificateFactory platform() throws CertificateException
    {
        try
        {
            return CertificateFactory.getInstance(X509, "SUN");
        }
        catch (java.security.NoSuchProviderException e)
        {
            throw new CertificateException(e.toString());
        }
    }

    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException
    {
        return new X509CertImpl(in);
    }

    public Collection engineGenerateCertificates(InputStream in) throws CertificateException
    {
        List result = new ArrayList();
        // Each certificate the platform reads is rebuilt from getEncoded, so every result is this
        // package's own X509CertImpl.
        for (Iterator i = platform().generateCertificates(in).iterator(); i.hasNext();)
            result.add(new X509CertImpl(((Certificate) i.next()).getEncoded()));
        return result;
    }

    public CRL engineGenerateCRL(InputStream in) throws CRLException
    {
        return new X509CRLImpl(in);
    }

    public Collection engineGenerateCRLs(InputStream in) throws CRLException
    {
        List result = new ArrayList();
        try
        {
            // A CertificateException from getting the platform factory is turned into a
            // CRLException, the only kind this method declares.
            for (Iterator i = platform().generateCRLs(in).iterator(); i.hasNext();)
                result.add(new X509CRLImpl(((X509CRL) i.next()).getEncoded()));
        }
        catch (CertificateException e)
        {
            throw new CRLException(e.toString());
        }
        return result;
    }

    public CertPath engineGenerateCertPath(InputStream in) throws CertificateException
    {
        // The stream is decoded in the platform's default path encoding, then the certificates are
        // re-parsed.
        return toCertPath(platform().generateCertPath(in));
    }

    public CertPath engineGenerateCertPath(InputStream in, String encoding) throws CertificateException
    {
        return toCertPath(platform().generateCertPath(in, encoding));
    }

    public CertPath engineGenerateCertPath(List certificates) throws CertificateException
    {
        // Every element is tested before the path is built, so one non-X.509 element rejects the
        // whole list. Accepted certificates are kept as given, not re-parsed.
        for (Iterator i = certificates.iterator(); i.hasNext();)
            if (!(i.next() instanceof X509Certificate))
                throw new CertificateException("Not an X.509 certificate");
        return new CertPathImpl(X509, certificates);
    }

    public Iterator engineGetCertPathEncodings()
    {
        try
        {
            return platform().getCertPathEncodings();
        }
        catch (CertificateException e)
        {
            // Without the platform factory, no encodings are offered.
            return new ArrayList().iterator();
        }
    }

    private static CertPath toCertPath(CertPath path) throws CertificateException
    {
        List certs = new ArrayList();
        // Certificates are re-parsed in the platform path's order, so the target-first order is
        // kept.
        for (Iterator i = path.getCertificates().iterator(); i.hasNext();)
            certs.add(new X509CertImpl(((Certificate) i.next()).getEncoded()));
        return new CertPathImpl(X509, certs);
    }
}

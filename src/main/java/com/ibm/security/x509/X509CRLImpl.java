package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An X.509 CRL, parsed from its DER encoding by the platform's own X.509 certificate factory,
 * whose parsed form does the work of every member. Its entries are X509CRLEntryImpl.
 */
public class X509CRLImpl extends X509CRL
{
    private final X509CRL crl;

    /** Parses a DER CRL; anything else is a CRLException. */
    public X509CRLImpl(byte[] encoding) throws CRLException
    {
        this(new ByteArrayInputStream(encoding));
    }

    /** Reads one CRL from the stream. */
    public X509CRLImpl(InputStream in) throws CRLException
    {
        try
        {
            crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(in);
        }
        catch (CertificateException e)
        {
            throw new CRLException(e.toString());
        }
        catch (NoSuchProviderException e)
        {
            throw new CRLException(e.toString());
        }
    }

    public byte[] getEncoded() throws CRLException
    {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException
    {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        if (sigProvider == null)
            crl.verify(key);
        else
            crl.verify(key, sigProvider);
    }

    public int getVersion()
    {
        return crl.getVersion();
    }

    public Principal getIssuerDN()
    {
        return crl.getIssuerDN();
    }

    public Date getThisUpdate()
    {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate()
    {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber)
    {
        X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
        return entry == null ? null : new X509CRLEntryImpl(entry);
    }

    public Set getRevokedCertificates()
    {
        Set entries = crl.getRevokedCertificates();
        if (entries == null)
            return null;
        Set result = new HashSet();
        for (Iterator i = entries.iterator(); i.hasNext();)
            result.add(new X509CRLEntryImpl((X509CRLEntry) i.next()));
        return result;
    }

    public byte[] getTBSCertList() throws CRLException
    {
        return crl.getTBSCertList();
    }

    public byte[] getSignature()
    {
        return crl.getSignature();
    }

    public String getSigAlgName()
    {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return crl.getSigAlgParams();
    }

    public String toString()
    {
        return crl.toString();
    }

    public boolean isRevoked(Certificate cert)
    {
        return crl.isRevoked(cert);
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs()
    {
        return crl.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return crl.getExtensionValue(oid);
    }
}

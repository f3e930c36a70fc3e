/*
 * Wraps one revoked-certificate entry already parsed by the platform and forwards every query to
 * it unchanged. X509CRLImpl creates these, so the entries it hands out are of this package's type.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * One revoked certificate of an X509CRLImpl; the platform's parsed entry does the work.
 */
public class X509CRLEntryImpl extends X509CRLEntry
{
    private final X509CRLEntry entry;

    /**
     * Package-private, so callers outside the package can't build one. X509CRLImpl builds these
     * around entries it gets from the platform CRL.
     */
    X509CRLEntryImpl(X509CRLEntry entry)
    {
        this.entry = entry;
    }

    public byte[] getEncoded() throws CRLException
    {
        return entry.getEncoded();
    }

    public BigInteger getSerialNumber()
    {
        return entry.getSerialNumber();
    }

    public Date getRevocationDate()
    {
        return entry.getRevocationDate();
    }

    public boolean hasExtensions()
    {
        return entry.hasExtensions();
    }

    public String toString()
    {
        return entry.toString();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return entry.hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs()
    {
        return entry.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs()
    {
        return entry.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return entry.getExtensionValue(oid);
    }
}

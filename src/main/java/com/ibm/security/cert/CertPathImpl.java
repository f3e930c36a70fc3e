/*
 * Holds a read-only copy of the certificates and builds a cert path over them from the "SUN" X.509
 * factory on each request, so every encoded form is produced by the platform.
 */
package com.ibm.security.cert;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A certification path of the given type over a fixed list of certificates, the target first.
 * The encodings (PkiPath, PKCS7) are those of the platform's own X.509 certificate factory.
 */
public class CertPathImpl extends CertPath
{
    private final List certs;

    public CertPathImpl(String type, List certificates)
    {
        super(type);
        // Copying before wrapping keeps later changes to the caller's list out of the path.
        // Callers of getCertificates cannot change it either.
        certs = Collections.unmodifiableList(new ArrayList(certificates));
    }

    public List getCertificates()
    {
        return certs;
    }

    private CertPath platformPath() throws CertificateEncodingException
    {
        try
        {
            // Any failure here, such as the provider being absent, is rethrown as
            // CertificateEncodingException carrying only the text of the cause.
            return CertificateFactory.getInstance("X.509", "SUN").generateCertPath(certs);
        }
        catch (Exception e)
        {
            throw new CertificateEncodingException(e.toString());
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return platformPath().getEncoded();
    }

    public byte[] getEncoded(String encoding) throws CertificateEncodingException
    {
        return platformPath().getEncoded(encoding);
    }

    public Iterator getEncodings()
    {
        try
        {
            return platformPath().getEncodings();
        }
        catch (CertificateEncodingException e)
        {
            // When no platform path can be built, no encodings are reported instead of an
            // exception being thrown.
            return Collections.EMPTY_LIST.iterator();
        }
    }
}

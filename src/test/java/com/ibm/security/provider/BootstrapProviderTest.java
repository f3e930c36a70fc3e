package com.ibm.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.security.cert.TestPki;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class BootstrapProviderTest {

    /**
     * Each certificate becomes its own PEM block with LF line ends. generateCertificates must read
     * every block from one stream.
     */
    private static byte[] pem(Certificate... certs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Certificate c : certs)
            out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
        return out.toByteArray();
    }

    @Test
    void factoryReadsCertificatesCRLsAndPaths() throws Exception {
        TestPki pki = TestPki.get();
        // The provider instance is passed directly, so the factory's own classes come back
        // regardless of which providers are installed.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", new BootstrapProvider());

        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(pki.alice.getEncoded()));
        assertInstanceOf(X509CertImpl.class, cert);
        assertArrayEquals(pki.alice.getEncoded(), cert.getEncoded());

        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(pem(pki.alice, pki.inter)));
        assertEquals(2, certs.size());

        X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(pki.interCRL.getEncoded()));
        assertInstanceOf(X509CRLImpl.class, crl);
        // Bob's serial is listed in the intermediate's CRL and Alice's is not. A missing serial
        // yields null, not an exception.
        assertNotNull(crl.getRevokedCertificate(pki.bob.getSerialNumber()));
        assertNull(crl.getRevokedCertificate(pki.alice.getSerialNumber()));

        CertPath path = cf.generateCertPath(Arrays.asList(pki.alice, pki.inter));
        // The PkiPath encoding must keep the certificate order. List equality compares position by
        // position.
        CertPath read = cf.generateCertPath(new ByteArrayInputStream(path.getEncoded("PkiPath")), "PkiPath");
        assertEquals(path.getCertificates(), read.getCertificates());
    }
}

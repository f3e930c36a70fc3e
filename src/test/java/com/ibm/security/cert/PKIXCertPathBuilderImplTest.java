package com.ibm.security.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PKIXCertPathBuilderImplTest {

    private static PKIXBuilderParameters params(X509Certificate target) throws Exception {
        TestPki pki = TestPki.get();
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(target.getSubjectX500Principal().getName());
        PKIXBuilderParameters params = new PKIXBuilderParameters(pki.anchors(), selector);
        params.addCertStore(TestPki.store(pki.root, pki.notCA, pki.inter, pki.alice, pki.bob, pki.carol,
            pki.rootCRL, pki.interCRL));
        return params;
    }

    @Test
    void buildsPathFromSubjectThroughIntermediate() throws Exception {
        TestPki pki = TestPki.get();
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
            CertPathBuilder.getInstance("PKIX", new TestPki.PKIXProvider()).build(params(pki.alice));
        assertEquals(Arrays.asList(pki.alice, pki.inter), result.getCertPath().getCertificates());
        assertSame(pki.root, result.getTrustAnchor().getTrustedCert());
    }

    @Test
    void findsNoValidPathForRevokedTarget() throws Exception {
        TestPki pki = TestPki.get();
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", new TestPki.PKIXProvider());
        assertThrows(CertPathBuilderException.class, () -> builder.build(params(pki.bob)));
    }
}

/*
 * Checks the PKIX CertPathBuilder registered by TestPki.PKIXProvider on the TestPki certificates.
 * The cases are a path from alice through the intermediate to the root, backtracking past expired
 * candidates that are found first, a shorter path when the intermediate is itself the anchor, and
 * no path at all for revoked bob.
 */
package com.ibm.security.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PKIXCertPathBuilderImplTest {

    private static PKIXBuilderParameters params(X509Certificate target) throws Exception {
        TestPki pki = TestPki.get();
        X509CertSelector selector = new X509CertSelector();
        // The target is chosen by subject name only, so any certificate with alice's subject in a
        // store is a candidate, such as old when build adds it.
        selector.setSubject(target.getSubjectX500Principal().getName());
        PKIXBuilderParameters params = new PKIXBuilderParameters(pki.anchors(), selector);
        // Both CRLs are in the store because revocation checking is on by default in
        // PKIXParameters, and every certificate in the path needs a status.
        params.addCertStore(TestPki.store(pki.root, pki.notCA, pki.inter, pki.alice, pki.bob, pki.carol,
            pki.rootCRL, pki.interCRL));
        return params;
    }

    @Test
    void buildsPathFromSubjectThroughIntermediate() throws Exception {
        TestPki pki = TestPki.get();
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
            CertPathBuilder.getInstance("PKIX", new TestPki.PKIXProvider()).build(params(pki.alice));
        // The path lists the target first and leaves out the anchor certificate, the root.
        assertEquals(Arrays.asList(pki.alice, pki.inter), result.getCertPath().getCertificates());
        assertSame(pki.root, result.getTrustAnchor().getTrustedCert());
    }

    /** Builds alice's path with first a store holding only the given certificate. */
    private static List<?> build(TrustAnchor anchor, X509Certificate first, int maxPathLength) throws Exception {
        PKIXBuilderParameters params = params(TestPki.get().alice);
        // Keeps the store set up by params so that it can follow the new one-certificate store.
        CertStore all = params.getCertStores().get(0);
        params.setTrustAnchors(Collections.singleton(anchor));
        // The one-certificate store comes first, so its certificate is tried as a candidate before
        // the full store.
        params.setCertStores(Arrays.asList(TestPki.store(first), all));
        params.setMaxPathLength(maxPathLength);
        return CertPathBuilder.getInstance("PKIX", new TestPki.PKIXProvider()).build(params).getCertPath()
            .getCertificates();
    }

    @Test
    void triesOtherCandidatesWhenAChainFails() throws Exception {
        TestPki pki = TestPki.get();
        TrustAnchor root = pki.anchors().iterator().next();
        List<X509Certificate> path = Arrays.asList(pki.alice, pki.inter);
        // an expired earlier certificate of alice, or of the intermediate, is found first
        assertEquals(path, build(root, pki.old, 5));
        assertEquals(path, build(root, pki.oldInter, 5));
        // With oldInter rejected, the path alice, inter has a single intermediate, so a maximum
        // path length of 1 is still enough.
        assertEquals(path, build(root, pki.oldInter, 1));
        // the chain on to the root fails, the shorter one ends at the intermediate as anchor
        assertEquals(Arrays.asList(pki.alice), build(new TrustAnchor(pki.inter, null), pki.oldInter, 5));
    }

    @Test
    void findsNoValidPathForRevokedTarget() throws Exception {
        TestPki pki = TestPki.get();
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", new TestPki.PKIXProvider());
        // bob is revoked in the intermediate's CRL, so every path to him fails and build throws.
        assertThrows(CertPathBuilderException.class, () -> builder.build(params(pki.bob)));
    }
}

/*
 * Checks the PKIX CertPathValidator from TestPki.PKIXProvider on paths built from TestPki
 * certificates. It covers a valid path with its anchor and key, the reason and index reported for
 * revoked, expired, non-CA, overlong, untrusted, badly signed, unconstrained-target and
 * unverifiable paths, the CRL lookup through a distribution point, and the policy tree under
 * explicit policy. The helper params trusts only the root and puts both CRLs in a store. The
 * helper invalid returns the exception from a validation that must fail, so its reason and index
 * can be checked.
 */
package com.ibm.security.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PKIXCertPathValidatorImplTest {

    private static CertPath path(X509Certificate... certs) throws Exception {
        // Certificates are given target first, with the one signed by the anchor last, and the
        // CertPath keeps that order.
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs));
    }

    /** Parameters trusting the test root, with revocation checked against both CRLs. */
    private static PKIXParameters params() throws Exception {
        TestPki pki = TestPki.get();
        PKIXParameters params = new PKIXParameters(pki.anchors());
        params.addCertStore(TestPki.store(pki.rootCRL, pki.interCRL));
        return params;
    }

    private static CertPathValidatorException invalid(PKIXParameters params, X509Certificate... certs) throws Exception {
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", new TestPki.PKIXProvider());
        return assertThrows(CertPathValidatorException.class, () -> validator.validate(path(certs), params));
    }

    @Test
    void validatesPathAndNamesRootAnchor() throws Exception {
        TestPki pki = TestPki.get();
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", new TestPki.PKIXProvider());
        PKIXCertPathValidatorResult result =
            (PKIXCertPathValidatorResult) validator.validate(path(pki.alice, pki.inter), params());
        assertSame(pki.root, result.getTrustAnchor().getTrustedCert());
        // The result's public key is that of the first certificate in the path, the target.
        assertEquals(pki.alice.getPublicKey(), result.getPublicKey());

        String rootName = pki.root.getSubjectX500Principal().getName();
        // The anchor here holds only a name and a key, with no certificate, so the result then
        // reports the root's subject string as its CA name.
        PKIXParameters byName = new PKIXParameters(
            Collections.singleton(new TrustAnchor(rootName, pki.root.getPublicKey(), null)));
        byName.addCertStore(TestPki.store(pki.rootCRL, pki.interCRL));
        result = (PKIXCertPathValidatorResult) validator.validate(path(pki.alice, pki.inter), byName);
        assertEquals(rootName, result.getTrustAnchor().getCAName());
    }

    @Test
    void rejectsRevokedExpiredNonCAAndOverlongPaths() throws Exception {
        TestPki pki = TestPki.get();
        CertPathValidatorException e = invalid(params(), pki.bob, pki.inter);
        assertTrue(e.getMessage().contains("revoked because the key has been compromised"), e.getMessage());
        // Index 0 is bob's own position in the path.
        assertEquals(0, e.getIndex());

        e = invalid(params(), pki.old, pki.inter);
        // old's validity ended 30 days before now, so the reason is EXPIRED.
        assertEquals(BasicReason.EXPIRED, e.getReason());

        e = invalid(params(), pki.carol, pki.notCA);
        assertEquals(PKIXReason.NOT_CA_CERT, e.getReason());
        // notCA lacks the CA basic constraint, so it fails as carol's issuer at its own index, 1.
        assertEquals(1, e.getIndex());

        PKIXParameters noRevocation = params();
        noRevocation.setRevocationEnabled(false);
        // The path is dave (0), sub (1), capped (2); capped allows no CA below it, so sub fails at
        // index 1. Revocation is off because the store holds no CRL from capped or sub.
        e = invalid(noRevocation, pki.dave, pki.sub, pki.capped);
        assertEquals(PKIXReason.PATH_TOO_LONG, e.getReason());
        assertEquals(1, e.getIndex());
    }

    @Test
    void rejectsUntrustedPathsAndUnknownRevocationStatus() throws Exception {
        TestPki pki = TestPki.get();
        PKIXParameters otherAnchor = new PKIXParameters(Collections.singleton(new TrustAnchor(pki.inter, null)));
        otherAnchor.setRevocationEnabled(false);
        // Only inter is trusted, but carol's path ends at notCA, which the root issued, so no
        // anchor matches.
        assertEquals(PKIXReason.NO_TRUST_ANCHOR, invalid(otherAnchor, pki.carol, pki.notCA).getReason());

        // carol's certificate names the intermediate's issuer but is signed by notCA
        PKIXParameters noRevocation = params();
        noRevocation.setRevocationEnabled(false);
        assertEquals(BasicReason.INVALID_SIGNATURE, invalid(noRevocation, pki.carol, pki.inter).getReason());

        PKIXParameters noCRLs = new PKIXParameters(pki.anchors());
        // With no CRLs at all, alice's status cannot be found, so an otherwise valid path still
        // fails.
        assertTrue(invalid(noCRLs, pki.alice, pki.inter).getMessage().contains("could not be determined"));

        PKIXParameters bobOnly = params();
        X509CertSelector bob = new X509CertSelector();
        bob.setSubject(pki.bob.getSubjectX500Principal());
        bobOnly.setTargetCertConstraints(bob);
        // The target constraint asks for bob's subject, so alice, the first certificate, fails at
        // index 0.
        assertEquals(0, invalid(bobOnly, pki.alice, pki.inter).getIndex());
    }

    @Test
    void findsCRLOfDistributionPointNamedByDirectoryName() throws Exception {
        TestPki pki = TestPki.get();
        // The intermediate may not sign CRLs, so its status comes from the root's CRL in the stores.
        // With the root trusted by name and key, the CRL's issuer is looked up in the stores, where
        // a certificate with the root's name and another key comes first.
        PKIXParameters params = new PKIXParameters(Collections.singleton(
            new TrustAnchor(pki.root.getSubjectX500Principal(), pki.root.getPublicKey(), null)));
        params.setCertStores(Arrays.asList(TestPki.store(pki.otherRoot),
            TestPki.store(pki.root, pki.rootCRL, pki.interCRL)));
        PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) CertPathValidator
            .getInstance("PKIX", new TestPki.PKIXProvider()).validate(path(pki.alice, pki.interNoCRLSign), params);
        // A successful result shows the CRL check did not stop at otherRoot, whose key cannot
        // verify the root's CRL.
        assertEquals(pki.alice.getPublicKey(), result.getPublicKey());
    }

    @Test
    void buildsPolicyTreeAndEnforcesExplicitPolicy() throws Exception {
        TestPki pki = TestPki.get();
        PKIXParameters params = params();
        params.setExplicitPolicyRequired(true);
        params.setInitialPolicies(Collections.singleton(TestPki.POLICY));
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", new TestPki.PKIXProvider());
        PolicyNode root = ((PKIXCertPathValidatorResult) validator.validate(path(pki.alice, pki.inter), params))
            .getPolicyTree();
        // The tree's root node is anyPolicy at depth 0; its child at depth 1 stands for inter, and
        // that child's child at depth 2 stands for alice.
        PolicyNode leaf = (PolicyNode) ((PolicyNode) root.getChildren().next()).getChildren().next();
        assertEquals(TestPki.POLICY, leaf.getValidPolicy());
        assertEquals(2, leaf.getDepth());

        // bob's certificate has no policies: no policy tree, which explicit policy forbids
        PKIXParameters noPolicy = params();
        noPolicy.setRevocationEnabled(false);
        // bob has no policies, so the tree is null; this is still valid while explicit policy is
        // not required.
        assertNull(((PKIXCertPathValidatorResult) validator.validate(path(pki.bob, pki.inter), noPolicy))
            .getPolicyTree());
        noPolicy.setExplicitPolicyRequired(true);
        assertEquals(PKIXReason.INVALID_POLICY, invalid(noPolicy, pki.bob, pki.inter).getReason());

        params.setInitialPolicies(Collections.singleton("1.2.3.5"));
        assertEquals(PKIXReason.INVALID_POLICY, invalid(params, pki.alice, pki.inter).getReason());
    }
}

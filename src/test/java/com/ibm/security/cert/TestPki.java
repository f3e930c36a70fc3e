package com.ibm.security.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A small PKI made with BouncyCastle for the tests: a root CA, an intermediate CA (both with
 * policy 1.2.3.4), end entities "alice" (policy 1.2.3.4), "bob" (revoked by the intermediate's
 * CRL for key compromise) and "old" (an expired earlier certificate of alice), a certificate
 * "Not A CA" issued by the root without the CA basic constraint and "carol" issued by it; CRLs of
 * the root (empty) and of the intermediate. Also a CA "Capped CA" issued by the root with a path
 * length constraint of 0, a CA "Sub CA" issued by it and "dave" issued by "Sub CA". "oldInter" is
 * an expired earlier certificate of the intermediate with the same key, "interNoCRLSign" one whose
 * key usage leaves out CRL signing and whose CRL distribution point names the root; "otherRoot" a
 * self-signed certificate with the root's name and another key.
 */
public final class TestPki {

    /**
     * Carried by root, inter, alice, oldInter, interNoCRLSign and otherRoot. The validator tests
     * also use it as the initial policy.
     */
    public static final String POLICY = "1.2.3.4";

    /** For cert: an end entity, a CA without path length constraint; other values are CAs with that constraint. */
    private static final int EE = -1, CA = Integer.MAX_VALUE;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Being long, 365 * DAY (31,536,000,000) does not
     * overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Built once and shared, so every test sees the same certificates and keys.
     */
    private static TestPki instance;

    public final X509Certificate root, inter, alice, bob, old, notCA, carol, capped, sub, dave, oldInter, interNoCRLSign,
        otherRoot;
    public final X509CRL rootCRL, interCRL;
    /**
     * Each cert takes the next serial from 100 on. bob and old, both issued by inter, differ, so
     * the CRL entry for bob's serial hits only bob.
     */
    private long serial = 100;

    /** A provider that registers the PKIX classes, as a caller would. */
    public static final class PKIXProvider extends Provider {
        public PKIXProvider() {
            super("PKIXTest", 1.0, "PKIX validator and builder");
            // Class names are given as strings and looked up when the service is requested.
            put("CertPathValidator.PKIX", "com.ibm.security.cert.PKIXCertPathValidatorImpl");
            put("CertPathBuilder.PKIX", "com.ibm.security.cert.PKIXCertPathBuilderImpl");
        }
    }

    /**
     * Synchronized so concurrent callers cannot build two instances.
     */
    public static synchronized TestPki get() throws Exception {
        if (instance == null)
            instance = new TestPki();
        return instance;
    }

    private TestPki() throws Exception {
        // Dates are relative to now, so valid certificates stay valid whenever the tests run.
        Date now = new Date();
        // The window runs from one day back to 365 days ahead.
        Date from = new Date(now.getTime() - DAY), to = new Date(now.getTime() + 365 * DAY);
        KeyPair rootKeys = keys(), interKeys = keys(), notCAKeys = keys();
        // Self-signed: no issuer certificate, signed with its own keys.
        root = cert("CN=Test Root CA, O=Example, C=US", rootKeys, null, rootKeys, CA, true, from, to);
        inter = cert("CN=Test Intermediate CA, O=Example, C=US", interKeys, root, rootKeys, CA, true, from, to);
        alice = cert("CN=alice, O=Example, C=US", keys(), inter, interKeys, EE, true, from, to);
        bob = cert("CN=bob, O=Example, C=US", keys(), inter, interKeys, EE, false, from, to);
        // A window from 60 to 30 days back, already over, for old and oldInter.
        Date pastFrom = new Date(now.getTime() - 60 * DAY), pastTo = new Date(now.getTime() - 30 * DAY);
        old = cert("CN=alice, O=Example, C=US", keys(), inter, interKeys, EE, false, pastFrom, pastTo);
        // oldInter shares interKeys with inter, so certificates signed by inter also verify under
        // it. Only its dates and serial differ.
        oldInter = cert("CN=Test Intermediate CA, O=Example, C=US", interKeys, root, rootKeys, CA, true, pastFrom, pastTo);
        // The distribution point names the root by its directory name, taken from the principal's
        // DER encoding.
        DistributionPoint rootDP = new DistributionPoint(new DistributionPointName(new GeneralNames(
            new GeneralName(X500Name.getInstance(root.getSubjectX500Principal().getEncoded())))), null, null);
        // The extras replace the default CA key usage with keyCertSign alone and add the
        // distribution point.
        interNoCRLSign = cert("CN=Test Intermediate CA, O=Example, C=US", interKeys, root, rootKeys, CA, true, from, to,
            new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign).getEncoded()),
            new Extension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] {rootDP}).getEncoded()));
        KeyPair otherRootKeys = keys();
        // Same name as root, another key, also self-signed.
        otherRoot = cert("CN=Test Root CA, O=Example, C=US", otherRootKeys, null, otherRootKeys, CA, true, from, to);
        // EE: basic constraints without cA and key usage digitalSignature only. Its keys still
        // sign carol.
        notCA = cert("CN=Not A CA, O=Example, C=US", notCAKeys, root, rootKeys, EE, false, from, to);
        carol = cert("CN=carol, O=Example, C=US", keys(), notCA, notCAKeys, EE, false, from, to);
        KeyPair cappedKeys = keys(), subKeys = keys();
        // Path length 0 lets capped issue only end entities, which sub, a CA, breaks.
        capped = cert("CN=Capped CA", cappedKeys, root, rootKeys, 0, false, from, to);
        sub = cert("CN=Sub CA", subKeys, capped, cappedKeys, CA, false, from, to);
        dave = cert("CN=dave", keys(), sub, subKeys, EE, false, from, to);
        // The root's CRL lists nothing. The intermediate's CRL lists bob's serial.
        rootCRL = crl(root, rootKeys, null);
        interCRL = crl(inter, interKeys, bob);
    }

    /** Trust anchors holding only the root. */
    public Set<TrustAnchor> anchors() {
        // null: no name constraints on the anchor.
        return Collections.singleton(new TrustAnchor(root, null));
    }

    /** A Collection cert store with the given certificates and CRLs. */
    public static CertStore store(Object... contents) throws Exception {
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(contents)));
    }

    private static KeyPair keys() throws Exception {
        // 256-bit EC keys, matching the SHA256withECDSA signatures below.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    /** extra: extensions that replace or add to the ones set here. */
    private X509Certificate cert(String subject, KeyPair keys, X509Certificate issuer, KeyPair issuerKeys,
        int ca, boolean policy, Date from, Date to, Extension... extra) throws Exception {
        X500Principal subjectName = new X500Principal(subject);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            issuer == null ? subjectName : issuer.getSubjectX500Principal(), BigInteger.valueOf(serial++),
            from, to, subjectName, keys.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // EE gives cA false, CA gives cA with no path length, and any other value becomes that
        // path length.
        b.addExtension(Extension.basicConstraints, true, ca == EE ? new BasicConstraints(false)
            : ca == CA ? new BasicConstraints(true) : new BasicConstraints(ca));
        // Critical key usage: CAs get keyCertSign and cRLSign, end entities digitalSignature.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca != EE
            ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
        // Derived from the issuer's public key. For a self-signed cert it equals the subject key
        // identifier.
        b.addExtension(Extension.authorityKeyIdentifier, false,
            utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        if (policy)
            b.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
        // Each extension id may appear once in a certificate, so an extra with an id already set
        // replaces it.
        for (Extension e : extra) {
            if (b.hasExtension(e.getExtnId()))
                b.removeExtension(e.getExtnId());
            b.addExtension(e);
        }
        return new JcaX509CertificateConverter().getCertificate(
            b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    /**
     * The CRL's issuer name comes from the issuer certificate.
     */
    private static X509CRL crl(X509Certificate issuer, KeyPair issuerKeys, X509Certificate revoked) throws Exception {
        Date now = new Date();
        // thisUpdate is a day back and nextUpdate 30 days ahead, so the CRL is current whenever
        // tests run.
        JcaX509v2CRLBuilder b = new JcaX509v2CRLBuilder(issuer, new Date(now.getTime() - DAY));
        b.setNextUpdate(new Date(now.getTime() + 30 * DAY));
        if (revoked != null)
            b.addCRLEntry(revoked.getSerialNumber(), new Date(now.getTime() - DAY), CRLReason.keyCompromise);
        return new JcaX509CRLConverter().getCRL(
            b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }
}

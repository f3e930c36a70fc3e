package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * One link of a certificate chain: the encoded certificate, optionally the
 * encoded private key that goes with it, and the next (issuing) link.
 */
public class CryptoOperation {
    /** 2: holds a private key, 5: a key held by its slot. */
    public int mode;
    public ProviderSlot slot;
    public String alias;
    public int selection;
    /** Key type: CryptoService.TYPE_DSA, TYPE_RSA or TYPE_OTHER. */
    public int type = CryptoService.TYPE_OTHER;
    public CryptoOperation next;
    /**
     * Null when the constructor got anything but a byte array; such a link has no certificate.
     */
    byte[] encoded;
    byte[] keyData;
    String name;
    private X509Certificate cert;
    private boolean error;

    public CryptoOperation(byte[] encoded, String name) {
        this(encoded, null, name);
    }

    public CryptoOperation(Object encoded, byte[] keyData, String name) {
        if (encoded instanceof byte[])
            this.encoded = (byte[]) encoded;
        this.keyData = keyData;
        this.name = name;
        if (keyData != null)
            mode = 2;
        // Parsed here so that type is known. An unparsable encoding leaves TYPE_OTHER and throws
        // nothing.
        X509Certificate c = certificate();
        if (c != null) {
            String alg = c.getPublicKey().getAlgorithm();
            type = alg.equals("DSA") ? CryptoService.TYPE_DSA : alg.equals("RSA") ? CryptoService.TYPE_RSA : CryptoService.TYPE_OTHER;
        }
    }

    /** The certificate, or null where the encoding is not one. */
    X509Certificate certificate() {
        // A failed parse is not cached, so each call tries again.
        if (cert == null && encoded != null) {
            try {
                // Any parse error leaves the result null.
                cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(encoded));
            } catch (Exception e) {
            }
        }
        return cert;
    }

    public CryptoOperation getNext() {
        return next;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Checks this link: its dates and, when check is set, its signature
     * against the next link.
     */
    public void perform(boolean check) throws CryptoException {
        X509Certificate c = certificate();
        // Only a missing certificate throws, with reason 2. Bad dates or a bad signature just set
        // error.
        if (c == null)
            throw new CryptoException(2);
        try {
            // Checked against the current time.
            c.checkValidity();
        } catch (Exception e) {
            error = true;
            // Once the dates fail, the signature is not checked.
            return;
        }
        // A null next, or a next that is this link, ends the chain, so the last link is checked
        // against nothing.
        if (check && next != null && next != this && !next.matches(this, true))
            error = true;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * True when this certificate issued other: its subject is other's
     * issuer and, with verify, other's signature checks with its key.
     */
    public boolean matches(CryptoOperation other, boolean verify) {
        X509Certificate c = certificate(), o = other == null ? null : other.certificate();
        // X500Principal equality compares names in canonical form, not raw bytes.
        if (c == null || o == null || !c.getSubjectX500Principal().equals(o.getIssuerX500Principal()))
            return false;
        try {
            // Without verify, only the names are compared.
            if (verify)
                o.verify(c.getPublicKey());
            return true;
        } catch (Exception e) {
            // Any verify failure, including an unknown algorithm, counts as no match.
            return false;
        }
    }

    /** Adds this link to the end of chain if it issued the last link there. */
    public boolean appendTo(CryptoOperation chain, boolean verify) {
        CryptoOperation last = chain;
        // Stops at null or at a link that points to itself, so a closed end does not loop forever.
        while (last.next != null && last.next != last)
            last = last.next;
        if (!matches(last, verify))
            return false;
        // The appended link keeps its own next, so appending a chain links all of it.
        last.next = this;
        return true;
    }

    /**
     * Signs len bytes of data with the private key held here; a non-zero
     * hash type in hash (see CipherState.transform) digests them first.
     */
    public byte[] generateSignature(byte[] data, int off, int len, int hash) {
        // Signs only with keyData here. A link without it throws reason 1.
        if (keyData == null)
            throw new CryptoException(1);
        try {
            // Only the low 16 bits pick the hash: 7 turns the data into the 36 byte MD5+SHA-1
            // value.
            if ((hash & 0xffff) != 0) {
                data = CipherState.transform(hash & 0xffff, 0, data, off, len, null, 0);
                off = 0;
                len = data.length;
            }
            // Any type but DSA is taken as RSA.
            String alg = type == CryptoService.TYPE_DSA ? "DSA" : "RSA";
            PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(keyData));
            // NONEwith signs the bytes as given, with no further hashing.
            Signature s = Signature.getInstance("NONEwith" + alg);
            s.initSign(key);
            s.update(data, off, len);
            return s.sign();
        } catch (Exception e) {
            // Every failure, key decoding included, becomes reason 11.
            throw new CryptoException(11);
        }
    }

    public int selectSlot(KeyRef refList, boolean caDns, boolean selectionType) {
        // Ignores its arguments and returns the stored selection.
        return selection;
    }

    public byte[] exportBytes() throws CryptoException {
        if (keyData == null)
            throw new CryptoException(1);
        return keyData;
    }
}

package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A source of credentials for a CryptoService: it chooses the local
 * certificate chains, verifies the peer's chain and lists the issuers it
 * accepts.  This base holds the issuer list; subclasses supply the rest.
 */
public class ProviderSlot {
    /**
     * Parallel lists: issuerFlags[i] holds the flags of issuers[i]. Only addIssuer grows them, and
     * it grows both together.
     */
    private Vector issuers = new Vector();
    private Vector issuerFlags = new Vector();

    public ProviderSlot() {
    }

    /** Adds an issuer certificate under the given label. */
    public void addIssuer(CryptoOperation issuer, String label) {
        // CryptoOperation keeps Object's equals, so only the same object is refused. An equal
        // certificate in another object is added again.
        if (!issuers.contains(issuer)) {
            issuers.addElement(issuer);
            issuerFlags.addElement(Integer.valueOf(0));
        }
    }

    /** Sets the flags of an issuer; flag 1 marks it as accepted. */
    public void setIssuerFlags(CryptoOperation issuer, int flags) {
        int i = issuers.indexOf(issuer);
        // An issuer never added is ignored.
        if (i >= 0)
            issuerFlags.setElementAt(Integer.valueOf(flags), i);
    }

    /** The issuers accepted so far, as TLS lists them: each DER name after its two byte length. */
    public byte[] getAcceptedIssuersEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < issuers.size(); i++) {
            CryptoOperation op = (CryptoOperation) issuers.elementAt(i);
            if ((((Integer) issuerFlags.elementAt(i)).intValue() & 1) != 0 && op.certificate() != null) {
                byte[] dn = op.certificate().getSubjectX500Principal().getEncoded();
                // Length as two big-endian bytes: a 300 byte name writes 0x01 0x2C.
                out.write(dn.length >>> 8);
                out.write(dn.length);
                out.write(dn, 0, dn.length);
            }
        }
        // An empty array, not null, when none is accepted.
        return out.toByteArray();
    }

    /** True when issuer is an accepted issuer (or issued by one). */
    boolean isAccepted(CryptoOperation issuer) {
        for (int i = 0; i < issuers.size(); i++) {
            CryptoOperation op = (CryptoOperation) issuers.elementAt(i);
            if ((((Integer) issuerFlags.elementAt(i)).intValue() & 1) != 0
                    && (java.util.Arrays.equals(op.getEncoded(), issuer.getEncoded()) || op.matches(issuer, true)))
                return true;
        }
        return false;
    }

    /** Random bytes to seed the engine with, or null. */
    public byte[] generateRandomBytes(int size) {
        // This base supplies no random bytes.
        return null;
    }

    /** The local chains for keyType (1: RSA) whose issuers are acceptable. */
    public CryptoOperation[] chooseAliasChains(byte[] acceptableIssuers, int offset, int length, int keyType, boolean server) {
        return null;
    }

    /** The local chain to use for keyType (1: RSA). */
    public CryptoOperation chooseAliasChain(int keyType, boolean acceptableIssuersKnown, boolean server) {
        return null;
    }

    /** True when the peer's chain is trusted; cliChain: we are the client. */
    public boolean verifyChain(CryptoOperation chain, boolean cliChain) {
        return false;
    }

    /** The selection under which op's key is loaded. */
    public int selectKey(CryptoOperation op, boolean forSigning) {
        return op.selection;
    }
}

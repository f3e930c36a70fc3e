package com.ibm.sslite;

import java.net.InetAddress;

/**
 * The state of one SSL session: its id, protocol version, cipher suite,
 * master secret and the certificate chains of both sides.
 */
public class CertChain {
    /**
     * Starts empty rather than null until an id is assigned.
     */
    byte[] sessionId = new byte[0];
    int protocolVersion;
    int cipherSuite;
    byte[] masterSecret;
    CryptoOperation peerCertificates;
    CryptoOperation localCertificates;
    InetAddress peerAddress;

    public byte[] getSessionId() {
        return sessionId;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public CryptoOperation getPeerCertificates() {
        return peerCertificates;
    }

    public CryptoOperation getLocalCertificates() {
        return localCertificates;
    }

    public String getCipherSuite() {
        // The cast keeps the low 16 bits of the suite before the name lookup.
        return CryptoService.nameOf((short) cipherSuite);
    }

    public InetAddress getPeerAddress() {
        return peerAddress;
    }
}

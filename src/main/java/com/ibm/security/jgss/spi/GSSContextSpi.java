package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The mechanism level security context that GSSContextImpl drives
 * (RFC 2853, 6.4). The tokens passed in and out here carry no GSS
 * token header: GSSContextImpl adds and strips it.
 */
public interface GSSContextSpi {

    /** Gives the mechanisms to negotiate and their credential. */
    public void setNegMechs(Oid[] mechs, GSSCredential credential)
        throws GSSException;

    /**
     * Initiator's step: reads mechTokenLen bytes of the peer's token from
     * is (null on the first call) and returns the token for the peer, or null.
     */
    public byte[] initSecContext(InputStream is, int mechTokenLen)
        throws GSSException;

    /** Acceptor's step: reads the peer's token and returns the reply, or null. */
    public byte[] acceptSecContext(InputStream is, int mechTokenLen)
        throws GSSException;

    /**
     * Tells whether the token exchange has finished and the context can protect messages.
     */
    public boolean isEstablished();

    public void dispose() throws GSSException;

    /**
     * Returns the largest message length in bytes whose wrap token, with this qop and
     * confidentiality, fits in maxTokSize bytes.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokSize)
        throws GSSException;

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException;

    /**
     * The stream forms read the input from is and write the resulting token or message to os.
     */
    public void wrap(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException;

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException;

    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException;

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException;

    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException;

    /**
     * Checks the MIC token in inTok against the message in inMsg; supplementary status is set in
     * msgProp.
     */
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen,
        byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
        throws GSSException;

    public void verifyMIC(InputStream is, InputStream msgStr, MessageProp msgProp)
        throws GSSException;

    /**
     * The request methods take effect only if called before the first token is made or read.
     */
    public void requestMutualAuth(boolean state) throws GSSException;

    public void requestReplayDet(boolean state) throws GSSException;

    public void requestSequenceDet(boolean state) throws GSSException;

    public void requestCredDeleg(boolean state) throws GSSException;

    public void requestAnonymity(boolean state) throws GSSException;

    public void requestConf(boolean state) throws GSSException;

    public void requestInteg(boolean state) throws GSSException;

    public void requestLifetime(int lifetime) throws GSSException;

    public void setChannelBinding(ChannelBinding cb) throws GSSException;

    public boolean getCredDelegState();

    public boolean getMutualAuthState();

    public boolean getReplayDetState();

    public boolean getSequenceDetState();

    public boolean getAnonymityState();

    public boolean isTransferable() throws GSSException;

    /**
     * Tells whether wrap and getMIC may already be used before isEstablished is true.
     */
    public boolean isProtReady();

    public boolean getConfState();

    public boolean getIntegState();

    /**
     * Returns the remaining lifetime in seconds.
     */
    public int getLifetime();

    public GSSNameSpi getSrcName() throws GSSException;

    public GSSNameSpi getTargName() throws GSSException;

    public Oid getMech() throws GSSException;

    public GSSCredentialSpi getDelegCred() throws GSSException;
}

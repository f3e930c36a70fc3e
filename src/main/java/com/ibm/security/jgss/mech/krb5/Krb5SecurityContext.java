/*
 * Runs one side of a Kerberos GSS context and then protects messages with the session key. An
 * initiator made by the first constructor turns its TGT into a service ticket and emits one AP-REQ
 * token from initSecContext. An acceptor made by the second decrypts the ticket and authenticator
 * in acceptSecContext, checks the GSS checksum, channel bindings and replay cache, and returns no
 * token. Either call sets the session key, both sequence counters and established, which wrap,
 * unwrap, getMIC and verifyMIC require through checkEstablished. Request methods change the shared
 * flags word only before establishment, and checkSequence reads it to classify received sequence
 * numbers.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The security context of the Kerberos mechanism (RFC 1964): the
 * initiator sends a KRB_AP_REQ for a service ticket that it gets with
 * its TGT, the acceptor checks it with its key; afterwards both sides
 * protect messages with wrap and MIC tokens in the session key, each
 * side counting its own sequence numbers from the one in the
 * authenticator. The acceptor sends no KRB_AP_REP, so the context has
 * no mutual authentication and is established after one token.
 */
class Krb5SecurityContext implements GSSContextSpi {

    /* context flags of the authenticator checksum (RFC 1964 1.1.1) */
    private static final int DELEG_FLAG = 1;
    private static final int MUTUAL_FLAG = 2;
    private static final int REPLAY_FLAG = 4;
    private static final int SEQUENCE_FLAG = 8;
    private static final int CONF_FLAG = 16;
    private static final int INTEG_FLAG = 32;

    private final boolean initiator;
    private Krb5Settings peerName;
    private Krb5Settings srcName;
    private Krb5Context myCred;
    private int lifetime;
    private long startTime;
    /**
     * By default replay, sequence, confidentiality and integrity are requested; mutual
     * authentication and delegation are off.
     */
    private int flags = REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG;
    private ChannelBinding channelBinding;
    private boolean established = false;
    private EncryptionKey sessionKey;
    /**
     * mySequence is the number the next outgoing token gets; peerSequence is the number expected
     * next from the peer.
     */
    private int mySequence;
    private int peerSequence;
    private Oid[] negMechs;
    private GSSCredential negCredential;

    // initiator
    Krb5SecurityContext(Krb5Settings peer, Krb5Context myInitiatorCred,
                        int lifetime) throws GSSException {
        this.initiator = true;
        this.peerName = peer;
        // With no credential a default initiate-only one is created, and srcName comes from it, so
        // the initiator's own name is known before any token.
        this.myCred = myInitiatorCred != null ? myInitiatorCred
            : new Krb5Context(GSSCredential.INITIATE_ONLY);
        this.srcName = (Krb5Settings) this.myCred.getName();
        this.lifetime = lifetime;
    }

    // acceptor
    Krb5SecurityContext(Krb5Context myAcceptorCred) throws GSSException {
        this.initiator = false;
        // The peer stays unknown until an AP-REQ is accepted; srcName is then set from the
        // ticket's client.
        this.myCred = myAcceptorCred != null ? myAcceptorCred
            : new Krb5Context(GSSCredential.ACCEPT_ONLY);
        this.peerName = null;
        // An indefinite lifetime is returned unchanged by getLifetime.
        this.lifetime = GSSCredential.INDEFINITE_LIFETIME;
    }

    // from an exported context: this mechanism exports none
    Krb5SecurityContext(byte[] exportedContext) throws GSSException {
        // This constructor always fails with UNAVAILABLE, so exported contexts cannot be imported.
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    public void setNegMechs(Oid[] mechs, GSSCredential credential) {
        this.negMechs = mechs;
        this.negCredential = credential;
    }

    public byte[] initSecContext(InputStream is, int mechTokenLen)
        throws GSSException {
        // Only one token per context: a second call, or a call on an acceptor, fails with
        // NO_CONTEXT, and the input stream is never read because no reply is expected.
        if (!initiator || established)
            throw new GSSException(GSSException.NO_CONTEXT, 0,
                                   "no further context token expected");
        try {
            Credentials tgt = myCred.getCredentials();
            Credentials service = Credentials.acquireServiceCreds(
                peerName.getPrincipal().toString(), tgt);
            sessionKey = service.getSessionKey();
            // Masking clears the top two bits, so the start lies in 0 to 2^30-1; both counters
            // start equal because each side counts from the authenticator's number.
            mySequence = RandomBytes.nextInt() & 0x3fffffff;
            peerSequence = mySequence;
            // Mutual and delegation bits are stripped from the flags sent in the checksum and from
            // the stored flags, so getMutualAuthState and getCredDelegState report false
            // afterwards.
            byte[] token = new Krb5ContextToken(Krb5ContextToken.typeRequest,
                new APOptions(), service, mySequence, channelBinding,
                flags & ~(MUTUAL_FLAG | DELEG_FLAG), null, null).encode();
            flags &= ~(MUTUAL_FLAG | DELEG_FLAG);
            // established and startTime are set only after the token was encoded, so a failure
            // above leaves the context unestablished.
            established = true;
            startTime = System.currentTimeMillis() / 1000L;
            return token;
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            // A KrbException's return code becomes the minor status; other exceptions map to
            // FAILURE with minor status 0.
            throw new GSSException(GSSException.FAILURE, e.returnCode(), e.toString());
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    public byte[] acceptSecContext(InputStream is, int mechTokenLen)
        throws GSSException {
        if (initiator || established)
            throw new GSSException(GSSException.NO_CONTEXT, 0,
                                   "no further context token expected");
        try {
            // Reads exactly mechTokenLen bytes; a stream that ends early raises IOException, which
            // is reported below as DEFECTIVE_TOKEN.
            byte[] body = readFully(is, mechTokenLen);
            Krb5ContextToken token = (Krb5ContextToken) new Krb5ContextToken(
                Krb5ContextToken.typeReply, body, 0, body.length).decode();
            APReq apReq = token.getApReq();
            // The ticket is decrypted with the service key of its own encryption type, yielding
            // the ticket key, which in turn decrypts the authenticator.
            EncryptionKey serviceKey = serviceKeyFor(
                apReq.getTicket().encPart.getEType());
            EncTicketPart ticketPart = new EncTicketPart(
                apReq.getTicket().encPart.decrypt(serviceKey, 2));
            EncryptionKey ticketKey = ticketPart.getEncryptionKey();
            Authenticator authenticator = new Authenticator(
                apReq.getEncryptedAuthenticator().decrypt(ticketKey, 11));

            Checksum checksum = authenticator.getChecksum();
            // The authenticator must carry a checksum of the GSS type, since the context flags and
            // channel-binding digest are parsed from it.
            if (checksum == null || checksum.getType() != Krb5ContextToken.gssChecksumType)
                throw new GSSException(GSSException.BAD_BINDINGS, 0,
                                       "authenticator without the GSS checksum");
            token.parseChecksum(checksum.getBytes());
            // The caller's channel binding, if set, is compared with the digest in the checksum;
            // with none set, null is passed to verifyDigest.
            Krb5ChannelBinding bindings = channelBinding == null ? null
                : new Krb5ChannelBinding(channelBinding);
            if (!Krb5ChannelBinding.verifyDigest(bindings, token.getSequenceBytes()))
                throw new GSSException(GSSException.BAD_BINDINGS);

            // The replay cache is shared per acceptor name, and a repeated authenticator fails
            // with DUPLICATE_TOKEN. It is recorded only after the checks above pass.
            AuthenticatorCache cache = AuthenticatorCache.getOrCreate(
                myCred.getName().toString());
            if (cache.containsAuthenticator(authenticator))
                throw new GSSException(GSSException.DUPLICATE_TOKEN);
            cache.add(authenticator);

            // The peer's flags replace local requests, minus mutual and delegation, which this
            // mechanism never grants.
            flags = token.getContextFlags() & ~(MUTUAL_FLAG | DELEG_FLAG);
            // A subkey in the authenticator takes precedence over the ticket's session key.
            sessionKey = authenticator.getSubKey() != null
                ? authenticator.getSubKey() : ticketKey;
            Integer sequence = authenticator.getSeqNumber();
            // Both counters start at the authenticator's sequence number, or at 0 when it has
            // none.
            mySequence = peerSequence = sequence == null ? 0 : sequence.intValue();
            srcName = new Krb5Settings(ticketPart.getClient());
            established = true;
            startTime = System.currentTimeMillis() / 1000L;
            return null;
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            // Acceptor failures are reported as DEFECTIVE_TOKEN, keeping the KrbException return
            // code as minor status when there is one.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, e.returnCode(), e.toString());
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    // the acceptor's key of the ticket's encryption type
    private EncryptionKey serviceKeyFor(int eType) throws GSSException {
        EncryptionKey[] keys = myCred.getCredentials().getServiceKeys();
        // The first key with a matching encryption type wins; a null key array ends in NO_CRED.
        for (int i = 0; keys != null && i < keys.length; i++)
            if (keys[i].getEType() == eType)
                return keys[i];
        throw new GSSException(GSSException.NO_CRED, 0,
                               "no service key of encryption type " + eType);
    }

    public boolean isEstablished() {
        return established;
    }

    public void dispose() {
        // After dispose, checkEstablished fails on both counts, so protection calls throw
        // NO_CONTEXT.
        established = false;
        sessionKey = null;
        myCred = null;
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokSize)
        throws GSSException {
        checkEstablished();
        // header, sequence number, checksum and confounder, then whole blocks
        int checksumLength = sessionKey.getEType() == 16 ? 20 : 8;
        int room = maxTokSize - 8 - 8 - checksumLength - 8;
        return room <= 0 ? 0 : (room / 8) * 8 - 1;
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        // Privacy is applied only if the caller asked and the confidentiality flag is set, and
        // msgProp is updated to show which.
        msgProp.setPrivacy(msgProp.getPrivacy() && getConfState());
        // The current number goes into the token and the counter then advances, so wrap and MIC
        // tokens share one increasing sequence.
        return KerberosToken.create(1, inBuf, offset, len, msgProp,
            mySequence++, initiator, sessionKey).wrap();
    }

    public void wrap(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException {
        // The whole input stream is buffered in memory before wrapping.
        byte[] data = readAll(is);
        write(os, wrap(data, 0, data.length, msgProp));
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        // The 0 passed here is not checked; the received number is read from the token and
        // classified by checkSequence.
        return unwrapped((KerberosToken) KerberosToken.create(2, inBuf, offset,
            len, msgProp, 0, initiator, sessionKey).unwrap(), msgProp);
    }

    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        write(os, unwrapped((KerberosToken) KerberosToken.createStream(2, is,
            msgProp, 0, initiator, sessionKey).unwrap(), msgProp));
    }

    private byte[] unwrapped(KerberosToken token, MessageProp msgProp)
        throws GSSException {
        // Privacy is reported as the token carried it, and QOP is always reported as 0.
        msgProp.setPrivacy(token.msgProp.getPrivacy());
        msgProp.setQOP(0);
        checkSequence(token.getSeqNum(), msgProp);
        return token.getPayload();
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        return Krb5WrapToken.create(1, inMsg, offset, len, msgProp,
            mySequence++, initiator, sessionKey).wrap();
    }

    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException {
        byte[] data = readAll(is);
        write(os, getMIC(data, 0, data.length, msgProp));
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen,
        byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        verified((Krb5WrapToken) Krb5WrapToken.create(2, inTok, tokOffset,
            tokLen, msgProp, 0, initiator, sessionKey).unwrap(),
            inMsg, msgOffset, msgLen, msgProp);
    }

    public void verifyMIC(InputStream is, InputStream msgStr, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        Krb5WrapToken token = (Krb5WrapToken) Krb5WrapToken.create(2, is,
            msgProp, 0, initiator, sessionKey).unwrap();
        byte[] msg = readAll(msgStr);
        verified(token, msg, 0, msg.length, msgProp);
    }

    private void verified(Krb5WrapToken token, byte[] msg, int offset, int len,
                          MessageProp msgProp) throws GSSException {
        token.verify(msg, offset, len);
        // MIC tokens carry no privacy, so it is always reported false.
        msgProp.setPrivacy(false);
        msgProp.setQOP(0);
        checkSequence(token.getSequenceNumber(), msgProp);
    }

    /*
     * Compares the peer's sequence number with the one expected next
     * (RFC 2743 1.2.3) and tells the caller through the supplementary states.
     */
    private void checkSequence(int received, MessageProp msgProp) {
        boolean duplicate = false, old = false, unseq = false, gap = false;
        // Example with peerSequence 5: 5 is in order and 6 is expected next; 8 is a gap and 9 is
        // expected next; 4 is a duplicate with replay detection on; 2 is old with replay
        // detection, otherwise unsequenced.
        if (received == peerSequence) {
            peerSequence++;
        } else if (received - peerSequence > 0) {
            gap = true;
            peerSequence = received + 1;
        } else if ((flags & REPLAY_FLAG) != 0 && received == peerSequence - 1) {
            duplicate = true;
        } else {
            old = (flags & REPLAY_FLAG) != 0;
            unseq = !old;
        }
        // Without sequence detection only duplicate and old can be reported.
        if ((flags & SEQUENCE_FLAG) == 0) {
            unseq = gap = false;
        }
        msgProp.setSupplementaryStates(duplicate, old, unseq, gap, 0, null);
    }

    public void requestMutualAuth(boolean state) {
        setFlag(MUTUAL_FLAG, state);
    }

    public void requestReplayDet(boolean state) {
        setFlag(REPLAY_FLAG, state);
    }

    public void requestSequenceDet(boolean state) {
        setFlag(SEQUENCE_FLAG, state);
    }

    public void requestCredDeleg(boolean state) {
        setFlag(DELEG_FLAG, state);
    }

    public void requestAnonymity(boolean state) {
        // Kerberos names the initiator; no anonymous contexts
    }

    public void requestConf(boolean state) {
        setFlag(CONF_FLAG, state);
    }

    public void requestInteg(boolean state) {
        setFlag(INTEG_FLAG, state);
    }

    public void requestLifetime(int lifetime) {
        // Lifetime, like the flags below, can be changed only before establishment.
        if (!established)
            this.lifetime = lifetime;
    }

    public void setChannelBinding(ChannelBinding cb) {
        this.channelBinding = cb;
    }

    private void setFlag(int flag, boolean state) {
        // Once established, requests are ignored and the negotiated flags stay fixed.
        if (established)
            return;
        flags = state ? flags | flag : flags & ~flag;
    }

    public boolean getCredDelegState() {
        return (flags & DELEG_FLAG) != 0;
    }

    public boolean getMutualAuthState() {
        return (flags & MUTUAL_FLAG) != 0;
    }

    public boolean getReplayDetState() {
        return (flags & REPLAY_FLAG) != 0;
    }

    public boolean getSequenceDetState() {
        return (flags & SEQUENCE_FLAG) != 0;
    }

    public boolean getAnonymityState() {
        return false;
    }

    public boolean isTransferable() {
        return false;
    }

    public boolean isProtReady() {
        return established;
    }

    public boolean getConfState() {
        return (flags & CONF_FLAG) != 0;
    }

    public boolean getIntegState() {
        return (flags & INTEG_FLAG) != 0;
    }

    public int getLifetime() {
        if (lifetime == GSSCredential.INDEFINITE_LIFETIME || !established)
            return lifetime;
        // Example: startTime 1000, lifetime 600 and now 1300 leave 300 seconds; from 1600 on, 0 is
        // returned.
        long remaining = startTime + lifetime - System.currentTimeMillis() / 1000L;
        return remaining < 0 ? 0 : (int) remaining;
    }

    public GSSNameSpi getSrcName() {
        return srcName;
    }

    public GSSNameSpi getTargName() throws GSSException {
        // For an initiator the target is the peer; for an acceptor it is the name of its own
        // credential.
        return initiator ? peerName : myCred.getName();
    }

    public Oid getMech() {
        return Krb5MechFactory.getKrb5Oid();
    }

    public GSSCredentialSpi getDelegCred() {
        // no credentials are delegated: the flag is never granted
        return null;
    }

    private void checkEstablished() throws GSSException {
        if (!established || sessionKey == null)
            throw new GSSException(GSSException.NO_CONTEXT);
    }

    private static byte[] readFully(InputStream is, int len) throws IOException {
        byte[] data = new byte[len];
        int read = 0;
        while (read < len) {
            int n = is.read(data, read, len - read);
            // A negative read means the stream ended before len bytes, which is reported with how
            // many arrived.
            if (n < 0)
                throw new IOException("token ends after " + read + " of " + len + " bytes");
            read += n;
        }
        return data;
    }

    private static byte[] readAll(InputStream is) throws GSSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            // The loop stops on a read of 0 as well as at end of stream.
            for (int n; (n = is.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static void write(OutputStream os, byte[] data) throws GSSException {
        try {
            os.write(data);
            // Flushing makes each token reach the underlying stream before the method returns.
            os.flush();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}

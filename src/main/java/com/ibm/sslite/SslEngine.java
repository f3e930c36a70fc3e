/*
 * Drives the SSL 3.0 / TLS 1.0 handshake over two RecordLayers. The reader feeds records to
 * processRecord, which buffers handshake bytes, splits them into messages and dispatches each to
 * handleMessage. The client sends its hello from processHandshake and answers ServerHelloDone with
 * its flight ending in Finished; the server answers a ClientHello with hello, certificate,
 * optional request and done. Sent and received messages other than HelloRequest are appended to
 * messages, whose bytes feed the CertificateVerify hash and the Finished data. deriveKeys fills
 * keys, which the reader takes after ChangeCipherSpec and the writer in sendFinished.
 */
package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The handshake of an SSL 3.0 / TLS 1.0 connection with RSA key exchange,
 * for either side; two RecordLayers carry its records.
 */
final class SslEngine {
    /**
     * SSL 3.0 MAC pads of 0x36 and 0x5c, filled in the static block; handshakeHash uses 48 bytes
     * of them with MD5 and 40 with SHA-1.
     */
    static final byte[] PAD1 = new byte[48], PAD2 = new byte[48];

    /** Cipher suites: id, flags (cipher type | MAC type, see suiteFlags) and key length. */
    private static final int[][] SUITES = {
        {0x0001, 0x01, 0}, {0x0002, 0x02, 0}, {0x0004, 0x11, 16}, {0x0005, 0x12, 16},
        {0x0009, 0x32, 8}, {0x000A, 0x52, 24}, {0x002F, 0x62, 16}, {0x0035, 0x72, 32}};

    int protocolVersion;
    /** 0 while a handshake runs, 1 when done, 4 in passthrough mode. */
    int handshakeStatus;
    /**
     * The session being negotiated: version, suite, session id, both chains and master secret,
     * passed to the service when the handshake completes.
     */
    CertChain pending = new CertChain();
    CryptoService service;
    Object peer;
    SslLiteSocket socket;
    Throwable lastError;
    RecordLayer reader, writer;

    private final boolean server;
    private final Object owner;
    /**
     * messages is the transcript in wire form, headers included. incoming holds handshake bytes
     * that do not yet form a whole message, kept across records.
     */
    private ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private byte[] clientRandom, serverRandom, issuers;
    /**
     * Six slices from deriveKeys in order: client MAC secret, server MAC secret, client key,
     * server key, client IV, server IV.
     */
    private byte[][] keys;
    private CryptoOperation localChain;
    private boolean certRequested;

    static {
        java.util.Arrays.fill(PAD1, (byte) 0x36);
        java.util.Arrays.fill(PAD2, (byte) 0x5c);
    }

    SslEngine(SslLiteSocket socket, CryptoService service, boolean server, Object owner) throws IOException {
        this.socket = socket;
        this.service = service;
        this.server = server;
        this.owner = owner;
        peer = socket.socket.getInetAddress();
        pending.peerAddress = (java.net.InetAddress) peer;
        // Starts at the service's maximum; the server lowers it in clientHello and the client
        // adopts the version in ServerHello.
        protocolVersion = service.getMaxProtocolVersion();
        reader = new RecordLayer(this, null, socket.socket.getInputStream(), true);
        writer = new RecordLayer(this, socket.socket.getOutputStream(), null, false);
    }

    /** Suite flags: cipher type in the high nibble (16 RC4, 32 RC2, 48 DES, 80 3DES, 96+ AES), 1 for MD5 MACs in the low. */
    static int suiteFlags(int suite) {
        // Example: suite 0x0005 has flags 0x12, cipher type 16 and MAC type 2, so deriveKeys uses
        // 20 byte MACs and no IV. Unknown suites give 0.
        for (int i = 0; i < SUITES.length; i++)
            if (SUITES[i][0] == suite)
                return SUITES[i][1];
        return 0;
    }

    private static int keyLength(int suite) {
        for (int i = 0; i < SUITES.length; i++)
            if (SUITES[i][0] == suite)
                return SUITES[i][2];
        // -1 marks a suite outside SUITES; both hello handlers reject such a suite before keys are
        // derived.
        return -1;
    }

    /** Runs a full handshake; throws SslLiteException when it fails. */
    void handshake(CryptoService svc) throws IOException {
        service = svc;
        handshakeStatus = 0;
        messages.reset();
        certRequested = false;
        localChain = null;
        // i holds a result code: 10 by default, 70 below SSL 3.0, otherwise the value from
        // processHandshake or the last readRecord.
        int i = 10;
        try {
            // The server sends nothing first. The client sends its hello. Both then read records
            // until one returns nonzero or the handshake completes.
            if (protocolVersion < 0x300)
                i = 70;
            else if (server || (i = processHandshake(svc)) == 0)
                while (handshakeStatus == 0 && (i = reader.readRecord(0)) == 0)
                    ;
        } catch (CryptoException e) {
            // Crypto failures become code 40, sent as the alert.
            i = 40;
        }
        // Any exit without completion ends in fail, even with a zero code.
        if (handshakeStatus != 1)
            fail(i);
    }

    /**
     * Positive codes are sent as a fatal alert (level 2) and thrown as reason 1. A negative code
     * whose kept error has reason 1 takes that error's alert first. Otherwise the kept
     * SslLiteException is rethrown, or a reason 4 exception is thrown.
     */
    private void fail(int i) throws IOException {
        if (i < 0 && lastError instanceof SslLiteException && ((SslLiteException) lastError).reason == 1)
            i = ((SslLiteException) lastError).alert;
        if (i > 0) {
            try {
                // A failure to send the alert is ignored so the exception below is still thrown.
                writer.writeRecords(21, new byte[] {2, (byte) i}, 0, 2, 2);
            } catch (IOException e) {
            }
            throw new SslLiteException(1, i);
        }
        if (lastError instanceof SslLiteException)
            throw (SslLiteException) lastError;
        throw new SslLiteException(4, 0);
    }

    /** Starts a handshake from the client side by sending its hello. */
    int processHandshake(CryptoService svc) throws IOException {
        service = svc;
        if (server)
            return 0;
        // The 32 random bytes are kept for deriving the master secret.
        clientRandom = random(32);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ClientHello body: version, random, a zero-length session id, the two byte length and ids
        // of the service's suites, then one compression method, null.
        b.write(protocolVersion >>> 8);
        b.write(protocolVersion);
        b.write(clientRandom, 0, 32);
        b.write(0);
        short[] ids = service.algorithmIds;
        b.write(ids.length * 2 >>> 8);
        b.write(ids.length * 2);
        for (int i = 0; i < ids.length; i++) {
            b.write(ids[i] >>> 8);
            b.write(ids[i]);
        }
        b.write(1);
        b.write(0);
        send(1, b.toByteArray());
        writer.writeRecords(0, null, 0, 0, 2);
        return 0;
    }

    /** SSL 2.0 records are not spoken: answered with protocol_version. */
    int processV2Message(byte[] buf, int off, int len) {
        return 70;
    }

    int handleError(int code, Exception e) {
        // Crypto failures are kept as a reason 1 error with alert 40, which fail sends when it
        // gets a negative code.
        lastError = e instanceof CryptoException ? new SslLiteException(1, 40) : e;
        return code;
    }

    /**
     * Handles a ChangeCipherSpec, alert or handshake record; returns the
     * record type expected next, 0 when the caller takes over, -2 at the
     * end of the stream or -1 on an error kept in lastError.
     */
    int processRecord(int type, byte[] buf, int off, int len) throws Exception {
        // ChangeCipherSpec switches the reader to the peer's MAC secret, key and IV; for example
        // the server reads with the client's slices 0, 2 and 4. keys must already be set by
        // deriveKeys.
        if (type == 20) {
            reader.setupKeys(keys[server ? 0 : 1], keys[server ? 2 : 3], keys[server ? 4 : 5]);
            return 22;
        }
        if (type == 21) {
            // Alert description 0, close_notify, means end of stream. Any other description is
            // kept as a reason 2 error.
            if (buf[off + 1] == 0)
                return -2;
            lastError = new SslLiteException(2, buf[off + 1]);
            return -1;
        }
        incoming.write(buf, off, len);
        byte[] in = incoming.toByteArray();
        int pos = 0, next = 22;
        // Loops while a whole message is buffered: a 4 byte header (type and 3 byte length) plus
        // the body. Example: 10 buffered bytes with length field 6 form one message and leave
        // nothing behind. A partial message stays in incoming.
        while (in.length - pos >= 4 && in.length - pos - 4 >= int3(in, pos + 1)) {
            int msgType = in[pos], msgLen = int3(in, pos + 1);
            byte[] body = new byte[msgLen];
            System.arraycopy(in, pos + 4, body, 0, msgLen);
            // prior is the transcript before this message, which CertificateVerify and Finished
            // are checked against; HelloRequest (type 0) never enters the transcript.
            byte[] prior = messages.toByteArray();
            if (msgType != 0)
                messages.write(in, pos, msgLen + 4);
            pos += msgLen + 4;
            // Stops at the first message that does not ask for another handshake record; any bytes
            // after it stay buffered.
            if ((next = handleMessage(msgType, body, prior)) != 22)
                break;
        }
        incoming.reset();
        incoming.write(in, pos, in.length - pos);
        // 0, 20 and 22 pass through. Any other result is an alert code, kept as a reason 1 error
        // and reported as -1.
        if (next == 0 || next == 20 || next == 22)
            return next;
        lastError = new SslLiteException(1, next);
        return -1;
    }

    private int handleMessage(int type, byte[] m, byte[] prior) throws Exception {
        switch (type) {
        case 0:
            // HelloRequest after completion hands control to the caller; during a handshake it is
            // unexpected (10).
            return handshakeStatus == 1 ? 0 : 10;
        case 1:
            return server ? clientHello(m) : 10;
        case 2:
            if (server)
                return 10;
            // ServerHello: version at 0, random at 2, session id length at 34, then the id, then
            // the suite.
            protocolVersion = pending.protocolVersion = ((m[0] & 0xFF) << 8) | (m[1] & 0xFF);
            serverRandom = slice(m, 2, 32);
            pending.sessionId = slice(m, 35, m[34]);
            pending.cipherSuite = CipherState.getShort(m, 35 + m[34]);
            // A version below SSL 3.0 or above the service's maximum gives 70; an unknown suite,
            // or one the service refuses for this owner, gives 40.
            return protocolVersion < 0x300 || protocolVersion > service.getMaxProtocolVersion() ? 70
                    : keyLength(pending.cipherSuite) < 0 || !service.canReuse(owner, pending) ? 40 : 22;
        case 11:
            CryptoOperation chain = null, last = null;
            // Certificate: a 3 byte total length, then entries of a 3 byte length and DER bytes,
            // linked in order through next.
            for (int pos = 3; pos < m.length; pos += 3 + int3(m, pos)) {
                CryptoOperation op = new CryptoOperation(slice(m, pos + 3, int3(m, pos)), null);
                if (last == null)
                    chain = op;
                else
                    last.next = op;
                last = op;
            }
            pending.peerCertificates = chain;
            // An empty list is accepted only on the server and only when the service allows it;
            // otherwise it gives 42, as does a chain the service rejects.
            if (chain == null)
                return server && service.isSupportedObject(owner) ? 22 : 42;
            return service.processOperation(owner, chain, !server) ? 22 : 42;
        case 13:
            certRequested = true;
            // CertificateRequest: skips the type count, m[0] type bytes and the 2 byte list
            // length, keeping the encoded issuer names.
            issuers = slice(m, 3 + m[0], m.length - 3 - m[0]);
            return 22;
        case 14:
            return server ? 10 : clientFlight();
        case 15:
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(pending.peerCertificates.certificate().getPublicKey());
            // Checks the client's signature over the transcript before this message, using the
            // first peer certificate's public key; a mismatch gives 51.
            s.update(handshakeHash(prior, null, pending.masterSecret));
            return s.verify(slice(m, 2, m.length - 2)) ? 20 : 51;
        case 16:
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, RsaUtil.keyOf(localChain));
            // TLS puts a 2 byte length before the encrypted premaster secret; SSL 3.0 does not.
            int skip = protocolVersion == 0x300 ? 0 : 2;
            deriveKeys(c.doFinal(m, skip, m.length - skip));
            // A client that sent a certificate must follow with CertificateVerify, so another
            // handshake message is awaited; otherwise ChangeCipherSpec comes next.
            return pending.peerCertificates != null ? 22 : 20;
        case 20:
            // The peer's Finished must match data computed over the transcript before it, with the
            // peer's role as sender; a mismatch gives 51.
            if (!MessageDigest.isEqual(m, finished(prior, !server)))
                return 51;
            // The server sends its own Finished only after the client's checks out, over a
            // transcript that now includes the client's Finished.
            if (server)
                sendFinished();
            pending.localCertificates = localChain;
            handshakeStatus = 1;
            service.validate(owner, pending);
            service.validateWithData(owner, pending, m);
            return 0;
        }
        return 10;
    }

    /**
     * Takes the lower of the offered and maximum versions, then the first suite in the service's
     * order that the client offers and SUITES knows. Example: service ids {0x0035, 0x0005} and
     * offer {0x0005, 0x002F} select 0x0005.
     */
    private int clientHello(byte[] m) throws Exception {
        int version = ((m[0] & 0xFF) << 8) | (m[1] & 0xFF);
        protocolVersion = pending.protocolVersion = Math.min(version, service.getMaxProtocolVersion());
        clientRandom = slice(m, 2, 32);
        int pos = 35 + m[34], count = CipherState.getShort(m, pos) / 2;
        pending.cipherSuite = -1;
        short[] ids = service.algorithmIds;
        for (int i = 0; i < ids.length && pending.cipherSuite < 0; i++)
            for (int j = 0; j < count; j++)
                if (CipherState.getShort(m, pos + 2 + 2 * j) == (ids[i] & 0xFFFF) && keyLength(ids[i]) >= 0)
                    pending.cipherSuite = ids[i] & 0xFFFF;
        if (protocolVersion < 0x300)
            return 70;
        // localChain is the server's certificate chain from the service; without one the handshake
        // fails with 40.
        if (pending.cipherSuite < 0 || !service.canReuse(owner, pending)
                || (localChain = service.processData(owner, null, 0, 0, 1, false)) == null)
            return 40;
        serverRandom = random(32);
        pending.sessionId = random(32);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(protocolVersion >>> 8);
        b.write(protocolVersion);
        b.write(serverRandom);
        // The session id is 32 random bytes after its length byte; compression method 0 follows
        // the suite.
        b.write(32);
        b.write(pending.sessionId);
        b.write(pending.cipherSuite >>> 8);
        b.write(pending.cipherSuite);
        b.write(0);
        send(2, b.toByteArray());
        send(11, certificates(localChain));
        // In verify mode a CertificateRequest follows: one certificate type of value 1, then every
        // provider's accepted issuers under a 2 byte total length.
        if (service.verifyMode) {
            b.reset();
            for (int i = 0; i < service.providerCount; i++)
                b.write(service.providers[i].getAcceptedIssuersEncoded());
            byte[] msg = new byte[b.size() + 4];
            msg[0] = 1;
            msg[1] = 1;
            CipherState.putShort(b.size(), msg, 2);
            System.arraycopy(b.toByteArray(), 0, msg, 4, b.size());
            send(13, msg);
        }
        send(14, new byte[0]);
        writer.writeRecords(0, null, 0, 0, 2);
        return 22;
    }

    private int clientFlight() throws Exception {
        // Answers a CertificateRequest with the chain the service picks for the received issuer
        // names.
        if (certRequested) {
            localChain = service.processData(owner, issuers, 0, issuers.length, 1, true);
            send(11, certificates(localChain));
        }
        byte[] pre = random(48);
        // The premaster secret is 48 random bytes whose first two carry the client's maximum
        // version rather than the negotiated one.
        pre[0] = (byte) (service.getMaxProtocolVersion() >>> 8);
        pre[1] = (byte) service.getMaxProtocolVersion();
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, pending.peerCertificates.certificate().getPublicKey());
        byte[] enc = c.doFinal(pre);
        byte[] msg = enc;
        // SSL 3.0 sends the encrypted secret bare; TLS adds its 2 byte length.
        if (protocolVersion != 0x300) {
            msg = new byte[enc.length + 2];
            CipherState.putShort(enc.length, msg, 0);
            System.arraycopy(enc, 0, msg, 2, enc.length);
        }
        send(16, msg);
        deriveKeys(pre);
        if (localChain != null) {
            // Signs the 36 byte hash of the transcript so far, which already holds the
            // ClientKeyExchange.
            byte[] sig = localChain.generateSignature(handshakeHash(messages.toByteArray(), null, pending.masterSecret), 0, 36, 0);
            msg = new byte[sig.length + 2];
            CipherState.putShort(sig.length, msg, 0);
            System.arraycopy(sig, 0, msg, 2, sig.length);
            send(15, msg);
        }
        sendFinished();
        // Returns 20 to await the server's ChangeCipherSpec.
        return 20;
    }

    private void sendFinished() throws Exception {
        byte[] fin = finished(messages.toByteArray(), !server);
        // ChangeCipherSpec goes out before the writer takes this side's MAC secret, key and IV
        // (slices 0, 2, 4 on the client), so Finished is written with the new keys.
        writer.writeRecords(20, new byte[] {1}, 0, 1, 1);
        writer.setupKeys(keys[server ? 1 : 0], keys[server ? 3 : 2], keys[server ? 5 : 4]);
        send(20, fin);
        writer.writeRecords(0, null, 0, 0, 2);
    }

    /** Master secret and key block: MAC secrets, keys and IVs of client and server. */
    private void deriveKeys(byte[] pre) throws Exception {
        // Sizes come from the suite: 16 byte MACs for MAC type 1, else 20; no IV for cipher types
        // up to 16, 16 bytes from 96, else 8. Example: 0x000A, flags 0x52, gives 20, 24 and 8, so
        // a 104 byte key block.
        int flags = suiteFlags(pending.cipherSuite), macLen = (flags & 0xF) == 1 ? 16 : 20;
        int keyLen = keyLength(pending.cipherSuite);
        int ivLen = (flags & 0xF0) <= 16 ? 0 : (flags & 0xF0) >= 96 ? 16 : 8;
        // The master secret's seed is client random then server random; the key block seed
        // reverses them.
        pending.masterSecret = expand(pre, "master secret", concat(clientRandom, serverRandom), 48);
        byte[] block = expand(pending.masterSecret, "key expansion", concat(serverRandom, clientRandom),
                2 * (macLen + keyLen + ivLen));
        int[] sizes = {macLen, macLen, keyLen, keyLen, ivLen, ivLen};
        keys = new byte[6][];
        for (int i = 0, pos = 0; i < 6; pos += sizes[i++])
            keys[i] = slice(block, pos, sizes[i]);
    }

    /** TLS PRF, or for SSL 3.0 the MD5/SHA-1 construction with salts 'A', 'BB', ... */
    private byte[] expand(byte[] secret, String label, byte[] seed, int len) throws Exception {
        byte[] out = new byte[len];
        if (protocolVersion == 0x300) {
            MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA-1");
            // SSL 3.0: block i is MD5(secret, SHA-1(i+1 copies of 'A'+i, secret, seed)); 48 bytes
            // take three blocks with 'A', 'BB' and 'CCC', and the label is not used.
            for (int i = 0; i * 16 < len; i++) {
                for (int j = 0; j <= i; j++)
                    sha.update((byte) ('A' + i));
                sha.update(secret);
                md5.update(secret);
                md5.update(sha.digest(seed));
                byte[] d = md5.digest();
                System.arraycopy(d, 0, out, i * 16, Math.min(16, len - i * 16));
            }
            return out;
        }
        // TLS splits the secret into halves that share the middle byte when its length is odd,
        // runs P_MD5 and P_SHA1 over label plus seed, and XORs the two outputs.
        int half = (secret.length + 1) / 2;
        byte[] a = pHash("HmacMD5", slice(secret, 0, half), concat(label.getBytes("ISO-8859-1"), seed), len);
        byte[] b = pHash("HmacSHA1", slice(secret, secret.length - half, half), concat(label.getBytes("ISO-8859-1"), seed), len);
        for (int i = 0; i < len; i++)
            out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A(i) = HMAC(A(i-1)) starting from the seed; each output block is HMAC(A(i) + seed), and
        // the result is cut to len.
        for (byte[] a = seed; out.size() < len;) {
            a = mac.doFinal(a);
            mac.update(a);
            out.write(mac.doFinal(seed));
        }
        return slice(out.toByteArray(), 0, len);
    }

    /** Verify data of the Finished message of the client (or the server). */
    private byte[] finished(byte[] msgs, boolean client) throws Exception {
        // SSL 3.0 verify data is the 36 byte padded hash with sender 'CLNT' or 'SRVR'; TLS expands
        // the plain transcript hash to 12 bytes under the role's label.
        if (protocolVersion == 0x300)
            return handshakeHash(msgs, (client ? "CLNT" : "SRVR").getBytes("ISO-8859-1"), pending.masterSecret);
        return expand(pending.masterSecret, client ? "client finished" : "server finished",
                handshakeHash(msgs, null, null), 12);
    }

    /** MD5 followed by SHA-1 of the messages; for SSL 3.0 with sender and master secret and pads. */
    private byte[] handshakeHash(byte[] msgs, byte[] sender, byte[] master) throws Exception {
        // For TLS the hash comes from CipherState.transform with code 7, and sender and master are
        // not used.
        if (protocolVersion != 0x300)
            return CipherState.transform(7, 0, msgs, 0, msgs.length, null, 0);
        byte[] out = new byte[36];
        String[] algs = {"MD5", "SHA-1"};
        // SSL 3.0: inner hash of messages, sender, master and pad1, then outer hash of master,
        // pad2 and the inner hash. The MD5 pass uses 48 pad bytes and the SHA-1 pass 40, giving 16
        // plus 20 bytes.
        for (int i = 0, pad = 48, pos = 0; i < 2; pos += 16, pad = 40, i++) {
            MessageDigest d = MessageDigest.getInstance(algs[i]);
            d.update(msgs);
            if (sender != null)
                d.update(sender);
            d.update(master);
            d.update(PAD1, 0, pad);
            byte[] inner = d.digest();
            d.update(master);
            d.update(PAD2, 0, pad);
            System.arraycopy(d.digest(inner), 0, out, pos, i == 0 ? 16 : 20);
        }
        return out;
    }

    private static byte[] certificates(CryptoOperation chain) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each certificate gets a 3 byte length; the list's 3 byte total is written as its top
        // byte followed by putShort.
        for (CryptoOperation op = chain; op != null; op = op.next == op ? null : op.next) {
            byte[] der = op.getEncoded();
            b.write(der.length >>> 16);
            b.write(der.length >>> 8);
            b.write(der.length);
            b.write(der, 0, der.length);
        }
        byte[] list = b.toByteArray(), msg = new byte[list.length + 3];
        msg[0] = (byte) (list.length >>> 16);
        CipherState.putShort(list.length, msg, 1);
        System.arraycopy(list, 0, msg, 3, list.length);
        return msg;
    }

    /**
     * Handshake header: type and 3 byte body length. Each sent message enters the transcript
     * before it is written.
     */
    private void send(int type, byte[] body) throws IOException {
        byte[] msg = new byte[body.length + 4];
        msg[0] = (byte) type;
        msg[1] = (byte) (body.length >>> 16);
        CipherState.putShort(body.length, msg, 2);
        System.arraycopy(body, 0, msg, 4, body.length);
        messages.write(msg, 0, msg.length);
        writer.writeRecords(22, msg, 0, msg.length, 0);
    }

    /** Sends close_notify and closes the connection. */
    void closeSession() throws IOException {
        try {
            // close_notify (level 1, description 0) is sent only after a completed handshake. The
            // finally block shuts down both layers and closes the socket unless keepOpen is set,
            // even when sending fails.
            if (handshakeStatus == 1)
                writer.writeRecords(21, new byte[] {1, 0}, 0, 2, 2);
        } finally {
            reader.shutdown();
            writer.releaseCipher();
            if (!socket.keepOpen)
                socket.socket.close();
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        CipherState.random.nextBytes(b);
        return b;
    }

    private static int int3(byte[] b, int off) {
        // Big-endian 3 byte length.
        return ((b[off] & 0xFF) << 16) | CipherState.getShort(b, off + 1);
    }

    private static byte[] slice(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}

/*
 * Wraps an already connected socket in an SSL connection whose first handshake runs inside the
 * constructor, so a constructed object has either finished that handshake or the constructor
 * threw. The streams, close, startHandshake and the two shutdown methods go through the SslEngine
 * built here. The option getters and setters pass straight to the plain socket, except the read
 * timeout, which is also copied into a field so getSoTimeout answers without asking the socket.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An SSL connection over a connected socket: the constructor runs the
 * handshake, the streams then carry the application data.
 */
public class SslLiteSocket {
    final Socket socket;
    final boolean keepOpen;
    final SslEngine engine;
    /** Read timeout in milliseconds, 0 for none. */
    int readTimeout;

    /**
     * @param keepOpen leave socket open when the connection is closed
     * @param server   take the server's part in the handshake
     * @param owner    handed to the service's callbacks
     */
    public SslLiteSocket(Socket socket, boolean keepOpen, CryptoService service, boolean server, Object owner)
            throws IOException {
        this.socket = socket;
        this.keepOpen = keepOpen;
        // Seeded from the socket so that getSoTimeout reports the socket's existing timeout before
        // any call to setSoTimeout.
        readTimeout = socket.getSoTimeout();
        // The engine is handed this object, so socket, keepOpen and readTimeout are all set before
        // it is built; the handshake then runs with the same service.
        engine = new SslEngine(this, service, server, owner);
        engine.handshake(service);
    }

    public InputStream getInputStream() {
        return engine.reader.inputWrapper;
    }

    public OutputStream getOutputStream() {
        return engine.writer.output;
    }

    /** Runs a new handshake on the connection. */
    public void startHandshake(CryptoService service) throws IOException {
        engine.handshake(service);
    }

    public void close() throws IOException {
        engine.closeSession();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        // The socket is set first, so if it throws SocketException the copied field keeps its old
        // value and both still agree.
        socket.setSoTimeout(timeout);
        readTimeout = timeout;
    }

    public int getSoTimeout() throws SocketException {
        return readTimeout;
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public void shutdownInput() throws IOException {
        // The engine's reader is shut down before the socket's input half.
        engine.reader.shutdown();
        socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        // The writer's cipher is released before the socket's output half is shut down.
        engine.writer.releaseCipher();
        socket.shutdownOutput();
    }

    public String toString() {
        // The text names the cipher suite taken from the engine's pending field, followed by the
        // socket's own text.
        return "SSL " + engine.pending.getCipherSuite() + " " + socket;
    }
}

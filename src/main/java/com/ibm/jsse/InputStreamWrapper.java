package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of an SSL socket: starts the handshake on first use, then
 * reads the connection's decrypted data.
 */
class InputStreamWrapper extends InputStream {
    final SslSocketWrapper socket;

    InputStreamWrapper(SslSocketWrapper socket) {
        this.socket = socket;
    }

    /**
     * Called before every operation, so the first read or available() creates the delegate through
     * the socket.
     */
    InputStream stream() throws IOException {
        socket.createDelegate();
        return socket.delegate.getInputStream();
    }

    public int read() throws IOException {
        return stream().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    public int available() throws IOException {
        return stream().available();
    }

    /**
     * Closing this stream closes the whole socket, not just its input side.
     */
    public void close() throws IOException {
        socket.close();
    }
}

package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of an SSL socket: starts the handshake on first use, then
 * writes through the connection's encryption.
 */
class OutputStreamWrapper extends OutputStream {
    final SslSocketWrapper socket;

    OutputStreamWrapper(SslSocketWrapper socket) {
        this.socket = socket;
    }

    /**
     * Called before every operation, so the first write or flush creates the delegate through the
     * socket.
     */
    OutputStream stream() throws IOException {
        socket.createDelegate();
        return socket.delegate.getOutputStream();
    }

    public void write(int b) throws IOException {
        stream().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        stream().write(b, off, len);
    }

    public void flush() throws IOException {
        stream().flush();
    }

    /**
     * Closing this stream closes the whole socket, not just its output side.
     */
    public void close() throws IOException {
        socket.close();
    }
}

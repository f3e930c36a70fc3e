/*
 * Hands out client SslSocketWrapper sockets for one SslContextImpl. Each createSocket form passes
 * its arguments and the context straight to the matching wrapper constructor.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the client sockets of an SSL context.
 */
final class JSSESocketFactory extends SSLSocketFactory {
    private SslContextImpl context;

    JSSESocketFactory(SslContextImpl context) {
        this.context = context;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new SslSocketWrapper(host, port, context);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SslSocketWrapper(address, port, context);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SslSocketWrapper(host, port, localAddress, localPort, context);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SslSocketWrapper(address, port, localAddress, localPort, context);
    }

    /**
     * Layers SSL over a socket that is already connected; autoClose is passed to the wrapper
     * unchanged.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new SslSocketWrapper(socket, host, port, context, autoClose);
    }

    public String[] getDefaultCipherSuites() {
        return context.getCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        // Returns a clone of the array, so a caller that edits the result cannot change the
        // class-wide list of supported names.
        return SslContextImpl.cipherSuiteNames.clone();
    }
}

/*
 * Hands out server sockets and cipher-suite lists for one SslContextImpl. Each JSSEServerSocket is
 * built with that same context, so every socket from this factory shares its settings.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the server sockets of an SSL context.
 */
final class JSSEServerSocketFactory extends SSLServerSocketFactory {
    private SslContextImpl context;

    JSSEServerSocketFactory(SslContextImpl context) {
        this.context = context;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // With no backlog given, the pending-connection queue length is 50.
        return new JSSEServerSocket(port, 50, context);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new JSSEServerSocket(port, backlog, context);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new JSSEServerSocket(port, backlog, address, context);
    }

    public String[] getDefaultCipherSuites() {
        return context.getCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        // Returns a clone of the array, so a caller that edits the result cannot change the
        // class-wide list.
        return SslContextImpl.cipherSuiteNames.clone();
    }
}

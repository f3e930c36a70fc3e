package com.ibm.jsse;

import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;

/**
 * Base of the SSL context of this provider: sockets only, no SSLEngine.
 */
public abstract class JsseContextSpi extends SSLContextSpi {
    /**
     * Both SSLEngine factories fail, so this provider is usable only through its socket factories.
     */
    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException();
    }
}

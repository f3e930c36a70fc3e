package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The stream handler for https: URLs, found by its package and protocol name
 * (as com.ibm.jsse.StreamHandlerFactory and java.protocol.handler.pkgs name
 * handlers). A proxy given here is used for every connection it opens.
 */
public class Handler extends URLStreamHandler {
    protected String proxy;
    protected int proxyPort;

    public Handler() {
        // No proxy: a null host with port -1.
        this(null, -1);
    }

    public Handler(String proxy, int port) {
        this.proxy = proxy;
        this.proxyPort = port;
    }

    protected int getDefaultPort() {
        // URL.getDefaultPort reads this, so an https: URL without a port goes to 443.
        return 443;
    }

    protected URLConnection openConnection(URL url) throws IOException {
        // Every connection opened here gets this handler's proxy settings.
        return new HttpsURLConnectionImpl(url, proxy, proxyPort);
    }
}

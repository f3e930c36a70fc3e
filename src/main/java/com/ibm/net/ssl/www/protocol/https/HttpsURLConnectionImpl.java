/*
 * Builds one request on connect, from the URL and the request properties, and gets an HttpsClient
 * for it with the socket factory, proxy and use-caches setting. getInputStream sends that request
 * once and remembers either the response stream or the failure, so later calls never send again.
 * The header getters go through the same call, so asking for a header field starts the exchange;
 * the cipher suite and certificate getters need connect to have run first.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.HttpsURLConnection;
import com.ibm.net.ssl.www.protocol.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.X509Certificate;

/**
 * A connection to an https: URL, made by the Handler. It sends one request
 * over an HttpsClient when the response is first asked for; what was written
 * to the output stream is sent as the body of a POST.
 */
public class HttpsURLConnectionImpl extends HttpsURLConnection {
    private final String proxyHost;
    private final int proxyPort;
    private HttpsClient http;
    private HttpRequest request;
    /**
     * Written data is buffered whole so that its Content-Length is known before the request is
     * sent.
     */
    private ByteArrayOutputStream poster;
    private InputStream inputStream;
    /**
     * Kept so that every later call throws the same exception instead of sending the request
     * again.
     */
    private IOException failure;

    HttpsURLConnectionImpl(URL url, String proxyHost, int proxyPort) throws IOException {
        super(url);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public synchronized void connect() throws IOException {
        if (connected)
            return;
        request = new HttpRequest(method, url);
        int port = url.getPort();
        request.setRequestHeader("Host", port == -1 || port == 443 ? url.getHost() : url.getHost() + ":" + port);
        for (Iterator it = getRequestProperties().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            // Each value of a request property becomes its own header field, so several values
            // under one name are all sent.
            for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext(); )
                request.addRequestHeader((String) e.getKey(), (String) v.next());
        }
        http = (HttpsClient) HttpsClient.createConnection(getSSLSocketFactory(), url, null, proxyHost, proxyPort, getUseCaches());
        connected = true;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (!doOutput)
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        // Asking for the output stream turns a GET into a POST; any other method is kept.
        if (method.equals("GET"))
            method = "POST";
        if (poster == null)
            poster = new ByteArrayOutputStream();
        return poster;
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null && failure == null) {
            connect();
            byte[] content = poster == null ? null : poster.toByteArray();
            if (content != null)
                request.setRequestHeader("Content-Length", String.valueOf(content.length));
            int status;
            try {
                status = http.sendRequest(request, content);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
            // The stream is kept even for an error status, so header fields stay readable after
            // the failure is thrown.
            inputStream = http.getInputStream();
            // 404 and 410 become FileNotFoundException, any other status from 400 up a plain
            // IOException.
            if (status >= 400)
                failure = status == 404 || status == 410 ? new FileNotFoundException(url.toString())
                        : new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
        }
        if (failure != null)
            throw failure;
        return inputStream;
    }

    public String getHeaderField(String name) {
        return response() ? http.getHeaderField(name) : null;
    }

    public String getHeaderField(int n) {
        return response() ? http.getHeaderField(n) : null;
    }

    public String getHeaderFieldKey(int n) {
        return response() ? http.getHeaderFieldKey(n) : null;
    }

    /**
     * Errors are swallowed here; the answer is whether a response was read at all.
     */
    private boolean response() {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return inputStream != null;
    }

    public void disconnect() {
        if (http != null)
            http.closeServer();
    }

    public boolean usingProxy() {
        return http != null && http.usesProxy();
    }

    public String getCipherSuite() {
        if (http == null)
            throw new IllegalStateException("connection not yet open");
        return http.getCipherSuite();
    }

    public X509Certificate[] getServerCertificateChain() {
        if (http == null)
            throw new IllegalStateException("connection not yet open");
        try {
            return http.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }
}

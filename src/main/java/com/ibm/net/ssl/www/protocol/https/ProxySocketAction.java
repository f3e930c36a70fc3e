/*
 * The PrivilegedExceptionAction form lets the caller open the proxy socket with its own
 * permissions. The proxy's response head is read with HttpClient.readLine, so the returned socket
 * is positioned at the first byte of the tunnel.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpClient;
import com.ibm.net.ssl.www.protocol.http.HttpEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a tunnel to the client's server through its HTTP proxy: connects to
 * the proxy, sends CONNECT host:port (RFC 2817 section 5.2) and returns the
 * socket once the proxy answers with a 2xx status.
 */
class ProxySocketAction implements PrivilegedExceptionAction {
    private final HttpsClient client;

    ProxySocketAction(HttpsClient httpsclient) {
        client = httpsclient;
    }

    public Object run() throws IOException {
        String host = client.url.getHost();
        int port = client.url.getPort() == -1 ? client.getDefaultPort() : client.url.getPort();
        Socket socket = new Socket(HttpsClient.proxyHostOf(client), HttpsClient.proxyPortOf(client));
        try {
            OutputStream out = socket.getOutputStream();
            String target = host + ":" + port;
            out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(HttpEncoding.charset));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = HttpClient.readLine(in);
            // Reads and drops the proxy's header lines up to the empty line that ends them.
            for (String line = status; line != null && line.length() > 0; line = HttpClient.readLine(in));
            // "HTTP/1.1 200 Connection established" splits into parts whose second is "200", which
            // passes; any code not starting with 2, or no status line at all, fails.
            String[] parts = status == null ? new String[0] : status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2"))
                throw new IOException("Unable to tunnel through proxy. Proxy returns \"" + status + "\"");
            return socket;
        } catch (IOException e) {
            // The proxy socket is closed before any failure is passed on.
            socket.close();
            throw e;
        }
    }
}

/*
 * Provides an HTTPS client on top of HttpClient. createConnection either reuses an entry from
 * HttpClient.cache, keyed by URL and socket factory, or builds a new client that resolves the
 * server address and port and then calls the inherited openServer. createSocket picks a proxied or
 * a direct connection from proxy settings read lazily from system properties. connect layers an
 * SSLSocket over serverSocket, applies protocol and cipher-suite lists, runs the handshake, stores
 * the session and then checks the peer certificate against the URL host. The session field feeds
 * every certificate and cipher-suite getter, so those getters need connect to have run first.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpClient;
import com.ibm.net.ssl.www.protocol.http.HttpEncoding;
import com.ibm.security.x509.GeneralNameInterface;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsClient extends HttpClient implements HandshakeCompletedListener {

    /**
     * Used when the URL carries no port, and by setProxy when it is given a negative proxy port.
     */
    private static final int DEFAULT_PORT = 443;
    /**
     * Written by connect and by handshakeCompleted. It stays null until one of them runs.
     */
    private SSLSession session;
    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory socketFactory;
    private String proxyHost;
    /**
     * Zero means not yet set. createSocket then fills it from the system properties.
     */
    private int proxyPort;

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    private String readProxyHost() {
        String host = (String) AccessController.doPrivileged(new ProxyHostAction(this));
        // An empty value is turned into null so callers only have to test for null.
        if (host != null && host.length() == 0)
            host = null;
        return host;
    }

    private int readProxyPort() {
        // A one-element array lets the privileged action hand back a value, because its run method
        // returns null. It stays 0 when the action does not write to it.
        int proxyPortTemp[] = {0};
        AccessController.doPrivileged(new ProxyPortAction(this, proxyPortTemp));
        // A negative value falls back to the superclass's default port, not this class's 443.
        if (proxyPortTemp[0] < 0)
            return super.getDefaultPort();
        return proxyPortTemp[0];
    }

    private String[] readCipherSuites() {
        String cipherSuites = (String) AccessController.doPrivileged(new CipherSuitesAction(this));
        // Returns null when the property is absent or empty, so connect leaves the socket's own
        // cipher suites in place.
        if (cipherSuites != null && !"".equals(cipherSuites)) {
            Vector v = new Vector();
            StringTokenizer st = new StringTokenizer(cipherSuites, "");
            // Collects every token in order into the Vector, which is then copied into a typed
            // String array of the same length.
            for (; st.hasMoreElements(); v.addElement(st.nextElement()));
            String cipherSuitesArray[] = new String[v.size()];
            for (int index = 0; index < cipherSuitesArray.length; index++)
                cipherSuitesArray[index] = (String) v.elementAt(index);

            return cipherSuitesArray;
        } else {
            return null;
        }
    }

    private String[] readProtocols() {
        String protocols = (String) AccessController.doPrivileged(new ProtocolsAction(this));
        // Same steps as readCipherSuites: a null result means connect keeps the socket's default
        // protocols.
        if (protocols != null && !"".equals(protocols)) {
            Vector v = new Vector();
            StringTokenizer st = new StringTokenizer(protocols, "");
            for (; st.hasMoreElements(); v.addElement(st.nextElement()));
            String protocolsArray[] = new String[v.size()];
            for (int index = 0; index < protocolsArray.length; index++)
                protocolsArray[index] = (String) v.elementAt(index);

            return protocolsArray;
        } else {
            return null;
        }
    }

    private HostTable readNonProxyHosts() {
        // A new table is built on every call, so later changes to the property are seen. A null
        // property gives an empty table.
        HostTable nonProxyHosts = new HostTable();
        String s = (String) AccessController.doPrivileged(new NonProxyHostsAction(this));
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, "", false);
            try {
                // Keys are lowercased to match isNonProxyHost's lowercased lookup. If put throws,
                // the trace is printed and the entries added so far are kept.
                for (; st.hasMoreTokens(); nonProxyHosts.put(st.nextToken().toLowerCase(), new Boolean(true)));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nonProxyHosts;
    }

    private String readHttpAgent() {
        String agent = (String) AccessController.doPrivileged(new HttpAgentAction(this));
        // A null or empty property is replaced by a fixed encoded constant, so the result is never
        // empty from this path.
        if (agent == null || agent.length() == 0)
            agent = decode("");
        return agent;
    }

    private HttpsClient(SSLSocketFactory sslSF, URL url) throws IOException {
        // Builds a client with no proxy. The -1 port would only matter if a proxy host were given.
        this(sslSF, url, null, -1);
    }

    HttpsClient(SSLSocketFactory sslSF, URL url, String proxyHost, int proxyPort) throws IOException {
        // The socket factory and proxy fields that createSocket and connect read are set before
        // openServer runs.
        setSocketFactory(sslSF);
        if (proxyHost != null)
            setProxy(proxyHost, proxyPort);
        secure = true;
        try {
            // serverHost holds the resolved IP address as text when lookup succeeds, and the raw
            // host name when it fails.
            serverHost = InetAddress.getByName(url.getHost()).getHostAddress();
        }
        catch (UnknownHostException e) {
            serverHost = url.getHost();
        }
        this.url = url;
        serverPort = url.getPort();
        // A URL with no port returns -1 here, so it becomes 443.
        if (serverPort == -1)
            serverPort = getDefaultPort();
        openServer();
    }

    static HttpClient createConnection(SSLSocketFactory sslSF, URL url, HostnameVerifier hv) throws IOException {
        return createConnection(sslSF, url, hv, true);
    }

    static HttpClient createConnection(SSLSocketFactory sslSF, URL url, HostnameVerifier hv, boolean useCache) throws IOException {
        return createConnection(sslSF, url, hv, null, -1, useCache);
    }

    static HttpClient createConnection(SSLSocketFactory sslSF, URL url, HostnameVerifier hv, String proxyHost, int proxyPort) throws IOException {
        return createConnection(sslSF, url, hv, proxyHost, proxyPort, true);
    }

    static HttpClient createConnection(SSLSocketFactory sslSF, URL url, HostnameVerifier hv, String proxyHost, int proxyPort, boolean isCached) throws IOException {
        HttpsClient httpsc;
        httpsc = null;
        if (isCached) {
            // The cast relies on returnToCache storing HttpsClient instances under the same URL
            // and factory key.
            httpsc = (HttpsClient) HttpClient.cache.get(url, sslSF);
            if (httpsc != null) {
                httpsc.fromCache = true;
            }
        }
        if (null == httpsc) {
            httpsc = new HttpsClient(sslSF, url, proxyHost, proxyPort);
        } else {
            // A reused client skips the constructor, so the connect permission is checked here.
            // url is then replaced with the caller's URL.
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkConnect(url.getHost(), url.getPort());
            }
            httpsc.url = url;
        }
        // Runs on both the new and the reused path, so a cached client always carries the caller's
        // verifier.
        httpsc.setHostnameVerifier(hv);
        return httpsc;
    }

    void setHostnameVerifier(HostnameVerifier hv) {
        hostnameVerifier = hv;
    }

    void setSocketFactory(SSLSocketFactory sslsf) {
        socketFactory = sslsf;
    }

    void setProxy(String host, int port) {
        proxyHost = host;
        // A negative port means none was given: for example, setProxy(host, -1) stores 443.
        if (port < 0) {
            proxyPort = getDefaultPort();
        } else {
            proxyPort = port;
        }
    }

    SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    private boolean isNonProxyHost() {
        // Returns true when the lowercased host name, or failing that its resolved IP text, is in
        // the table. When the host cannot be resolved, only the name check counts.
        HostTable nonProxyHosts = readNonProxyHosts();
        if (nonProxyHosts.get(url.getHost().toLowerCase()) != null)
            return true;
        try {
            if (nonProxyHosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null)
                return true;
        }
        catch (UnknownHostException e) {
        }
        return false;
    }

    public boolean usesProxy() {
        // A configured proxy is ignored for hosts in the exemption table.
        return proxyHost != null && !isNonProxyHost();
    }

    protected Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // A proxy passed to the constructor wins. Otherwise the system properties are read each
        // time the fields are still null or 0.
        proxyHost = proxyHost != null ? proxyHost : readProxyHost();
        proxyPort = proxyPort != 0 ? proxyPort : readProxyPort();
        SSLSocket sslSocket = null;
        Socket socket = null;
        SSLSocketFactory sslSocketFactory = socketFactory;
        // The proxied path yields whatever socket the privileged action returns, and connect later
        // layers SSL on it. The direct path asks the SSL factory straight away.
        if (proxyHost != null && !isNonProxyHost()) {
            // Falls back to a direct connection when the proxied one fails.
            try {
                try {
                    socket = (Socket) AccessController.doPrivileged(new ProxySocketAction(this));
                }
                catch (PrivilegedActionException e) {
                    // Unwraps the checked exception. The cast assumes it is an IOException.
                    throw (IOException) e.getException();
                }
            }
            catch (IOException e) {
                try {
                    // If the proxy attempt fails, a direct SSL connection to the same host and
                    // port is tried.
                    sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);
                    socket = sslSocket;
                }
                catch (IOException ex) {
                    // When both attempts fail, the proxy's exception is the one reported, not the
                    // direct one.
                    throw e;
                }
            }
        } else {
            socket = sslSocketFactory.createSocket(host, port);
        }
        return socket;
    }

    public void connect() throws IOException, UnknownHostException {
        // A cached connection already completed its handshake and verification, so only the
        // session is refreshed.
        boolean cachedSocket = isCachedConnection();
        if (!cachedSocket) {
            SSLSocket s = null;
            SSLSocketFactory factory = socketFactory;
            try {
                // A plain socket, such as a proxied one, is wrapped with autoClose true, so
                // closing the SSL socket also closes it. An existing SSLSocket is used as it is.
                if (!(serverSocket instanceof SSLSocket)) {
                    s = (SSLSocket) factory.createSocket(serverSocket, serverHost, serverPort, true);
                } else {
                    s = (SSLSocket) serverSocket;
                }
            }
            catch (IOException e) {
                try {
                    // If layering fails, a fresh direct SSL socket to serverHost:serverPort is
                    // opened. If that also fails, the layering error is rethrown.
                    s = (SSLSocket) factory.createSocket(serverHost, serverPort);
                } catch (IOException ex) {
                    throw e;
                }
            }
            // Both lists are read again for every new connection. A null list leaves the socket's
            // defaults untouched.
            String[] protocols = readProtocols();
            String[] cipherSuites = readCipherSuites();
            if (protocols != null) {
                s.setEnabledProtocols(protocols);
            }
            if (cipherSuites != null) {
                s.setEnabledCipherSuites(cipherSuites);
            }
            // The listener is added before the handshake so that handshakeCompleted can update
            // session. session is also read directly once startHandshake returns.
            s.addHandshakeCompletedListener(this);
            s.startHandshake();
            session = s.getSession();
            // serverSocket is replaced by the SSL socket before the output stream is built, so
            // requests are written encrypted.
            serverSocket = s;
            try {
                String version = System.getProperty(decode(""));
                // The property value is compared as a string against a constant. At or above it,
                // the PrintStream gets the explicit HttpEncoding.charset. Below it, the platform
                // default encoding is used.
                if (version.compareTo(decode("")) >= 0)
                    serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, HttpEncoding.charset);
                else
                    serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false);
            }
            catch (UnsupportedEncodingException e) {
                // An unsupported charset is treated as an internal error, not an I/O failure.
                throw new InternalError(HttpEncoding.charset + decode(""));
            }
            // The host check runs after the stream is set up. On failure it closes serverSocket
            // before throwing.
            verifyServerCertificate(hostnameVerifier);
        } else {
            session = ((SSLSocket) serverSocket).getSession();
        }
    }

    private void verifyServerCertificate(HostnameVerifier hostnameVerifier) throws IOException {
        boolean hasDnsName = false;
        String host = url.getHost();
        if (host != null &&
                host.startsWith("") && host.endsWith("")) {
            // When the host starts and ends with the given marker strings, its first and last
            // characters are stripped before any comparison.
            host = host.substring(1, host.length() - 1);
        }
        X509Certificate peerCert = null;
        try {
            // Only the first certificate in the peer chain is checked. A non-X.509 one jumps to
            // the fallback checks below.
            Certificate peerCerts[] = session.getPeerCertificates();
            if (!(peerCerts[0] instanceof X509Certificate)) {
                throw new SSLPeerUnverifiedException("");
            }
            peerCert = (X509Certificate) peerCerts[0];
            String version = System.getProperty(decode(""));
            Collection altNames = null;
            // Subject alternative names are read only when the property passes the string
            // comparison. Otherwise altNames stays null and the common name is used.
            if (version.compareTo(decode("")) >= 0) {
                altNames = peerCert.getSubjectAlternativeNames();
            }
            if (altNames != null) {
                for (Iterator it = altNames.iterator(); it.hasNext(); ) {
                    List altName = (List) it.next();
                    // Each entry is a List holding an Integer type at index 0 and a String value
                    // at index 1. An IP entry must equal the host, ignoring case. Any IP or DNS
                    // entry, matched or not, sets hasDnsName.
                    if (((Integer) altName.get(0)).intValue() == GeneralNameInterface.NAME_IP) {
                        if (host.equalsIgnoreCase((String) altName.get(1))) {
                            return;
                        }
                        hasDnsName = true;
                        continue;
                    }
                    if (((Integer) altName.get(0)).intValue() == GeneralNameInterface.NAME_DNS) {
                        String dns = ((String) altName.get(1)).toLowerCase();
                        // A DNS entry is lowercased and matched through matchesHostname, so
                        // wildcard patterns apply here.
                        if (matchesHostname(host, dns)) {
                            return;
                        }
                        hasDnsName = true;
                    }
                }

            }
            // The subject common name is tried only when the certificate has no IP or DNS
            // alternative name.
            if (!hasDnsName) {
                Principal subject = peerCert.getSubjectDN();
                X500Name x500Name = new X500Name(subject.getName());
                if (matchesHostname(host, x500Name.getCommonName())) {
                    return;
                }
            }
        } catch (SSLPeerUnverifiedException pue) {
        } catch (CertificateParsingException cpe) {
            // Ignored
        }
        // Fallbacks, in order: a cipher suite containing a marker substring is accepted, then the
        // caller's HostnameVerifier may accept. Otherwise the socket is closed, the session
        // invalidated and an IOException naming the host is thrown.
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite != null && cipherSuite.indexOf(decode("")) != -1)
            return;
        if (hostnameVerifier != null && hostnameVerifier.verify(host, session))
            return;
        serverSocket.close();
        session.invalidate();
        throw new IOException(decode("") + url.getHost() + "");
    }

    private boolean matchesHostname(String host, String pattern) {
        try {
            host = host.toLowerCase();
            pattern = pattern.toLowerCase();
            StringTokenizer hostST =
                    new StringTokenizer(host, "");
            StringTokenizer patternST =
                    new StringTokenizer(pattern, "");
            // Host and pattern must have the same number of labels. Each pair of labels is then
            // compared in turn.
            if (hostST.countTokens() != patternST.countTokens()) {
                return false;
            }
            while (hostST.hasMoreTokens()) {
                host = hostST.nextToken();
                pattern = patternST.nextToken();
                String pattern2 = "";
                String t = pattern;
                int i;
                // Inside a label, the pattern is cut at each marker. Each piece before a marker
                // must occur in what remains of the host, and the host is consumed up to the end
                // of that piece. For pattern P1·marker·P2, the host label must contain P1, and the
                // text after P1 must end with P2.
                for (i = t.indexOf(pattern2); i != -1;
                     i = t.indexOf(pattern2)) {
                    String prefix = t.substring(0, i);
                    // Skips one character past the marker, so the marker is assumed to be one
                    // character long.
                    t = t.substring(i + 1);
                    int j = host.indexOf(prefix);
                    if (j == -1) {
                        return false;
                    }
                    host = host.substring(j + prefix.length());
                }
                // After the last marker, the rest of the host label must end with the pattern's
                // tail. With no marker, the whole label must end with the pattern label.
                if (i < 0 && !host.endsWith(t)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Ignored
        }
        // Any exception, such as a null pattern from a missing common name, counts as no match.
        return false;
    }

    protected void returnToCache() {
        // Stored under the same URL and factory key that createConnection looks up.
        HttpClient.cache.put(url, socketFactory, this);
    }

    String getCipherSuite() {
        // This and the next three getters read session, so they need connect or a completed
        // handshake to have set it.
        return session.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return session.getLocalCertificates();
    }

    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return session.getPeerCertificates();
    }

    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        return session.getPeerCertificateChain();
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Replaces the stored session after each completed handshake on a socket this client
        // listens to.
        session = event.getSession();
    }

    public String getProxyHost() {
        // Returns null when the target host is exempt, even if proxyHost is set. getProxyPort does
        // not apply that check.
        if (!usesProxy())
            return null;
        else
            return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Static accessors that give other classes in the package the proxy fields.
     */
    static String proxyHostOf(HttpsClient client) {
        return client.proxyHost;
    }

    static int proxyPortOf(HttpsClient client) {
        return client.proxyPort;
    }

    // Decodes an XOR-encoded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            char c = chars[index];
            // Five XOR keys cycle by index modulo 5. Applying the routine to its own output
            // restores the input.
            switch (index % 5) {
                case 0:
                    c ^= 'm';
                    break;
                case 1:
                    c ^= 0x1b;
                    break;
                case 2:
                    c ^= '0';
                    break;
                case 3:
                    c ^= 0x1b;
                    break;
                default:
                    c ^= 0x60;
                    break;
            }
            chars[index] = c;
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}

/*
 * Holds the SSL context state for a socket layer built on CryptoService. It keeps a server-side
 * and a client-side SessionStore, the key and trust managers given to init, and the flags that
 * choose which protocol versions are on. init turns each supported manager into a provider
 * registered with addProvider. The CryptoService callbacks then cast their socket to
 * SslSocketWrapper and ask the trust managers whether a peer chain is accepted, using the authType
 * recorded by the session-reuse callback. getInstance builds one shared default context from the
 * default factories and caches it.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import com.ibm.sslite.CertChain;
import com.ibm.sslite.CryptoException;
import com.ibm.sslite.CryptoOperation;
import com.ibm.sslite.CryptoService;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * logErrors, verifyMode, enableSsl2, enableSsl3, enableTls1 and the algorithm list are not
 * declared here, so they come from CryptoService; this class only sets them.
 */
final class SslContextImpl extends CryptoService
{
    /**
     * The constructors set this cache to mode 0 and the client cache to mode 1, the same way in
     * both.
     */
    SessionStore serverSessionCache;
    SessionStore clientSessionCache;
    /**
     * Kept exactly as passed to init. The trust callbacks walk trustManagers directly, and
     * canSelect returns true without checking when both arrays are null.
     */
    KeyManager[] keyManagers;
    TrustManager[] trustManagers;
    java.security.SecureRandom secureRandom;
    /**
     * Built lazily by getInstance under the class lock, then returned by every later call.
     */
    private static SslContextImpl defaultInstance;
    /**
     * Set once by the static initializer from a system property. Each constructor copies it into
     * logErrors, and the static converters print stack traces only when it is set.
     */
    private static boolean debug;
    /**
     * Set by canReuse(Object, CertChain) from the resumed session's cipher suite and passed to
     * every later trust check. It holds whatever the last such call left, and null before the
     * first one.
     */
    private String authType;
    /**
     * 0 means no client auth, 1 means wanted and 2 means needed. Both setters overwrite it, so the
     * later call wins: setNeedClientAuth(true) followed by setWantClientAuth(false) leaves 0.
     */
    private byte clientAuthMode = 0;
    /**
     * Accepted cipher suite names. setCipherSuites rejects any name not in this table, and both
     * constructors enable the whole table.
     */
    static final String[] cipherSuiteNames = {
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""), decodeString2(""),
        decodeString2(""),
        decodeString2("")
    };
    /**
     * Mode codes understood by setModeFlags; any other value leaves all three enable flags
     * unchanged.
     */
    private final int modeSsl2Ssl3 = 0;
    private final int modeSsl2 = 20;
    private final int modeSsl3 = 30;
    private final int modeTls1 = 31;
    private final int modeAll = 10;
    private final int modeValues[] = {
    };
    /**
     * Protocol names that setProtocols accepts; any other name raises IllegalArgumentException
     * carrying that name.
     */
    private final String modeNames[] = {
        decodeString2(""), decodeString2(""), decodeString2(""), decodeString2(""), decodeString2(""), decodeString2("")
    };

    /**
     * Default setup: both session caches, logging taken from debug, SSLv2 and SSLv3 on with TLS
     * off (code 0), and every suite in cipherSuiteNames enabled.
     */
    SslContextImpl()
    {
        serverSessionCache = new SessionStore();
        serverSessionCache.setMode(0);
        clientSessionCache = new SessionStore();
        clientSessionCache.setMode(1);
        logErrors = debug;
        setModeFlags(modeSsl2Ssl3);
        setCipherSuites(cipherSuiteNames);
    }

    /**
     * Same setup as the default constructor, except that the protocol flags come from mode. A code
     * that setModeFlags does not know leaves the flags untouched.
     */
    SslContextImpl(int mode)
    {
        serverSessionCache = new SessionStore();
        serverSessionCache.setMode(0);
        clientSessionCache = new SessionStore();
        clientSessionCache.setMode(1);
        logErrors = debug;
        setModeFlags(mode);
        setCipherSuites(cipherSuiteNames);
    }

    /**
     * Converts a linked chain of CryptoOperation nodes into javax.security.cert certificates. It
     * counts the nodes first, then decodes each node's encoding in chain order. Returns null for a
     * null chain or when any node fails to parse.
     */
    static final X509Certificate[] toX509Certificates(CryptoOperation chain)
    {
        if(chain != null)
        {
            int count = 1;
            CryptoOperation last = chain;
            CryptoOperation next;
            try
            {
                // Counting stops at a null link or at a node that links to itself, so a
                // self-linked tail ends the walk. Example: for A->B->B the count is 2, and the
                // second loop reads A, then B once.
                while((next = last.getNext()) != null && last != next)
                {
                    last = next;
                    count++;
                }
                X509Certificate certs[] = new X509Certificate[count];
                // The count bounds this second walk from the head, so it never reads past the
                // nodes counted above.
                for(int j = 0; j < count; j++)
                {
                    certs[j] = X509Certificate.getInstance(chain.getEncoded());
                    chain = chain.getNext();
                }

                return certs;
            } catch(CertificateException e)
            {
                // The failure is printed only when debug is on; in both cases the caller gets
                // null.
                if(debug)
                    e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the same two-pass walk as toX509Certificates, but builds java.security.cert
     * certificates and asks CertificateFactory for a new factory for each node.
     */
    static final Certificate[] toCertificates(CryptoOperation chain)
    {
        if(chain != null)
        {
            int count = 1;
            CryptoOperation last = chain;
            CryptoOperation next;
            try
            {
                while((next = last.getNext()) != null && last != next)
                {
                    last = next;
                    count++;
                }
                java.security.cert.X509Certificate certs[] = new java.security.cert.X509Certificate[count];
                for(int j = 0; j < count; j++)
                {
                    certs[j] = (java.security.cert.X509Certificate)CertificateFactory.getInstance(decodeString2("")).generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
                    chain = chain.getNext();
                }

                return certs;
            } catch(java.security.cert.CertificateException e)
            {
                if(debug)
                    e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first callers build only one default context. Trust comes
     * from a null KeyStore, and keys from a null store and password, both with the factories'
     * default algorithms. Any failure is rethrown as a RuntimeException with the cause's message
     * appended, and defaultInstance stays null so the next call tries again.
     */
    static synchronized SslContextImpl getInstance()
    {
        if(defaultInstance != null)
            return defaultInstance;
        try
        {
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init((KeyStore)null);
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(null, null);
            SslContextImpl context = new SslContextImpl();
            context.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
            // Assigned only after init returns, so a context whose init threw is not cached.
            defaultInstance = context;
        }
        catch(Exception e)
        {
            throw new RuntimeException(decodeString2("") + e.getMessage());
        }
        return defaultInstance;
    }

    /**
     * Builds a space-separated list of the requested names in caller order and passes it to
     * setAlgorithmList. Null entries are skipped, and duplicates are appended twice. An unknown
     * name throws IllegalArgumentException with that name before the base list changes. A
     * CryptoException from the base becomes an IllegalArgumentException with no message. Example:
     * {X, null, Y} with both names known gives "X Y ".
     */
    final void setCipherSuites(String suites[])
    {
        StringBuffer list = new StringBuffer();
        for(int i = 0; i < suites.length; i++)
        {
            boolean found = false;
            if(suites[i] == null)
                continue;
            for(int j = 0; j < cipherSuiteNames.length; j++)
            {
                // compareTo returning 0 means an exact, case-sensitive match.
                if(suites[i].compareTo(cipherSuiteNames[j]) != 0)
                    continue;
                list.append(suites[i]);
                list.append(" ");
                found = true;
                break;
            }

            if(found)
                continue;
            throw new IllegalArgumentException(suites[i]);
        }

        try
        {
            setAlgorithmList(list.toString());
        }
        catch(CryptoException e)
        {
            throw new IllegalArgumentException();
        }
    }

    final String[] getCipherSuites()
    {
        return getAlgorithmNames();
    }

    /**
     * Builds the list from the three enable flags. SSLv2 and SSLv3 add one name each and TLS adds
     * two. One more combined name is added when both SSLv2 and SSLv3 are on, whether or not TLS
     * is. Example: code 0 yields three names, code 10 five, code 31 two.
     */
    final synchronized String[] getProtocols()
    {
        String protocols[] = null;
        try
        {
            Vector list = new Vector();
            if(enableSsl2)
                list.add(decodeString2(""));
            if(enableSsl3)
                list.add(decodeString2(""));
            if(enableTls1)
            {
                list.add(decodeString2(""));
                list.add(decodeString2(""));
                if(enableSsl2 && enableSsl3)
                    list.add(decodeString2(""));
            } else
            if(enableSsl2 && enableSsl3)
                list.add(decodeString2(""));
            if(debug)
                System.out.println(decodeString2("") + list.toString());
            // If anything here throws, a message is printed and null is returned instead of an
            // array.
            protocols = (String[])list.toArray(new String[0]);
        }
        catch(Exception e)
        {
            System.out.println(decodeString2(""));
        }
        return protocols;
    }

    /**
     * Checks every name before changing any state. A null array or an unknown name throws
     * IllegalArgumentException. The accepted names are then re-read in order while holding the
     * object's lock, the same lock getProtocols uses.
     */
    final void setProtocols(String protocols[])
        throws IllegalArgumentException
    {
        StringBuffer list = new StringBuffer();
        int mode = 0;
        if(protocols == null)
            throw new IllegalArgumentException(decodeString2(""));
        for(int i = 0; i < protocols.length; i++)
        {
            boolean found = false;
            for(int j = 0; j < modeNames.length; j++)
            {
                if(!protocols[i].equals(modeNames[j]))
                    continue;
                list.append(protocols[i]);
                list.append(" ");
                found = true;
                break;
            }

            if(found)
                continue;
            throw new IllegalArgumentException(protocols[i]);
        }

        StringTokenizer tokens = new StringTokenizer(list.toString());
        synchronized(this)
        {
            for(; tokens.hasMoreTokens(); setModeFlags(mode))
            {
                String name = tokens.nextToken();
                for(int k = 0; k < modeNames.length; k++)
                    if(name.equals(modeNames[k]))
                        mode = modeValues[k];

            }

        }
    }

    /**
     * Need and want share clientAuthMode, so this call overwrites any earlier setWantClientAuth.
     * The base verifyMode is true whenever some client auth is requested. Example: want true, then
     * need false, leaves mode 0 and both getters false.
     */
    public void setNeedClientAuth(boolean need)
    {
        clientAuthMode = !need ? (byte)0 : 2;
        if(clientAuthMode != 0)
            verifyMode = true;
        else
            verifyMode = false;
    }

    public boolean getNeedClientAuth()
    {
        return clientAuthMode == 2;
    }

    /**
     * Mirror of setNeedClientAuth using code 1. Calling it with false also clears an earlier need
     * setting.
     */
    public void setWantClientAuth(boolean want)
    {
        clientAuthMode = !want ? (byte)0 : 1;
        if(clientAuthMode == 0)
            verifyMode = false;
        else
            verifyMode = true;
    }

    public boolean getWantClientAuth()
    {
        return clientAuthMode == 1;
    }

    /**
     * Stores both arrays as given, then registers one provider per non-null manager, key managers
     * first. A KeyStoreKeyManager or a CertificateTrustManager contributes its own provider. Other
     * X509 managers are wrapped in a new X509CredentialProvider built with random. Any other type
     * throws KeyManagementException after the arrays are stored and earlier providers have been
     * added.
     */
    final void init(KeyManager km[], TrustManager tm[], SecureRandom random)
        throws KeyManagementException
    {
        keyManagers = km;
        trustManagers = tm;
        for(int i = 0; km != null && i < km.length; i++)
        {
            if(km[i] == null)
                continue;
            if(km[i] instanceof KeyStoreKeyManager)
            {
                addProvider(((KeyStoreKeyManager)km[i]).keyProvider);
            } else
            {
                // An outer wrapper around a legacy wrapper is unwrapped twice to reach a
                // KeyStoreKeyManager. If that fails, the outer wrapper itself, cast to
                // X509KeyManager, is what gets wrapped. A wrapped legacy X509KeyManager is also
                // accepted; any other wrapped type throws.
                if(km[i] instanceof com.ibm.net.ssl.JavaxKeyManagerWrapper)
                {
                    Object wrapped = ((com.ibm.net.ssl.JavaxKeyManagerWrapper)km[i]).getWrapped();
                    if(wrapped instanceof com.ibm.net.ssl.LegacyKeyManagerWrapper)
                    {
                        Object inner = ((com.ibm.net.ssl.LegacyKeyManagerWrapper)wrapped).getWrapped();
                        if(inner instanceof KeyStoreKeyManager)
                            addProvider(((KeyStoreKeyManager)inner).keyProvider);
                        else
                            addProvider(new X509CredentialProvider((X509KeyManager)km[i], null, random));
                        continue;
                    }
                    if(wrapped instanceof com.ibm.net.ssl.X509KeyManager)
                    {
                        addProvider(new X509CredentialProvider((X509KeyManager)km[i], null, random));
                        continue;
                    } else
                    {
                        throw new KeyManagementException();
                    }
                }
                if(km[i] instanceof X509KeyManager)
                {
                    addProvider(new X509CredentialProvider((X509KeyManager)km[i], null, random));
                } else
                {
                    throw new KeyManagementException();
                }
            }
        }

        // Trust managers follow the same route as key managers. The provider is the trust engine,
        // or an X509CredentialProvider built with a null key manager.
        for(int j = 0; tm != null && j < tm.length; j++)
        {
            if(tm[j] == null)
                continue;
            if(tm[j] instanceof CertificateTrustManager)
            {
                addProvider(((CertificateTrustManager)tm[j]).trustEngine);
            } else
            {
                if(tm[j] instanceof com.ibm.net.ssl.JavaxTrustManagerWrapper)
                {
                    Object wrapped = ((com.ibm.net.ssl.JavaxTrustManagerWrapper)tm[j]).getWrapped();
                    if(wrapped instanceof com.ibm.net.ssl.LegacyTrustManagerWrapper)
                    {
                        Object inner = ((com.ibm.net.ssl.LegacyTrustManagerWrapper)wrapped).getWrapped();
                        if(inner instanceof CertificateTrustManager)
                            addProvider(((CertificateTrustManager)inner).trustEngine);
                        else
                            addProvider(new X509CredentialProvider(null, (X509TrustManager)tm[j], random));
                        continue;
                    }
                    if(wrapped instanceof com.ibm.net.ssl.X509TrustManager)
                    {
                        addProvider(new X509CredentialProvider(null, (X509TrustManager)tm[j], random));
                        continue;
                    } else
                    {
                        throw new KeyManagementException();
                    }
                }
                if(tm[j] instanceof X509TrustManager)
                {
                    addProvider(new X509CredentialProvider(null, (X509TrustManager)tm[j], random));
                } else
                {
                    throw new KeyManagementException();
                }
            }
        }

    }

    /**
     * Called with a resumed session. It records the auth type derived from the session's cipher
     * suite for the later trust checks, then returns the socket's enableSessionCreation flag.
     * socket must be an SslSocketWrapper.
     */
    protected boolean canReuse(Object socket, CertChain session)
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        authType = mapAuthType(session.getCipherSuite());
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        return wrapper.enableSessionCreation;
    }

    /**
     * Passes the completed session to the socket wrapper and returns the wrapper's answer.
     */
    protected boolean validateWithData(Object socket, CertChain session, byte finished[])
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        return wrapper.onHandshakeCompleted(session);
    }

    /**
     * Converts the peer chain and returns true as soon as any trust manager's check passes. It
     * runs server checks when the socket is in client mode and client checks otherwise. A manager
     * that throws CertificateException is skipped and the next one is tried; false means none
     * passed.
     */
    protected boolean canSelect(Object socket, CryptoOperation chain)
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        if(keyManagers == null && trustManagers == null)
            return true;
        java.security.cert.X509Certificate certs[] = convertChain(chain);
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        if(wrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        }
        return false;
    }

    /**
     * In client mode, returns true when some X509TrustManager accepts a null chain with the stored
     * auth type; CertificateException and IllegalArgumentException count as a refusal. In server
     * mode it returns true only when client auth is wanted (code 1), not when it is needed (code
     * 2).
     */
    protected boolean isSupportedObject(Object socket)
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        if(wrapper.useClientMode)
        {
            if(logErrors)
                System.out.println(decodeString2(""));
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
            {
                if(!(trustManagers[i] instanceof X509TrustManager))
                    continue;
                try
                {
                    ((X509TrustManager)trustManagers[i]).checkServerTrusted(null, authType);
                    return true;
                }
                catch(java.security.cert.CertificateException e) { }
                catch(IllegalArgumentException e) { }
            }

        } else
        if(clientAuthMode == 1)
            return true;
        return false;
    }

    /**
     * Same trust walk as canSelect, with no shortcut when the managers are null. On the server
     * side, a wanted-only client auth (code 1) returns true before any check.
     */
    protected boolean canReuse(Object socket, CryptoOperation chain)
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        java.security.cert.X509Certificate certs[] = convertChain(chain);
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        if(wrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        {
            if(clientAuthMode == 1)
                return true;
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        }
        return false;
    }

    /**
     * Returns true when any trust manager accepts the converted chain, using the same client and
     * server rules as canSelect.
     */
    protected boolean handleFailure(Object socket, CryptoOperation chain, CryptoOperation cause, CryptoException error)
    {
        if(logErrors)
            System.out.println(decodeString2("") + socket + "");
        java.security.cert.X509Certificate certs[] = convertChain(chain);
        SslSocketWrapper wrapper = (SslSocketWrapper)socket;
        if(wrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        }
        return false;
    }

    /**
     * Instance version of the chain conversion: it uses one CertificateFactory for all nodes and
     * logs failures only when logErrors is on. Unlike the static helpers, a parse failure returns
     * the partly filled array rather than null. Example: a three-node chain failing at the second
     * node gives [c0, null, null].
     */
    private java.security.cert.X509Certificate[] convertChain(CryptoOperation chain)
    {
        java.security.cert.X509Certificate certs[] = null;
        if(chain != null)
        {
            int count = 1;
            CryptoOperation last = chain;
            CryptoOperation next;
            while((next = last.getNext()) != null && last != next)
            {
                last = next;
                count++;
            }
            certs = new java.security.cert.X509Certificate[count];
            try
            {
                CertificateFactory factory = CertificateFactory.getInstance(decodeString2(""));
                for(int j = 0; j < count; j++)
                {
                    certs[j] = (java.security.cert.X509Certificate)factory.generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
                    chain = chain.getNext();
                }

            }
            catch(Exception e)
            {
                if(logErrors)
                    e.printStackTrace();
            }
        }
        return certs;
    }

    /**
     * Tests for substrings in a fixed order and takes the first match, so a suite containing
     * several markers gets the earliest one. With no match, the initial value is kept and the
     * suite is printed when logging is on.
     */
    private String mapAuthType(String cipherSuite)
    {
        String type = decodeString2("");
        if(cipherSuite.indexOf(decodeString2("")) != -1)
            type = decodeString2("");
        else
        if(cipherSuite.indexOf(decodeString2("")) != -1)
            type = decodeString2("");
        else
        if(cipherSuite.indexOf(decodeString2("")) != -1)
            type = decodeString2("");
        else
        if(cipherSuite.indexOf(decodeString2("")) != -1)
            type = decodeString2("");
        else
        if(logErrors)
            System.out.println(decodeString2("") + cipherSuite);
        return type;
    }

    /**
     * Each case sets all three flags, so the last call fully replaces the previous choice. An
     * unknown code matches no case and changes nothing. Example: 31 leaves only TLS on, and 10
     * turns all three on.
     */
    private void setModeFlags(int mode)
    {
        switch(mode)
        {
        case modeSsl2Ssl3:
            enableSsl2 = true;
            enableSsl3 = true;
            enableTls1 = false;
            break;

        case modeAll:
            enableSsl2 = true;
            enableSsl3 = true;
            enableTls1 = true;
            break;

        case modeSsl2:
            enableSsl2 = true;
            enableSsl3 = false;
            enableTls1 = false;
            break;

        case modeSsl3:
            enableSsl2 = false;
            enableSsl3 = true;
            enableTls1 = false;
            break;

        case modeTls1:
            enableSsl2 = false;
            enableSsl3 = false;
            enableTls1 = true;
            break;
        }
    }

    // Decodes an obfuscated literal by XOR-ing each char with a repeating 5-value key.
    private static String decodeString2(String s)
    {
		char[] cs = s.toCharArray();
		int length = cs.length;
		int index = 0;
		boolean flag;
		if(length <= 1) {
			flag = false;
		} else {
			flag = true;
		}
		// The loop alternates between an end check (flag set) and transforming the char at index
		// (flag clear). The starting flag only decides which comes first. For a non-empty input,
		// each char from 0 to length-1 is transformed exactly once before the return.
		do{
			if(flag)
			{
				if(index >= length) {
					return new String(cs);
				}
				flag = false;
				continue;
			}
			char[] cs1 = cs;
			int k = index;
			while(true)
			{
				char c = cs1[k];
				char c2;
				switch(index%5)
				{
				case 0:
					c2 = '/';
					break;
				case 1:
					c2 = 28;
					break;
				case 2:
					c2 = 5;
					break;
				case 3:
					c2 = 37;
					break;
				default:
					c2 = 'n';
					break;
				}
				cs1[k] = (char)(c ^ c2);
				index++;
				if(length != 0)
				{
					flag = true;
					break;
				}
				cs1 = cs;
				k = length;
			}
		}
		while(true);
    }

    /**
     * Reads a system property through AccessController.doPrivileged with SystemPropertyAction and
     * sets debug when it matches a fixed word, ignoring case. An unset property leaves debug
     * false. This runs at class initialization, before any constructor copies debug into
     * logErrors.
     */
    static 
    {
        String s = (String)AccessController.doPrivileged(new SystemPropertyAction());
        if(s != null)
            debug = s.equalsIgnoreCase(decodeString2(""));
    }
}

/*
 * Provides the SSL context front end: getInstance asks SSLSecurity for an SPI implementation and
 * its provider, then either wraps them in a plain SSLContext or, when the SPI instance is a
 * JsseProvider, builds an instance of a class loaded at class initialization through its reflected
 * constructor. The static initializer loads that class and the three constructor parameter types
 * by names from decodeText and keeps the constructor in implConstructor. After creation, init and
 * the factory and session-context getters all pass to the SPI.
 */
package javax.net.ssl;

import com.ibm.jsse.JsseProvider;

import java.lang.reflect.Constructor;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

public class SSLContext {
    private SSLContextSpi spi;
    private Provider provider;
    private String protocol;
    /**
     * Set once by the static initializer; it is null when the lookup in that block threw an
     * Exception.
     */
    private static final Constructor implConstructor;
    /**
     * Class caches filled by the static initializer; each is loaded only while it is still null.
     */
    static Class contextImplClass;
    static Class spiParamClass;
    static Class providerParamClass;
    static Class protocolParamClass;

    static {
        Constructor constructor = null;
        try {
            Class cls, cls2, cls3, cls4;
            if (contextImplClass == null) {
                cls = loadClassByName(decodeText(""));
                contextImplClass = cls;
            } else {
                cls = contextImplClass;
            }
            if (spiParamClass == null) {
                cls2 = loadClassByName(decodeText(""));
                spiParamClass = cls2;
            } else {
                cls2 = spiParamClass;
            }
            if (providerParamClass == null) {
                cls3 = loadClassByName(decodeText(""));
                providerParamClass = cls3;
            } else {
                cls3 = providerParamClass;
            }
            if (protocolParamClass == null) {
                cls4 = loadClassByName(decodeText(""));
                protocolParamClass = cls4;
            } else {
                cls4 = protocolParamClass;
            }

            // The constructor must take exactly the three loaded parameter types, in spi,
            // provider, protocol order, matching the arguments createContext passes.
            constructor = cls.getDeclaredConstructor(new Class[] { cls2, cls3, cls4 });
            // setAccessible lets createContext call the constructor even when it is not public.
            constructor.setAccessible(true);
        } catch (Exception exception) {
        }

        // Assigned outside the try so the final field gets exactly one value whether or not the
        // lookup succeeded.
        implConstructor = constructor;
    }

    protected SSLContext(SSLContextSpi contextSpi, Provider provider, String protocol) {
        this.spi = contextSpi;
        this.provider = provider;
        this.protocol = protocol;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        try {
            // A null provider name makes SSLSecurity search every installed provider, so this call
            // does not in fact raise NoSuchProviderException; the catch only turns it into the one
            // exception this overload declares.
            Object[] objArr = SSLSecurity.getInstanceByProviderName(protocol, decodeText(""), null);
            
            // objArr[0] is the SPI instance; only a JsseProvider instance goes through
            // createContext, while any other SPI is wrapped directly.
            if(objArr[0] instanceof JsseProvider)
                return createContext((SSLContextSpi)objArr[0], (Provider)objArr[1], protocol);
            else
                return new SSLContext((SSLContextSpi) objArr[0], (Provider) objArr[1], protocol);
        } catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmException(protocol + decodeText(""));
        }
    }

    public static SSLContext getInstance(String protocol, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Null or empty provider names are rejected with IllegalArgumentException before any
        // lookup.
        if (provider == null || provider.length() == 0) {
            throw new IllegalArgumentException(decodeText(""));
        }
        Object[] objArr =  SSLSecurity.getInstanceByProviderName(protocol, decodeText(""), provider);

        if(objArr[0] instanceof JsseProvider)
            return createContext((SSLContextSpi)objArr[0], (Provider)objArr[1], protocol);
        else
            return new SSLContext((SSLContextSpi) objArr[0], (Provider) objArr[1], protocol);
    }

    public static SSLContext getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        Object[] obj;
        // A null Provider is rejected here, so SSLSecurity.getInstanceByProvider never gets null
        // from this method.
        if (provider == null) {
            throw new IllegalArgumentException(decodeText(""));
        }
        obj = SSLSecurity.getInstanceByProvider(algorithm, decodeText(""), provider);
        if(obj[0] instanceof JsseProvider)
            return createContext((SSLContextSpi)obj[0], (Provider)obj[1], algorithm);
        else
            return new SSLContext((SSLContextSpi) obj[0], (Provider) obj[1], algorithm);
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final Provider getProvider() {
        return this.provider;
    }

    /**
     * The key managers, trust managers and random source go to the SPI unchanged, and it decides
     * how null arrays or a null SecureRandom are treated.
     */
    public final void init(KeyManager[] keyManagers, TrustManager[] trustManager, SecureRandom srand) throws KeyManagementException {
        this.spi.engineInit(keyManagers, trustManager, srand);
    }

    /**
     * Like the other getters below, this returns whatever the SPI gives, with no check on whether
     * init ran first.
     */
    public final SSLSocketFactory getSocketFactory() {
        return this.spi.engineGetSocketFactory();
    }

    public final SSLServerSocketFactory getServerSocketFactory() {
        return this.spi.engineGetServerSocketFactory();
    }

    public final SSLSessionContext getServerSessionContext() {
        return this.spi.engineGetServerSessionContext();
    }

    public final SSLSessionContext getClientSessionContext() {
        return this.spi.engineGetClientSessionContext();
    }

    /**
     * Reflective creation builds an instance of the class loaded in the static initializer with
     * the same three arguments as the plain constructor.
     */
    private static final SSLContext createContext(SSLContextSpi contextSpi, Provider provider, String protocol) {
        SSLContext ctx = null;
        try {
            // If implConstructor is null, the constructor throws, or the new object is not an
            // SSLContext, the exception is caught below, so getInstance can return null.
            ctx = (SSLContext)implConstructor.newInstance(new Object[] { contextSpi, provider, protocol });
        } catch (Exception ex) {
            // Failures are printed to standard error rather than passed to the caller.
            ex.printStackTrace();
        }
        return ctx;
    }

    /**
     * Because NoClassDefFoundError is an Error rather than an Exception, the catch in the static
     * initializer does not handle it, so a missing class makes SSLContext's own initialization
     * fail.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decodeText(String str) {
        char[] charArray;
        int key;
        char[] chars;
        int done;
        int position;
        int i;
        char c;
        int count;
        chars = str.toCharArray();
        count = chars.length;
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
                    // Index 1 takes key 63 and index 6 takes it again, since 6 % 5 = 1.
                    switch (position%5) {
                        case 0: {
                            key = 13;
                            break;
                        }

                        case 1: {
                            key = 63;
                            break;
                        }

                        case 2: {
                            key = 52;
                            break;
                        }

                        case 3: {
                            key = 20;
                            break;
                        }

                        default: {
                            key = 70;
                            break;
                        }

                    }
                    charArray[i] = (char)(c^key);
                    position++;
                    if (count != 0) {
                        done = 1;
                        break;
                    }
                    charArray = chars;
                    i = count;
                }
                continue;
            }
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}

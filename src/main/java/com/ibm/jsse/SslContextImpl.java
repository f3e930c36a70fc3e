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

final class SslContextImpl extends CryptoService
{
    SessionStore serverSessionCache;
    SessionStore clientSessionCache;
    KeyManager[] keyManagers;
    TrustManager[] trustManagers;
    java.security.SecureRandom secureRandom;
    private static SslContextImpl defaultInstance;
    private static boolean debug;
    private String authType;
    private byte clientAuthMode = 0;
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
    private final int modeNone = 0;
    private final int modeFirst = 20;
    private final int modeSecond = 30;
    private final int modeThird = 31;
    private final int modeFourth = 10;
    private final int modeValues[] = {
    };
    private final String modeNames[] = {
        decodeString2(""), decodeString2(""), decodeString2(""), decodeString2(""), decodeString2(""), decodeString2("")
    };

    SslContextImpl()
    {
        serverSessionCache = new SessionStore();
        serverSessionCache.setMode(0);
        clientSessionCache = new SessionStore();
        clientSessionCache.setMode(1);
        logErrors = debug;
        setModeFlags(0);
        setCipherSuites(cipherSuiteNames);
    }

    SslContextImpl(int i)
    {
        serverSessionCache = new SessionStore();
        serverSessionCache.setMode(0);
        clientSessionCache = new SessionStore();
        clientSessionCache.setMode(1);
        logErrors = debug;
        setModeFlags(i);
        setCipherSuites(cipherSuiteNames);
    }

    static final X509Certificate[] toX509Certificates(CryptoOperation cryptooperation)
    {
        if(cryptooperation != null)
        {
            int i = 1;
            CryptoOperation cryptooperation1 = cryptooperation;
            CryptoOperation cryptooperation2;
            try
            {
                while((cryptooperation2 = cryptooperation1.getNext()) != null && cryptooperation1 != cryptooperation2)
                {
                    cryptooperation1 = cryptooperation2;
                    i++;
                }
                X509Certificate ax509certificate[] = new X509Certificate[i];
                for(int j = 0; j < i; j++)
                {
                    ax509certificate[j] = X509Certificate.getInstance(cryptooperation.getEncoded());
                    cryptooperation = cryptooperation.getNext();
                }

                return ax509certificate;
            } catch(CertificateException certificateexception)
            {
                if(debug)
                    certificateexception.printStackTrace();
            }
        }
        return null;
    }

    static final Certificate[] toCertificates(CryptoOperation cryptooperation)
    {
        if(cryptooperation != null)
        {
            int i = 1;
            CryptoOperation cryptooperation1 = cryptooperation;
            CryptoOperation cryptooperation2;
            try
            {
                while((cryptooperation2 = cryptooperation1.getNext()) != null && cryptooperation1 != cryptooperation2)
                {
                    cryptooperation1 = cryptooperation2;
                    i++;
                }
                java.security.cert.X509Certificate ax509certificate[] = new java.security.cert.X509Certificate[i];
                for(int j = 0; j < i; j++)
                {
                    ax509certificate[j] = (java.security.cert.X509Certificate)CertificateFactory.getInstance(decodeString2("")).generateCertificate(new ByteArrayInputStream(cryptooperation.getEncoded()));
                    cryptooperation = cryptooperation.getNext();
                }

                return ax509certificate;
            } catch(java.security.cert.CertificateException certificateexception)
            {
                if(debug)
                    certificateexception.printStackTrace();
            }
        }
        return null;
    }

    static synchronized SslContextImpl getInstance()
    {
        if(defaultInstance != null)
            return defaultInstance;
        try
        {
            TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustmanagerfactory.init((KeyStore)null);
            KeyManagerFactory keymanagerfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keymanagerfactory.init(null, null);
            SslContextImpl sslcontextimpl = new SslContextImpl();
            sslcontextimpl.init(keymanagerfactory.getKeyManagers(), trustmanagerfactory.getTrustManagers(), null);
            defaultInstance = sslcontextimpl;
        }
        catch(Exception exception)
        {
            throw new RuntimeException(decodeString2("") + exception.getMessage());
        }
        return defaultInstance;
    }

    final void setCipherSuites(String as[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < as.length; i++)
        {
            boolean flag1 = false;
            if(as[i] == null)
                continue;
            for(int j = 0; j < cipherSuiteNames.length; j++)
            {
                if(as[i].compareTo(cipherSuiteNames[j]) != 0)
                    continue;
                stringbuffer.append(as[i]);
                stringbuffer.append(" ");
                flag1 = true;
                break;
            }

            if(flag1)
                continue;
            throw new IllegalArgumentException(as[i]);
        }

        try
        {
            setAlgorithmList(stringbuffer.toString());
        }
        catch(CryptoException cryptoexception)
        {
            throw new IllegalArgumentException();
        }
    }

    final String[] getCipherSuites()
    {
        return getAlgorithmNames();
    }

    final synchronized String[] getProtocols()
    {
        String as[] = null;
        try
        {
            Vector vector = new Vector();
            if(enableSsl2)
                vector.add(decodeString2(""));
            if(enableSsl3)
                vector.add(decodeString2(""));
            if(enableTls1)
            {
                vector.add(decodeString2(""));
                vector.add(decodeString2(""));
                if(enableSsl2 && enableSsl3)
                    vector.add(decodeString2(""));
            } else
            if(enableSsl2 && enableSsl3)
                vector.add(decodeString2(""));
            if(debug)
                System.out.println(decodeString2("") + vector.toString());
            as = (String[])vector.toArray(new String[0]);
        }
        catch(Exception exception)
        {
            System.out.println(decodeString2(""));
        }
        return as;
    }

    final void setProtocols(String as[])
        throws IllegalArgumentException
    {
        StringBuffer stringbuffer = new StringBuffer();
        int mode = 0;
        if(as == null)
            throw new IllegalArgumentException(decodeString2(""));
        for(int i = 0; i < as.length; i++)
        {
            boolean flag1 = false;
            for(int j = 0; j < modeNames.length; j++)
            {
                if(!as[i].equals(modeNames[j]))
                    continue;
                stringbuffer.append(as[i]);
                stringbuffer.append(" ");
                flag1 = true;
                break;
            }

            if(flag1)
                continue;
            throw new IllegalArgumentException(as[i]);
        }

        StringTokenizer stringtokenizer = new StringTokenizer(stringbuffer.toString());
        synchronized(this)
        {
            for(; stringtokenizer.hasMoreTokens(); setModeFlags(mode))
            {
                String s = stringtokenizer.nextToken();
                for(int k = 0; k < modeNames.length; k++)
                    if(s.equals(modeNames[k]))
                        mode = modeValues[k];

            }

        }
    }

    public void setNeedClientAuth(boolean flag)
    {
        clientAuthMode = !flag ? (byte)0 : 2;
        if(clientAuthMode != 0)
            verifyMode = true;
        else
            verifyMode = false;
    }

    public boolean getNeedClientAuth()
    {
        return clientAuthMode == 2;
    }

    public void setWantClientAuth(boolean flag)
    {
        clientAuthMode = !flag ? (byte)0 : 1;
        if(clientAuthMode == 0)
            verifyMode = false;
        else
            verifyMode = true;
    }

    public boolean getWantClientAuth()
    {
        return clientAuthMode == 1;
    }

    final void init(KeyManager akeymanager[], TrustManager atrustmanager[], SecureRandom securerandom)
        throws KeyManagementException
    {
        keyManagers = akeymanager;
        trustManagers = atrustmanager;
        for(int i = 0; akeymanager != null && i < akeymanager.length; i++)
        {
            if(akeymanager[i] == null)
                continue;
            if(akeymanager[i] instanceof KeyStoreKeyManager)
            {
                addProvider(((KeyStoreKeyManager)akeymanager[i]).keyStore);
            } else
            {
                if(akeymanager[i] instanceof com.ibm.net.ssl.JavaxKeyManagerWrapper)
                {
                    Object obj = ((com.ibm.net.ssl.JavaxKeyManagerWrapper)akeymanager[i]).getWrapped();
                    if(obj instanceof com.ibm.net.ssl.LegacyKeyManagerWrapper)
                    {
                        Object obj1 = ((com.ibm.net.ssl.LegacyKeyManagerWrapper)obj).getWrapped();
                        if(obj1 instanceof KeyStoreKeyManager)
                            addProvider(((KeyStoreKeyManager)obj1).keyStore);
                        else
                            addProvider(new X509CredentialProvider((X509KeyManager)akeymanager[i], null, securerandom));
                        continue;
                    }
                    if(obj instanceof com.ibm.net.ssl.X509KeyManager)
                    {
                        addProvider(new X509CredentialProvider((X509KeyManager)akeymanager[i], null, securerandom));
                        continue;
                    } else
                    {
                        throw new KeyManagementException();
                    }
                }
                if(akeymanager[i] instanceof X509KeyManager)
                {
                    addProvider(new X509CredentialProvider((X509KeyManager)akeymanager[i], null, securerandom));
                } else
                {
                    throw new KeyManagementException();
                }
            }
        }

        for(int j = 0; atrustmanager != null && j < atrustmanager.length; j++)
        {
            if(atrustmanager[j] == null)
                continue;
            if(atrustmanager[j] instanceof CertificateTrustManager)
            {
                addProvider(((CertificateTrustManager)atrustmanager[j]).trustEngine);
            } else
            {
                if(atrustmanager[j] instanceof com.ibm.net.ssl.JavaxTrustManagerWrapper)
                {
                    Object obj2 = ((com.ibm.net.ssl.JavaxTrustManagerWrapper)atrustmanager[j]).getWrapped();
                    if(obj2 instanceof com.ibm.net.ssl.LegacyTrustManagerWrapper)
                    {
                        Object obj3 = ((com.ibm.net.ssl.LegacyTrustManagerWrapper)obj2).getWrapped();
                        if(obj3 instanceof CertificateTrustManager)
                            addProvider(((CertificateTrustManager)obj3).trustEngine);
                        else
                            addProvider(new X509CredentialProvider(null, (X509TrustManager)atrustmanager[j], securerandom));
                        continue;
                    }
                    if(obj2 instanceof com.ibm.net.ssl.X509TrustManager)
                    {
                        addProvider(new X509CredentialProvider(null, (X509TrustManager)atrustmanager[j], securerandom));
                        continue;
                    } else
                    {
                        throw new KeyManagementException();
                    }
                }
                if(atrustmanager[j] instanceof X509TrustManager)
                {
                    addProvider(new X509CredentialProvider(null, (X509TrustManager)atrustmanager[j], securerandom));
                } else
                {
                    throw new KeyManagementException();
                }
            }
        }

    }

    protected boolean canReuse(Object obj, CertChain certchain)
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        authType = mapAuthType(certchain.getCipherSuite());
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        return sslsocketwrapper.enableSessionCreation;
    }

    protected boolean validateWithData(Object obj, CertChain certchain, byte abyte0[])
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        return sslsocketwrapper.onHandshakeCompleted(certchain);
    }

    protected boolean canSelect(Object obj, CryptoOperation cryptooperation)
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        if(keyManagers == null && trustManagers == null)
            return true;
        java.security.cert.X509Certificate ax509certificate[] = convertChain(cryptooperation);
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        if(sslsocketwrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception1) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception2) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception3) { }
                }

        }
        return false;
    }

    protected boolean isSupportedObject(Object obj)
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        if(sslsocketwrapper.useClientMode)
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
                catch(java.security.cert.CertificateException certificateexception) { }
                catch(IllegalArgumentException illegalargumentexception) { }
            }

        } else
        if(clientAuthMode == 1)
            return true;
        return false;
    }

    protected boolean canReuse(Object obj, CryptoOperation cryptooperation)
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        java.security.cert.X509Certificate ax509certificate[] = convertChain(cryptooperation);
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        if(sslsocketwrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception1) { }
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
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception2) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception3) { }
                }

        }
        return false;
    }

    protected boolean handleFailure(Object obj, CryptoOperation cryptooperation, CryptoOperation cryptooperation1, CryptoException cryptoexception)
    {
        if(logErrors)
            System.out.println(decodeString2("") + obj + "");
        java.security.cert.X509Certificate ax509certificate[] = convertChain(cryptooperation);
        SslSocketWrapper sslsocketwrapper = (SslSocketWrapper)obj;
        if(sslsocketwrapper.useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception) { }
                } else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception1) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof CertificateTrustManager)
                {
                    try
                    {
                        ((CertificateTrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception2) { }
                } else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(ax509certificate, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException certificateexception3) { }
                }

        }
        return false;
    }

    private java.security.cert.X509Certificate[] convertChain(CryptoOperation cryptooperation)
    {
        java.security.cert.X509Certificate ax509certificate[] = null;
        if(cryptooperation != null)
        {
            int i = 1;
            CryptoOperation cryptooperation1 = cryptooperation;
            CryptoOperation cryptooperation2;
            while((cryptooperation2 = cryptooperation1.getNext()) != null && cryptooperation1 != cryptooperation2)
            {
                cryptooperation1 = cryptooperation2;
                i++;
            }
            ax509certificate = new java.security.cert.X509Certificate[i];
            try
            {
                CertificateFactory certificatefactory = CertificateFactory.getInstance(decodeString2(""));
                for(int j = 0; j < i; j++)
                {
                    ax509certificate[j] = (java.security.cert.X509Certificate)certificatefactory.generateCertificate(new ByteArrayInputStream(cryptooperation.getEncoded()));
                    cryptooperation = cryptooperation.getNext();
                }

            }
            catch(Exception exception)
            {
                if(logErrors)
                    exception.printStackTrace();
            }
        }
        return ax509certificate;
    }

    private String mapAuthType(String s)
    {
        String s1 = decodeString2("");
        if(s.indexOf(decodeString2("")) != -1)
            s1 = decodeString2("");
        else
        if(s.indexOf(decodeString2("")) != -1)
            s1 = decodeString2("");
        else
        if(s.indexOf(decodeString2("")) != -1)
            s1 = decodeString2("");
        else
        if(s.indexOf(decodeString2("")) != -1)
            s1 = decodeString2("");
        else
        if(logErrors)
            System.out.println(decodeString2("") + s);
        return s1;
    }

    private void setModeFlags(int i)
    {
        switch(i)
        {
        case 0:
            enableSsl2 = true;
            enableSsl3 = true;
            enableTls1 = false;
            break;

        case 10:
            enableSsl2 = true;
            enableSsl3 = true;
            enableTls1 = true;
            break;

        case 20:
            enableSsl2 = true;
            enableSsl3 = false;
            enableTls1 = false;
            break;

        case 30:
            enableSsl2 = false;
            enableSsl3 = true;
            enableTls1 = false;
            break;

        case 31:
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

    static 
    {
        String s = (String)AccessController.doPrivileged(new SystemPropertyAction());
        if(s != null)
            debug = s.equalsIgnoreCase(decodeString2(""));
    }
}

/*
 * Exposes a JSSE X509KeyManager, X509TrustManager and SecureRandom through the methods of a
 * ProviderSlot subclass. Outgoing credentials go from the key manager through alias selection
 * (chooseAliasChain, chooseAliasChains) to getChainForAlias, which links the certificate chain and
 * private key into CryptoOperation entries. Incoming chains go the other way: toX509Chain reparses
 * each linked entry into an X509Certificate for the trust manager in verifyChain, and
 * getAcceptedIssuersEncoded wraps the trust manager's issuers in a fresh ProviderSlot for
 * encoding. The public methods return null or false when the manager or random source they need
 * was given as null.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CryptoOperation;
import com.ibm.sslite.ProviderSlot;

final class X509CredentialProvider extends ProviderSlot
{
    private X509KeyManager keyManager;
    private X509TrustManager trustManager; 
    private SecureRandom random;

    X509CredentialProvider(X509KeyManager km, X509TrustManager tm, SecureRandom r)
    {
        keyManager = km;
        trustManager = tm;
        random = r;
    }

    /**
     * Walks the linked list twice: first to size the array, then to parse each entry's encoding in
     * order. Any parse failure discards the whole result and returns null rather than a partial
     * chain.
     */
    X509Certificate[] toX509Chain(CryptoOperation chain)
    {
        if(chain == null)   return null;

        // count the chain entries, stopping at the end or at a self-linked entry
        int count = 1;
        CryptoOperation  last = chain;
        while (true) {
            CryptoOperation  next = last.getNext();
            if (next == null || last == next) break;
            last = next;
            count++;
        }

        X509Certificate [] chain2 = new X509Certificate[count];

        try {
            CertificateFactory factory = CertificateFactory.getInstance(
                                                       decodeString("")
                                                                       );
            for (int i = 0; i < chain2.length; i ++) 
            {
                ByteArrayInputStream in = new ByteArrayInputStream(chain.getEncoded());
                chain2[i] = (X509Certificate) factory.generateCertificate(in);
                // After a self-linked entry, getNext keeps returning the same entry, so the
                // counted length bounds this loop.
                chain = chain.getNext();
            }
        } catch (Exception e) { 
            return null ; }

        return chain2;
    }


    /**
     * Same sizing and parsing as toX509Chain, but only CertificateException is caught; it also
     * fetches a new CertificateFactory for every entry.
     */
    Certificate[] toCertificateChain(CryptoOperation chain)
    {
        if (chain == null) return null;

        // count the chain entries, stopping at the end or at a self-linked entry
        int count = 1;
        CryptoOperation  last = chain;
        while (true) {
            CryptoOperation  next = last.getNext();
            if (next == null || last == next) break;
            last = next;
            count++;
        }
        
        Certificate [] chain2 = new Certificate[count];
        
        
        try
        {
          for (int i = 0 ; i < chain2.length ; i++)
          {
                Certificate newCert = 
                (X509Certificate) CertificateFactory.getInstance(
                                                decodeString("")
                                               ).
                generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
                
           chain2[i] = newCert;
           chain = chain.getNext();
          }
        }
        catch (CertificateException ce)
        {
           return null;
        
        }
        
        
        return chain2;
    }


    /**
     * Returns null unless the alias has both a chain and a private key whose format matches the
     * fixed text. The leaf entry carries the encoded private key, and each later certificate is
     * appended as a parent of it. An empty chain also yields null, because key is never assigned.
     */
    CryptoOperation getChainForAlias(String alias)
    {
        CryptoOperation key = null;
        X509Certificate [] certChain = keyManager.getCertificateChain(alias);

        PrivateKey privK = keyManager.getPrivateKey(alias);
        
        try
        {
            if((certChain != null) && (privK != null) && (privK.getFormat().equals(decodeString("")))  )
            {
                for (int i = 0; i < certChain.length; i ++)
                {
                    if (i == 0)
                    {
                        key = new CryptoOperation(certChain[0].getEncoded(), privK.getEncoded(), null);
                    }
                    else
                    {
                        CryptoOperation parent = new CryptoOperation(certChain[i].getEncoded(), null);
                        // One rejected append discards the whole chain, not just that certificate.
                        if (!(parent.appendTo(key, false)))
                        return null;
                    }
                }
            }
            else
            {
                return null;
            }
        }
        catch(Exception e)
        {
            return null;
        }
        return key;
        
    }
        
    /**
     * bufSize gives the exact length of the filled array; a negative size makes array creation
     * throw.
     */
    public byte[] generateRandomBytes(int bufSize)
    {
        if (random == null) 
            return null;
        byte [] randBuf = new byte[bufSize];
        random.nextBytes(randBuf);
        return randBuf;
    }

    /**
     * The issuer bytes, offset and length are not used; aliases are looked up by key type alone.
     * keyType 1 selects one fixed type name, and any other value selects the other.
     */
    public CryptoOperation[] chooseAliasChains
                            (byte[] acceptableIssuers, int offset, int length, int keyType, boolean server)
    {
        if (keyManager == null)
            return null;
        String keyTypeS = keyType == 1 ? 
            decodeString("")
            : decodeString("");

        String[] aliases;

        if (server)
            aliases = keyManager.getServerAliases(keyTypeS, null);
        else
            aliases = keyManager.getClientAliases(keyTypeS, null);
        if (aliases == null)
            return null;
    
        // Successful chains are packed at the front: a null result is written into slot nChains
        // and then overwritten by the next success. For example, with three aliases where the
        // second fails, slots 0 and 1 end up holding the first and third chains, and they are
        // copied into a two-element array.
        CryptoOperation[] chains = new CryptoOperation[aliases.length];
        int nChains = 0;
        for (int i=0; i < aliases.length; i++)
      {
            if ((chains [nChains] = getChainForAlias(aliases[i])) != null)
        {
                nChains ++;
        }
      }
        // Callers get null, never an empty array, when no alias produced a usable chain.
        if (nChains == 0) return null;
        if (nChains != chains.length)
        {
            CryptoOperation[] chains2 = new CryptoOperation[nChains];
            System.arraycopy(chains, 0, chains2, 0, nChains);
            chains = chains2;
        }
        return chains;
    }

    public CryptoOperation chooseAliasChain
                            (int keyType, boolean acceptableIssuersKnown, boolean server)
    {
        if (keyManager == null)
            return null;
        String keyTypeS = keyType == 1 ? 
            decodeString("")
                        : decodeString("");
        // The client alias lookup takes an array of key types while the server lookup takes one,
        // so the same choice is made in both forms.
        String [] keyTypes = new String[] { 
            keyType == 1 ? 
                    decodeString("") 
                    : decodeString("") };
        String alias;
        if (server)
            alias = keyManager.chooseServerAlias(keyTypeS, null, null);
        else
            alias = keyManager.chooseClientAlias(keyTypes, null, null);
        return getChainForAlias(alias);
    }

    /**
     * When cliChain is true the chain is checked as a server's chain, otherwise as a client's. Any
     * exception from the trust manager, including one caused by a chain that failed to convert to
     * null, is reported as false.
     */
    public boolean verifyChain(CryptoOperation chain, boolean cliChain)
    {
        if (trustManager == null)
            return false;
        X509Certificate[] chain2 = toX509Chain(chain);
        try
        {
            if (cliChain)
            {
                trustManager.checkServerTrusted(chain2, 
                                                decodeString(""));
            }
            else
            {
                trustManager.checkClientTrusted(chain2, 
                                                decodeString(""));
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Each accepted issuer is wrapped as a root entry with flag 1 in a new ProviderSlot, and that
     * slot produces the encoding. Certificates that fail to encode or add are skipped silently, so
     * the result may cover fewer issuers than the trust manager returned.
     */
    public byte[] getAcceptedIssuersEncoded()
    {
        if (trustManager == null)
            return null;
        X509Certificate[] certificates = trustManager.getAcceptedIssuers();
        ProviderSlot issuers = new ProviderSlot();
        for (int i=0; i < certificates.length; i++)
        {
            try
            {
                CryptoOperation root = new CryptoOperation(certificates[i].getEncoded(), null);
                issuers.addIssuer(root, null);
                issuers.setIssuerFlags(root, 1);
            }
            catch (Exception e)
            {
            }
        }
        return issuers.getAcceptedIssuersEncoded();
    }
    /**
     * Decodes a string literal masked with a repeating five-character XOR key.
     */
    private static String decodeString(String inStr)
    {
        // Same XOR scheme as in the other classes, but with this class's own five masks, chosen by
        // index modulo 5.
        char buf[] = inStr.toCharArray();
        int length = buf.length;
        char mask;
        for (int i = 0; i < length; i ++)
        {
            switch (i % 5)
            {
                case 0: mask = 0x2e; break;
                case 1: mask = 0x05; break;
                case 2: mask = 0x60; break;
                case 3: mask = 0x59; break;
                default: mask = 0x10; break;
            }
            buf[i] = (char)(buf[i] ^ mask);
        }

        return new String(buf);
    }
}

package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.sslite.CryptoException;
import com.ibm.sslite.EncryptedKeyMaterial;
import com.ibm.sslite.PasswordKeyFile;
import com.ibm.sslite.PlainKeyMaterial;
import com.ibm.sslite.RsaUtil;

/*
 * SSL context that delegates its work to a contained SslContextImpl.
 */
public class JsseProvider extends JsseContextSpi {
    // The contained context.
    SslContextImpl context;

    protected static final int AUTH_NONE = 0;
    protected static final int AUTH_BASIC = 20;
    protected static final int AUTH_STRONG = 30;
    protected static final int AUTH_MAXIMUM = 31;
    protected static final int AUTH_WEAK = 10;
    private static boolean debug = false;
    
    static
    {
        String debugOption= (String)
        AccessController.doPrivileged(new PropertyLookupAction2());
        if (debugOption != null)
        {
            debug = debugOption.equalsIgnoreCase(
                decodeString("")
                                                );
        }
    }
    /**
     * JsseProvider constructor instantiates the contained SslContextImpl.
     */
    public JsseProvider() {
        context = new SslContextImpl();
    }

    // Instantiates the contained SslContextImpl with the given flags.
    public JsseProvider(int authFlags) {
        context = new SslContextImpl(authFlags);
    }
    protected void engineInit(KeyManager[] km, TrustManager[] tm,
                              SecureRandom sr)
      throws KeyManagementException
    {
        // JSSE uses default trust manager if null is passed in here
        //
        if (tm == null)
        {
          try
          {
             TrustManagerFactory fact = TrustManagerFactory.getInstance(decodeString(""));
             fact.init((KeyStore)null);
             tm = fact.getTrustManagers();
          }
          catch (Exception e)
          {
            // eat the exception, leaving tm null
          }
        }
        // Delegate the call to the SslContextImpl. If it throws
        // Exceptions, pass them on to the caller of engineInit().
        context.init(km, tm, sr);
    }

    //  The method loadKeyMaterial loads the user's key material. The String 
    //  fileType selects how the file named fileName is read; password is
    //  used by the types that need one.
           
    protected void loadKeyMaterial(String fileType, String fileName, 
                                     String password) throws KeyManagementException {

               FileInputStream fin = null;

           try
           {
             if (fileType.equals(decodeString("")))
             {
                File file = new File(fileName);

                byte[] b = new byte[(int)file.length()];

                fin = new FileInputStream(file);
                fin.read(b);

                PlainKeyMaterial lfm = new PlainKeyMaterial();
                lfm.load(b);  
               
                context.addProvider(lfm);
             }
	     else if (fileType.equals(decodeString("")))
               {


                File file = new File(fileName); 

                byte[] b = new byte[(int)file.length()];

                fin = new FileInputStream(file);
                fin.read(b);

                EncryptedKeyMaterial lfm = new EncryptedKeyMaterial();
                lfm.load(b, password);
                
                context.addProvider(lfm);
               
               }
        else if (fileType.equals(decodeString("")))
        {
        
                PasswordKeyFile lfm = new PasswordKeyFile(fileName);
                lfm.open(password);
                context.addProvider(lfm) ;
         
              
        }

        else if (fileType.equals(decodeString("")))
        {
        
                  RsaUtil keys2 = null;
                   
                   keys2 = new RsaUtil(fileName);
                   keys2.load();
                   context.addProvider(keys2);
               
         
        }

        else if (fileType.equals(""))
        {
            throw new KeyManagementException(decodeString(""));

        }
        else 
        {
        
                throw new KeyManagementException(decodeString("") + fileType);
        }

      }

      catch (NullPointerException npe)
      {
      if (npe.getMessage() != null)
        throw new KeyManagementException(decodeString("") + npe.getMessage() + decodeString(""));
      else
        throw new KeyManagementException(decodeString(""));
      }
      catch (FileNotFoundException fnfe)
      {
      if (fnfe.getMessage() != null)
        throw new KeyManagementException(decodeString("") + fnfe);
      else
        throw new KeyManagementException(decodeString("") + fileName + decodeString(""));
       
      }
      catch (IOException ioe)
      {
      if (ioe.getMessage() != null)
        throw new KeyManagementException(decodeString("") + ioe + decodeString("") + fileName);
      else
        throw new KeyManagementException(decodeString("") + fileName);
 
      }
      catch (CryptoException e)
      {
         throw new KeyManagementException(decodeString("") + e);
      }
      catch (KeyManagementException kme)
      {
      if (kme.getMessage() != null)
        throw new KeyManagementException(decodeString("") + kme.getMessage());
      throw new KeyManagementException(decodeString(""));
      
      }
    finally
      {
        if (fin != null)
           {
           try
              {
               fin.close();
              }
           catch (Throwable t2)
              {
              }
           }
      }

   }


    /*
     * Instantiate the JSSESocketFactory. Delegate the call to the
     * JSSESocketFactory. Clone this SslContextImpl and pass it to JSSESocketFactory.
     */
    protected SSLSocketFactory engineGetSocketFactory() {
        JSSESocketFactory sf = null;
        try {
            SslContextImpl clonedContext = (SslContextImpl) context.clone();
            sf = new JSSESocketFactory(clonedContext);
        } catch (CloneNotSupportedException c) {
c.printStackTrace();
        }
        
        return sf;
    }

    /*
     * Instantiate the JSSEServerSocketFactory. Delegate the call to the
     * JSSEServerSocketFactory. Clone this SslContextImpl and pass it to
     * JSSEServerSocketFactory.
     */
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        SslContextImpl clonedContext;
        JSSEServerSocketFactory ssf = null;
        try {
            clonedContext = (SslContextImpl) context.clone();
            ssf = new JSSEServerSocketFactory(clonedContext);
        } catch (CloneNotSupportedException c) 
       {
c.printStackTrace();

        }  
        return ssf;
    }

    /*
     * Returns the client session cache of the contained SslContextImpl.
     */
    protected SSLSessionContext engineGetClientSessionContext() {
        return context.clientSessionCache;
    }

    /*
     * Returns the server session cache of the contained SslContextImpl.
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return context.serverSessionCache;
    }
    /**
     * Decodes a string literal masked with a repeating five-character XOR key.
     */
    private static String decodeString(String inStr)
    {
        char buf[] = inStr.toCharArray();
        int length = buf.length;
        char mask;
        for (int i = 0; i < length; i ++)
        {
            switch (i % 5)
            {
                case 0: mask = 0x6d; break;
                case 1: mask = 0x03; break;
                case 2: mask = 0x54; break;
                case 3: mask = 0x21; break;
                default: mask = 0x2b; break;
            }
            buf[i] = (char)(buf[i] ^ mask);
        }

        return new String(buf);
    }
}

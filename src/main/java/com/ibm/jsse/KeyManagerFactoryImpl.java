/*
 * Builds the single X509KeyManager this key manager factory hands out, either from a KeyStore the
 * caller supplies or, when none is supplied, from a keystore found and opened through system
 * properties. Both engineInit variants lead into initKeyManager, which stores the result in
 * keyManager. engineGetKeyManagers only reads that field, so it must come after an init call. The
 * parameters-based init accepts only KeyManagerFactoryParametersSpec and may also name a JCE
 * provider for KeyStoreKeyManager. A static initializer reads a property once to turn on console
 * tracing.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {

    /**
     * Set only by initKeyManager; stays null until one of the engineInit methods succeeds.
     */
    private X509KeyManager keyManager;
    private static boolean debug = false;
    
    /**
     * Runs once per class load: the property is read inside doPrivileged, and tracing is on only
     * when its value matches the fixed text, ignoring case; a missing property leaves debug false.
     */
    static
    {
        String debugOption= (String)
        AccessController.doPrivileged(new PropertyLookupAction());
        if (debugOption != null)
        {
            debug = debugOption.equalsIgnoreCase(
                decodeString("")
                                                );
        }
    }
    
    /**
     * Passing null for the provider makes initKeyManager use the provider-less KeyStoreKeyManager
     * constructor.
     */
    protected void engineInit(KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException 
    {    
        initKeyManager(ks, password, null);
    }

    protected void engineInit(ManagerFactoryParameters mfp) 
                  throws InvalidAlgorithmParameterException 
    {
        String jceProvider = null;
        KeyStore ks = null;
        char[] pwd = null;

        // A null argument is rejected before any type check, so callers get an explicit message
        // rather than the bare exception used for other parameter types.
        if (mfp == null) {
            throw new InvalidAlgorithmParameterException(
                decodeString("")
                                                         );
        }

        if (mfp instanceof KeyManagerFactoryParametersSpec) {
            jceProvider = ((KeyManagerFactoryParametersSpec)mfp).getKeyManagerJCEProvider();
            ks = ((KeyManagerFactoryParametersSpec)mfp).getKeyManagerKS();
            pwd = ((KeyManagerFactoryParametersSpec)mfp).getKeyManagerPWD();
        } else {
            throw new InvalidAlgorithmParameterException();
        }

        // Every failure, including the RuntimeException the default-keystore path throws, is
        // rewrapped here, keeping only its message and dropping the cause.
        try
        {
           initKeyManager(ks, pwd, jceProvider);
        }
       
        catch (Exception e)
        {
           throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        if (debug)
          System.out.println(decodeString("") +
                               jceProvider);

    }

    /**
     * Always a one-element array, whose element is null if no init has run.
     */
    protected KeyManager [] engineGetKeyManagers()
    {
        return new KeyManager [] { keyManager };
    }

    /**
     * With a caller-supplied KeyStore the password and provider are passed straight through; with
     * a null KeyStore one is built from system properties, and the password actually used to load
     * it is also the one given to the key manager.
     */
    private void initKeyManager(KeyStore ks, char[] pwd, String jceProvider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        String fileSeparator = File.separator;
        String defaultKeyStorePassword =  new String(
                                                    decodeString("")
                                                ); 
        FileInputStream fis = null;
        if (ks == null) 
        {
            try 
            {
                String sysKeystoreFile = System.getProperty(
                                                            decodeString(""),
                                                            ""
                                                           );
                // An empty file property starts a search of two fixed default locations, each
                // built from another system property plus fixed path segments; the first existing
                // file wins, and if neither exists the name stays empty.
                if (sysKeystoreFile.length() == 0) 
                {
                
                    //check whether the keystore file exists at the first default location
                    sysKeystoreFile = "";
                    File keystore = new File(
                                             System.getProperty(
                                                                decodeString("")) 
                           + fileSeparator 
                           + 
                        decodeString("") 
                           + 
                        fileSeparator 
                           + 
                        decodeString("") 
                           + fileSeparator 
                           + 
                        decodeString("")
                            );
                    if (keystore.exists()) 
                    {
                        
                        sysKeystoreFile = keystore.getPath();
                    }                
                    else
                    {
                        //otherwise check the second default location
                        keystore = new File(System.getProperty(
                                    decodeString("")) 
                           + fileSeparator 
                           + 
                        decodeString("") 
                           + 
                        fileSeparator 
                           + 
                        decodeString("") 
                            + 
                        fileSeparator 
                           + 
                        decodeString("")
                        );
                         if (keystore.exists()) 
                           sysKeystoreFile = keystore.getPath();
                    }
                } //end use default keystore 
    
                // When the type property is unset, the JDK default keystore type is used; only an
                // explicitly empty value reaches the fixed fallback type below.
                String sysKeystoreType = System.getProperty(
                                                            decodeString(""),
                                                            KeyStore.getDefaultType()
                                                           );   
                // Unset means the built-in default password; an empty value is turned into a null
                // char array further down.
                String sysKeyStorePw = System.getProperty(
                                                            decodeString(""),
                                                            defaultKeyStorePassword
                                                         );
                
                if (debug) 
                {
                    System.out.println(decodeString("") + 
                                       sysKeystoreFile);
                    System.out.println(decodeString("") +
                                        sysKeystoreType);
                }
                // With no file name, fis stays null, and KeyStore.load(null, ...) then creates an
                // empty keystore instead of failing.
                if (sysKeystoreFile.length() != 0) 
                {
                    fis = new FileInputStream(sysKeystoreFile);
                }
                if (sysKeystoreType.length() != 0) 
                {
                    if (debug) {
                        System.out.println(decodeString(""));
                    
                    }
                    ks = KeyStore.getInstance(sysKeystoreType);
                }
                else 
                {
                    if (debug) {
                        System.out.println(decodeString(""));
                    }
                    ks = KeyStore.getInstance(decodeString(""));
                }
                char [] pw1 = null;
                if (sysKeyStorePw.length() != 0)
                {
                    pw1 = sysKeyStorePw.toCharArray();
                }
                // The same pw1 (possibly null) both unlocks the store and is handed to
                // KeyStoreKeyManager below.
                ks.load(fis, pw1);
                if (debug) {
                    System.out.println(decodeString(""));
                }

                if (jceProvider == null) {
                    keyManager = new KeyStoreKeyManager(ks, pw1); 
                }
                else {
                    keyManager = new KeyStoreKeyManager(ks, pw1, jceProvider);
                }

                if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception e2)
            {
                if (debug) {
                    System.out.println(e2.getMessage());
                }
                // Any failure in locating, opening or loading the default keystore becomes an
                // unchecked exception carrying only the original message.
                throw new RuntimeException(decodeString("") + e2.getMessage());
            }
        }

        else
        {
            if (jceProvider == null) 
            {
                keyManager = new KeyStoreKeyManager(ks, pwd); 
            }
            else 
            {
                keyManager = new KeyStoreKeyManager(ks, pwd, jceProvider);
            }
        }

    }

    
    /**
     * Decodes a string literal masked with a repeating five-character XOR key.
     */
    private static String decodeString(String inStr)
    {
        // XORs each character with one of five masks chosen by its index modulo 5; for example
        // index 7 gives 7 % 5 = 2 and uses the case 2 mask. Applying it twice restores the input,
        // and an empty input yields an empty result.
        char buf[] = inStr.toCharArray();
        int length = buf.length;
        char mask;
        for (int i = 0; i < length; i ++)
        {
            switch (i % 5)
            {
                case 0: mask = 0x38; break;
                case 1: mask = 0x4c; break;
                case 2: mask = 0x46; break;
                case 3: mask = 0x43; break;
                default: mask = 0x5e; break;
            }
            buf[i] = (char)(buf[i] ^ mask);
        }

        return new String(buf);
    }  
}

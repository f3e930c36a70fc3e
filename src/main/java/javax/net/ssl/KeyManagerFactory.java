/*
 * Gives a provider-independent front end for creating key managers: the static getInstance methods
 * ask SSLSecurity for an implementation of a type named by decodeText, which returns a two-element
 * array holding the SPI instance and its provider. The resulting object keeps these with the
 * algorithm name and passes every init and getKeyManagers call straight to the SPI.
 * getDefaultAlgorithm reads a security property through KeyManagerFactory$1 under doPrivileged and
 * uses a built-in name when it is unset.
 */
package javax.net.ssl;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory {
    /**
     * provider, spi and algorithm are set only by the constructor and never changed afterward; spi
     * receives all work requests.
     */
    private Provider provider;
    private KeyManagerFactorySpi spi;
    private String algorithm;

    public static final String getDefaultAlgorithm() {
        String algorithm = (String) AccessController.doPrivileged(new KeyManagerFactory$1());
        // An unset security property comes back as null, and the fixed name from decodeText is
        // used instead.
        if (algorithm == null) {
            algorithm = decodeText("");
        }
        return algorithm;
    }

    protected KeyManagerFactory(KeyManagerFactorySpi factorySpi, Provider provider, String algorithm) {
        this.spi = factorySpi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    public final String getAlgorithm() {
        return this.algorithm;
    }

    /**
     * With no provider named, SSLSecurity searches the installed providers in order and uses the
     * first that supplies the type and algorithm.
     */
    public static final KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        try {
            // Element 0 of the returned array is the SPI instance and element 1 the provider it
            // came from.
            Object[] objArr = SSLSecurity.getInstanceByProviderName(algorithm, decodeText(""), (String) null);
            return new KeyManagerFactory((KeyManagerFactorySpi) objArr[0], (Provider) objArr[1], algorithm);
        } catch (NoSuchProviderException e) {
            // A NoSuchProviderException is turned into NoSuchAlgorithmException, so this overload
            // only declares NoSuchAlgorithmException.
            throw new NoSuchAlgorithmException(algorithm + decodeText(""));
        }
    }

    public static final KeyManagerFactory getInstance(String algorithm, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {
        // A null or empty name is rejected before lookup, while a non-empty name of an uninstalled
        // provider makes SSLSecurity throw NoSuchProviderException.
        if (providerName == null || providerName.length() == 0) {
            throw new IllegalArgumentException(decodeText(""));
        }
        Object[] objArr = SSLSecurity.getInstanceByProviderName(algorithm, decodeText(""), providerName);
        return new KeyManagerFactory((KeyManagerFactorySpi) objArr[0], (Provider) objArr[1], algorithm);
    }

    public static final KeyManagerFactory getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // A null Provider object is rejected here rather than being handed to SSLSecurity.
        if (provider == null) {
            throw new IllegalArgumentException(decodeText(""));
        }
        Object[] objArr = SSLSecurity.getInstanceByProvider(algorithm, decodeText(""), provider);
        return new KeyManagerFactory((KeyManagerFactorySpi) objArr[0], (Provider) objArr[1], algorithm);
    }

    public final Provider getProvider() {
        return this.provider;
    }

    /**
     * Both init overloads pass directly to the SPI, so the key store, password or parameters are
     * checked only by the SPI and its exceptions reach the caller unchanged.
     */
    public final void init(KeyStore keystore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this.spi.engineInit(keystore, password);
    }

    public final void init(ManagerFactoryParameters managerFactoryparms) throws InvalidAlgorithmParameterException {
        this.spi.engineInit(managerFactoryparms);
    }

    /**
     * The key managers come straight from the SPI, which decides what it returns before or after
     * init.
     */
    public final KeyManager[] getKeyManagers() {
        return this.spi.engineGetKeyManagers();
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
                    // The five keys repeat by index: index 2 takes key 30, and index 7 takes it
                    // too since 7 % 5 = 2.
                    switch (position%5) {
                        case 0: {
                            key = 84;
                            break;
                        }

                        case 1: {
                            key = 27;
                            break;
                        }

                        case 2: {
                            key = 30;
                            break;
                        }

                        case 3: {
                            key = 125;
                            break;
                        }

                        default: {
                            key = 121;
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

/*
 * Finds and instantiates provider implementations for SSL engine types. getImplClass looks up the
 * class name for a type and algorithm in a Provider's properties, trying an exact key, then any
 * key differing only in case, then an alias entry, and loads it with the provider's class loader.
 * newInstance checks that class against two SPI classes named from the type, creates it with its
 * no-argument constructor and returns it with its provider. The two public entry points either use
 * one given provider or try all installed providers in order.
 */
package javax.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class SSLSecurity {
    private SSLSecurity() {
    }

    /**
     * An exact property match is tried first; only on a miss are all keys scanned with
     * equalsIgnoreCase, so for example a key spelled with different letter case still matches.
     */
    private static String lookupAlgorithm(String name, Provider provider) {
        String algorithm = provider.getProperty(name);
        if (algorithm != null) {
            return algorithm;
        }
        Enumeration ke = provider.keys();
        while (ke.hasMoreElements()) {
            String k = (String) ke.nextElement();
            if (name.equalsIgnoreCase(k)) {
                return provider.getProperty(k);
            }
        }
        // null tells callers no entry exists, and they then try an alias or throw.
        return null;
    }

    private static String lookupAliasedAlgorithm(String algorithm, String type, Provider provider) {
        // The alias entry's value is an alias name, which getImplClass then looks up as type plus
        // alias.
        return lookupAlgorithm(new StringBuffer().append(decodeText("")).append(type).append("").append(algorithm).toString(), provider);
    }

    private static Class getImplClass(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException {
        Class implClass;
        String query = null;
        // The property key is simply the type joined to the algorithm, since the empty string adds
        // nothing.
        String fullName = type + "" + algorithm;
        query = lookupAlgorithm(fullName, provider);
        // Lookup order is direct key, then alias; NoSuchAlgorithmException is thrown only when
        // both give no class name.
        if (query == null) {
            String alias = lookupAliasedAlgorithm(algorithm, type, provider);
            if (alias != null) {
                query = lookupAlgorithm(type + "" + alias, provider);
            }
            if (query == null) {
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(algorithm).toString());
            }
        }
        try {
            ClassLoader loader = provider.getClass().getClassLoader();
            // A null class loader means the provider was loaded by the bootstrap loader, so
            // Class.forName is used instead of calling a method on null.
            if (loader == null) {
                implClass = Class.forName(query);
            } else {
                implClass = loader.loadClass(query);
            }
            return implClass;
        } catch (ClassNotFoundException e) {
            // Both ClassNotFoundException and SecurityException are reported as
            // NoSuchAlgorithmException, with the class name, type and cause message in the text.
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(query).append(decodeText("")).append(type).append(decodeText("")).append(e.getMessage()).toString());
        } catch (SecurityException e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(query).append(decodeText("")).append(type).append(decodeText("")).append(e.getMessage()).toString());
        }
    }

    private static Object[] newInstance(Class impl, String type, Provider provider) throws NoSuchAlgorithmException {
        ClassNotFoundException notFound = null;
        Class spi = null;
        ClassNotFoundException notFound1 = null;
        Class spi1 = null;
        try {
            // Two candidate SPI class names are built from the type; each lookup may fail on its
            // own, and failure is recorded instead of thrown.
            spi = Class.forName(new StringBuffer().append(decodeText("")).append(type).append(decodeText("")).toString());
        } catch (ClassNotFoundException cls) {
            notFound = cls;
        }
        try {
            spi1 = Class.forName(new StringBuffer().append(decodeText("")).append(type).append(decodeText("")).toString());
        } catch (ClassNotFoundException cls) {
            notFound1 = cls;
        }
        // Only when both candidate SPI classes are missing is the lookup treated as failed, and
        // the message joins both causes.
        if (spi1 == null && spi == null) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(notFound.getMessage()).append(decodeText("")).append(notFound1.getMessage()).toString());
        }
        // A missing SPI class is null here, and isSubclassOf returns false for null, so the check
        // then rests on the class that was found.
        if (!isSubclassOf(impl, spi) && !isSubclassOf(impl, spi1)) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(type).append(decodeText("")).append(type).toString());
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor; its instantiation and
            // access errors become NoSuchAlgorithmException below.
            Object instance = impl.newInstance();
            // Element 0 is the new instance and element 1 the provider, the layout
            // KeyManagerFactory and SSLContext index into.
            return new Object[] { instance, provider };
        } catch (InstantiationException e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(type).append(decodeText("")).append(e.getMessage()).toString());
        } catch (IllegalAccessException e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(type).append(decodeText("")).append(e.getMessage()).toString());
        }
    }

    static Object[] getInstanceByProviderName(String algorithm, String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        Class impl = null;
        Provider providerImpl = null;
        // A named provider must be installed, otherwise NoSuchProviderException is thrown before
        // any class lookup.
        if (provider != null) {
            providerImpl = Security.getProvider(provider);
            if (providerImpl == null) {
                throw new NoSuchProviderException(new StringBuffer().append(decodeText("")).append(provider).toString());
            }
            impl = getImplClass(algorithm, type, providerImpl);
        } else {
            Provider[] providers = Security.getProviders();
            boolean found = false;
            // Providers are tried in Security.getProviders order and the loop stops at the first
            // that resolves a class; a NoSuchAlgorithmException from one provider is ignored so
            // the next can be tried.
            for (int i = 0; i < providers.length && !found; i++) {
                try {
                    impl = getImplClass(algorithm, type, providers[i]);
                    found = true;
                    providerImpl = providers[i];
                } catch (NoSuchAlgorithmException e) {
                }
            }
            // found stays false only when every provider failed, or when none are installed, and
            // then one general NoSuchAlgorithmException is thrown.
            if (!found) {
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
            }
        }
        // Instantiation errors come after selection, so a provider whose class loads but cannot be
        // created is not skipped in favour of a later one.
        return newInstance(impl, type, providerImpl);
    }

    static Object[] getInstanceByProvider(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException {
        Class impl = null;
        Provider providerImpl = provider;
        // A given provider is used alone, and its lookup errors reach the caller; null falls back
        // to the same ordered search as getInstanceByProviderName.
        if (provider != null) {
            impl = getImplClass(algorithm, type, provider);
        } else {
            Provider[] providers = Security.getProviders();
            boolean found = false;
            for (int i = 0; i < providers.length && !found; i++) {
                try {
                    impl = getImplClass(algorithm, type, providers[i]);
                    found = true;
                    providerImpl = providers[i];
                } catch (NoSuchAlgorithmException e) {
                }
            }
            if (!found) {
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
            }
        }
        return newInstance(impl, type, providerImpl);
    }

    /**
     * Walks the superclass chain and counts equality as a match; for example with C extending B,
     * isSubclassOf(C, B) returns true on the second step. Interfaces are not followed.
     */
    private static boolean isSubclassOf(Class impl, Class supercls) {
        do {
            if (impl.equals(supercls)) {
                return true;
            }
            impl = impl.getSuperclass();
        } while (impl != null);
        return false;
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
        // Input of two or more characters starts with done set, so the outer loop checks the end
        // before the first character is processed.
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
                    // Index 2 takes key 93, and index 7 takes it again because 7 % 5 = 2.
                    switch (position%5) {
                        case 0: {
                            key = 1;
                            break;
                        }

                        case 1: {
                            key = 72;
                            break;
                        }

                        case 2: {
                            key = 93;
                            break;
                        }

                        case 3: {
                            key = 102;
                            break;
                        }

                        default: {
                            key = 87;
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
            // Only after all count characters have been XORed once is the array turned into the
            // returned String.
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}

/*
 * Resolves an algorithm name and a service kind to a working implementation object by reading
 * provider property tables from java.security.Security. getImpl and getImplForProvider pick the
 * provider: a named one, a given one, or the first in preference order that maps the algorithm.
 * getImplClass finds the class name through findProperty, using an exact key, then a
 * case-insensitive key, then one alias step, and loads that class. createImpl checks the loaded
 * class against a service class and a factory class loaded by name, then builds either a fresh
 * instance or a wrapper. Results are two-element arrays of implementation and provider, and the
 * class keeps no state between calls.
 */
package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class AlgorithmLookup {

    /**
     * Private constructor, since every member is static and no instance is ever needed.
     */
    private AlgorithmLookup() {}

    /**
     * Tries the type as an exact key first, then scans every key with a case-insensitive
     * comparison, so "K.abc" also matches a key "k.ABC". It returns the value of the first match,
     * or null if no key matches.
     */
    private static String findProperty(String type, Provider provider) {
        String impl = provider.getProperty(type);
        if (impl != null) return impl;

        // A Provider's key enumeration order is unspecified, so if several case variants of one
        // key exist, any one of them may be returned.
        Enumeration e = provider.keys();
        String key;
        for (; e.hasMoreElements() ;) {
            key = (String)e.nextElement();
            if (type.equalsIgnoreCase(key)) return provider.getProperty(key);
        }
        return null;
    }

    /**
     * Builds a key from a decoded prefix, the kind and the algorithm, and looks it up the same way
     * as findProperty. getImplClass treats a non-null result as an alias to retry with.
     */
    private static String findAlgorithmProperty(String algorithm, String kind, Provider provider) {
        String type = decodeString("") + kind + "" + algorithm;
        return findProperty(type, provider);
    }

    /**
     * Maps kind plus algorithm to a class name in a single provider and loads that class. It
     * throws NoSuchAlgorithmException when neither the direct key nor the alias gives a class
     * name, or when loading fails.
     */
    private static Class getImplClass(String algorithm, String kind, Provider provider) throws NoSuchAlgorithmException {

        // The key is the plain concatenation of kind and algorithm, so kind "K" and algorithm "A"
        // give the key "KA".
        String type = kind + "" + algorithm;

        String impl = findProperty(type, provider);
        // With no direct entry, one alias step is tried: the alias value replaces the algorithm in
        // the key. An alias that itself points to another alias is not followed further.
        if (impl == null) {
            String aliasAlgorithm = findAlgorithmProperty(algorithm, kind, provider);
            if (aliasAlgorithm != null) {
                type = kind + "" + aliasAlgorithm;
            }

            if (aliasAlgorithm != null) {
                impl = findProperty(type, provider);
            }

            // Reached both when no alias exists and when the alias key has no entry.
            if (impl == null) {
                throw new NoSuchAlgorithmException(decodeString("") + algorithm);
            }
        }

        try {
            Class cls = null;

            // A null class loader means the provider class was loaded by the bootstrap loader.
            ClassLoader cl = provider.getClass().getClassLoader();
            if (cl == null) {
                // no provider class loader: use Class.forName
                cls = Class.forName(impl);
            }
            else {
                // load through the provider's class loader
                cls = cl.loadClass(impl);
            }

            return cls;
        }
        catch (ClassNotFoundException e) {
            // Both ClassNotFoundException and SecurityException become NoSuchAlgorithmException.
            // The search loops in getImpl and getImplForProvider catch only that type, so a
            // provider whose class cannot be loaded is skipped rather than aborting the search.
            throw new NoSuchAlgorithmException(decodeString("") + impl + decodeString("") + kind + decodeString("") + e.getMessage());
        }
        catch (SecurityException s) {
            throw new NoSuchAlgorithmException(decodeString("") + impl + decodeString("") + kind + decodeString("") + s.getMessage());
        }
    }

    /**
     * Loads a service class and a factory class whose names are built from the kind, and requires
     * clazz to descend from at least one of them. A factory descendant is instantiated directly.
     * Otherwise a wrapper chosen by kind is built from the algorithm and provider, and clazz
     * itself is never instantiated.
     */
    private static Object[] createImpl(String algorithm, String kind, Provider provider, Class clazz) throws NoSuchAlgorithmException {

        Class svcClass = null;
        Class factoryClass = null;

        // Each load failure is kept so that, if both loads fail, the thrown message can combine
        // both causes.
        ClassNotFoundException svcCNFE = null;
        ClassNotFoundException factoryCNFE = null;

        try {
            // Load the service class for this kind
            svcClass = Class.forName(decodeString("") + kind + decodeString(""));
        }
        catch (ClassNotFoundException e) {
            svcCNFE = e;
        }

        try {
            // Load the factory class for this kind
            factoryClass = Class.forName(decodeString("") + kind + decodeString(""));
        }
        catch (ClassNotFoundException e) {
            factoryCNFE = e;
        }
        // One successful load is enough. The missing class stays null, and isSubclassOf returns
        // false for a null superclass.
        if (factoryClass == null && svcClass == null) {
            // Service and factory classes don't exist
            throw new NoSuchAlgorithmException(svcCNFE.getMessage() + decodeString("") + factoryCNFE.getMessage());
        }
        // the implementation must extend the factory or the service class
        boolean isFactory = isSubclassOf(clazz, factoryClass);
        // Only the superclass chain is checked, so implementing an interface is not enough to
        // pass.
        if (!isSubclassOf(clazz,svcClass) && !isFactory) {
            throw new NoSuchAlgorithmException(decodeString("") + clazz.getName() + decodeString("") + kind + decodeString("") + kind);
        }

        try {
            Object delegate = null;
            if (!isFactory) {
                // The kind is compared with equals, so case must match exactly. A kind matching
                // none of the three branches throws IllegalStateException, which the catches below
                // do not convert.
                if (kind.equals(decodeString(""))) {
                    delegate = new LegacySSLContextWrapper(algorithm, provider);
                }
                else if (kind.equals(decodeString(""))) {
                    delegate = new LegacyKeyManagerFactoryWrapper(algorithm, provider);
                }
                else if (kind.equals(decodeString(""))) {
                    delegate = new LegacyTrustManagerFactoryWrapper(algorithm, provider);
                }
                else {
                    throw new IllegalStateException(decodeString("") + clazz.getName() + decodeString("") + kind);
                }
            }
            else {
                // Needs an accessible no-argument constructor. InstantiationException and
                // IllegalAccessException are turned into NoSuchAlgorithmException below.
                delegate = clazz.newInstance();
            }
            // Index 0 is the implementation and index 1 the provider; every caller casts in this
            // order.
            return new Object[] {delegate,provider};
        }
        catch (InstantiationException e) {
            throw new NoSuchAlgorithmException(decodeString("") + clazz.getName() + decodeString("") + kind + decodeString("") + e.getMessage());
        }
        catch (IllegalAccessException e) {
            throw new NoSuchAlgorithmException(decodeString("") + clazz.getName() + decodeString("") + kind + decodeString("") + e.getMessage());
        }
    }

    /**
     * A non-null provider name restricts the lookup to that one provider, and an unknown name
     * gives NoSuchProviderException. A null name tries providers in Security.getProviders() order.
     * Only class resolution is attempted per provider: createImpl runs once for the winner, so if
     * it fails, later providers are not tried.
     */
    static Object[] getImpl(String algorithm, String kind, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {

        Class clazz = null;
        Provider provider = null;

        if (providerName != null) {
            provider = Security.getProvider(providerName);
            if (provider == null) {
                throw new NoSuchProviderException(decodeString("") + providerName);
            }
            clazz = getImplClass(algorithm, kind, provider);
        }
        else {
            boolean found = false;
            Provider[] providers = Security.getProviders();
            int i = 0;
            // After a match, the next iteration breaks. For example, with providers P1, P2, P3
            // where P1 fails and P2 succeeds, P3 is never queried.
            for (i = 0; i < providers.length; i++) {
                if (!found) {
                    try {
                        clazz = getImplClass(algorithm,kind,providers[i]);
                        found = true;
                        provider = providers[i];
                    }
                    catch (NoSuchAlgorithmException ex) {
                    }
                }
                else {
                    break;
                }
            }
            // Reached when no provider resolved a class, including when the provider list is
            // empty.
            if (!found) {
                throw new NoSuchAlgorithmException(decodeString("") + algorithm + decodeString(""));
            }
        }

        return createImpl(algorithm,kind,provider,clazz);
    }

    /**
     * Same search as getImpl but takes a Provider object. A non-null provider is used directly,
     * without checking that it is installed in Security, and no name lookup means no
     * NoSuchProviderException.
     */
    static Object[] getImplForProvider(String algorithm, String kind, Provider provider) throws NoSuchAlgorithmException {

        Class clazz = null;

        if (provider != null) {
            clazz = getImplClass(algorithm, kind, provider);
        }
        else {
            boolean found = false;
            Provider[] providers = Security.getProviders();
            int i = 0;
            for (i = 0; i < providers.length; i++) {
                if (!found) {
                    try {
                        clazz = getImplClass(algorithm,kind,providers[i]);
                        found = true;
                        provider = providers[i];
                    }
                    catch (NoSuchAlgorithmException ex) {
                    }
                }
                else {
                    break;
                }
            }
            if (!found) {
                throw new NoSuchAlgorithmException(decodeString("") + algorithm + decodeString(""));
            }
        }

        return createImpl(algorithm,kind,provider,clazz);
    }

    /**
     * Walks from clazz up through getSuperclass and returns true when superclazz is met, which
     * includes clazz itself. A null argument on either side gives false.
     */
    private static boolean isSubclassOf(Class clazz, Class superclazz)
    {
	if (clazz == null || superclazz == null) return false;

        do
        {
          if (clazz.equals(superclazz))
                  return true;
            clazz = clazz.getSuperclass();
        }
        while (clazz != null);

        return false;
    }

    /**
     * Copies the first dst.length elements of src into dst and returns dst. src must have at least
     * that many elements or ArrayIndexOutOfBoundsException is thrown; extra elements of src are
     * ignored.
     */
    static Object[] copyArray(Object[] src, Object[] dst) {
        int i = 0;
        for (i=0; i < dst.length; i++) {
            dst[i] = src[i];
        }
        return dst;
    }

        /**
         *  decodeString
         *  Static method that decodes encoded ascii strings.
         *
         */
    private static String decodeString(String encoded)
    {
      int     index=0;
      char    feyes[];

      feyes = encoded.toCharArray();
      int feyesLength = feyes.length;
      char xorstr=0;

      // the first character is always decoded
      do
      {
        // The key repeats every five characters by index. Index 0, 5 and 10 share the first case,
        // while index 7 uses case 2 because 7 % 5 = 2.
        switch (index%5){
          case 0:
            xorstr = 0x0d;
            break;
          case 1:
            xorstr = 0x47;
            break;
          case 2:
            xorstr = 0x70;
            break;
          case 3:
            xorstr = 0x0f;
            break;
          default:
            xorstr = 0x6d;
            break;
        }
        // XOR is its own inverse, so running the result through the same method again restores the
        // input.
        feyes[index] = (char)(feyes[index] ^ xorstr);
        
        index++;
      }
      while ( index < feyesLength );
      // toCharArray works on a copy, so the caller's string is unchanged and a new String is
      // returned.
      encoded = new String( feyes );
      return encoded;
    }
}

package javax.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class SSLSecurity {
    private SSLSecurity() {
    }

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
        return null;
    }

    private static String lookupAliasedAlgorithm(String algorithm, String type, Provider provider) {
        return lookupAlgorithm(new StringBuffer().append(decodeText("")).append(type).append("").append(algorithm).toString(), provider);
    }

    private static Class getImplClass(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException {
        Class implclass;
        String query = null;
        String real_algorithm = type + "" + algorithm;
        query = lookupAlgorithm(real_algorithm, provider);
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
            ClassLoader customized = provider.getClass().getClassLoader();
            if (customized == null) {
                implclass = Class.forName(query);
            } else {
                implclass = customized.loadClass(query);
            }
            return implclass;
        } catch (ClassNotFoundException e1) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(query).append(decodeText("")).append(type).append(decodeText("")).append(e1.getMessage()).toString());
        } catch (SecurityException e2) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(query).append(decodeText("")).append(type).append(decodeText("")).append(e2.getMessage()).toString());
        }
    }

    private static Object[] getImpl1(Class impl, String algorithm, Provider provider) throws NoSuchAlgorithmException {
        ClassNotFoundException nxclassf = null;
        Class spi = null;
        ClassNotFoundException nxclassf1 = null;
        Class spi1 = null;
        try {
            spi = Class.forName(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
        } catch (ClassNotFoundException cls) {
            nxclassf = cls;
        }
        try {
            spi1 = Class.forName(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
        } catch (ClassNotFoundException cls) {
            nxclassf1 = cls;
        }
        if (spi1 == null && spi == null) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(nxclassf.getMessage()).append(decodeText("")).append(nxclassf1.getMessage()).toString());
        }
        if (!isSubclassOf(impl, spi) && !isSubclassOf(impl, spi1)) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(algorithm).append(decodeText("")).append(algorithm).toString());
        }
        try {
            Object spiobj = impl.newInstance();
            return new Object[] { spiobj, provider };
        } catch (InstantiationException e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(algorithm).append(decodeText("")).append(e.getMessage()).toString());
        } catch (IllegalAccessException e2) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(impl.getName()).append(decodeText("")).append(algorithm).append(decodeText("")).append(e2.getMessage()).toString());
        }
    }

    static Object[] getInstanceByProviderName(String algorithm, String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        Class impl = null;
        Provider provider_impl = null;
        if (provider != null) {
            provider_impl = Security.getProvider(provider);
            if (provider_impl == null) {
                throw new NoSuchProviderException(new StringBuffer().append(decodeText("")).append(provider).toString());
            }
            impl = getImplClass(algorithm, type, provider_impl);
        } else {
            Provider[] providers = Security.getProviders();
            boolean find = false;
            for (int i = 0; i < providers.length && !find; i++) {
                try {
                    impl = getImplClass(algorithm, type, providers[i]);
                    find = true;
                    provider_impl = providers[i];
                } catch (NoSuchAlgorithmException nsae_impl) {
                }
            }
            if (!find) {
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
            }
        }
        return getImpl1(impl, type, provider_impl);
    }

    static Object[] getInstanceByProvider(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException {
        Class impl = null;
        Provider provider_impl = provider;
        if (provider != null) {
            impl = getImplClass(algorithm, type, provider);
        } else {
            Provider[] providers = Security.getProviders();
            boolean find = false;
            for (int i = 0; i < providers.length && !find; i++) {
                try {
                    impl = getImplClass(algorithm, type, providers[i]);
                    find = true;
                    provider_impl = providers[i];
                } catch (NoSuchAlgorithmException nsae_impl) {
                }
            }
            if (!find) {
                throw new NoSuchAlgorithmException(new StringBuffer().append(decodeText("")).append(algorithm).append(decodeText("")).toString());
            }
        }
        return getImpl1(impl, type, provider_impl);
    }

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
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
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
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}

package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class of credentials caches, with factory methods for obtaining them.
 */
public abstract class CredentialsCache {
    /*
     * The instance of the credentials cache.
     */
    static CredentialsCache instance = null;
    private static boolean initFlag = Boolean.getBoolean(decodeString(""));
    static String defaultName;

    public static CredentialsCache getCache(PrincipalName principal) {
        return FileCredentialsCache.load(principal, null);
    }

    public static CredentialsCache getCacheByName(String name) {
        if ((name.length() >= 5) && name.substring(0, 5).equalsIgnoreCase(decodeString("")))
            return FileCredentialsCache.load(null, name.substring(5));

        return FileCredentialsCache.load(null, name);
    }

    public static CredentialsCache getCacheByNameForPrincipal(PrincipalName principal,
            String name) {
        if ((name != null) && (name.length() >= 5)
                && name.regionMatches(true, 0, decodeString(""), 0, 5))
            return FileCredentialsCache.load(principal, name.substring(5));
        return FileCredentialsCache.load(principal, name);
    }

    public static CredentialsCache getDefaultCache() {
        return FileCredentialsCache.loadDefault();
    }

    public static CredentialsCache readCache(PrincipalName principal,
            InputStream stream) throws IOException, KrbException {
        return new StreamCredentialsCache(principal, stream);
    }

    public static CredentialsCache getCacheFromFile(PrincipalName principal,
            String name) {
        if ((name.length() >= 5) && name.regionMatches(true, 0, decodeString(""), 0, 5))
            return FileCredentialsCache.create(principal, name.substring(5));
        return FileCredentialsCache.create(principal, name);
    }

    public static CredentialsCache getCacheForPrincipal(PrincipalName principal) {
        return FileCredentialsCache.createDefault(principal);
    }

    public static String getDefaultCacheName() {
        return CredentialsCache.defaultName;
    }

    /**
     * Gets the primary principal for this CredentialsCache.
     */
    abstract public PrincipalName getPrincipal();

    /**
     * Adds a credential entry.
     */
    abstract public void addCredential(CredentialsEntry entry);

    /**
     * Saves the cache.
     */
    public abstract void save() throws IOException, KrbException;

    /**
     * Returns the credential entries of this cache.
     */
    abstract public CredentialsEntry[] getCredentials();

    /**
     * Returns a credential entry of this cache.
     */
    abstract public CredentialsEntry getCredentialsEntry();

    /**
     * Attempts to find the credential of the server in the credentials cache.
     *
     * @param server
     *            The name of the server to find the credential for.
     * @param realm
     *            The realm of the server.
     */
    public abstract CredentialsEntry findCredential(PrincipalName server,
            Realm realm);

    abstract public CredentialsEntry acquireCredential(LoginOptions option,
            PrincipalName client, Realm realm);

    /**
     * Destroy all the tickets.
     */
    abstract public void destroy();

    private static String decodeString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, n = ca.length; i < n; i++) {
            char c = ca[i];
            int j = i % 5;
            int k = (j == 0) ? 124 : (j == 1) ? 96 : (j == 2) ? 70 : (j == 3) ? 26 : 83;
            ca[i] = (char) (c ^ k);
        }
        return new String(ca);
    }

    public static int state;
}

/*
 * Keeps caches of Authenticator objects, one cache per id, held in a shared static table so that
 * an authenticator seen before can be detected. getOrCreate returns the registered cache for an
 * id, or creates and registers one. add stores authenticators, containsAuthenticator looks them
 * up, and destroy empties the cache and drops it from the table. When a cache holds more than MAX
 * entries, add first prunes entries whose time is no longer within clock skew. Failures in these
 * operations are rethrown as GSSException with FAILURE status.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.internal.Authenticator;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ietf.jgss.GSSException;

class AuthenticatorCache extends Hashtable {

    /**
     * Entry count above which add prunes expired entries. It is set once by the static block
     * below.
     */
    private static int MAX = 32;

    /**
     * Maps each id to its cache. The constructor registers itself here and destroy removes it
     * again.
     */
    private static final Hashtable masterCache = new Hashtable();

    private String id = null;

    private Debug debug = new Debug();

    static {

        Integer iMax = null;

        try {
            // Any exception, or a null result, leaves MAX at 32. A value below 1, such as 0, is
            // also reset to 32.
            iMax = (Integer) AccessController.doPrivileged(new IntegerPropertyAction());
        } catch (Exception e) {
            iMax = null;
        }

        if (iMax != null) {
            MAX = iMax.intValue();
        }

        if (MAX < 1) {
            MAX = 32;
        }
    }

    private AuthenticatorCache(String id) {
        this.id = id;
        masterCache.put(id, this);
    }

    static AuthenticatorCache getOrCreate(String id) throws GSSException {

        if (id == null) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode(""));
        }
        AuthenticatorCache cache = null;
        // A miss creates a cache whose constructor puts it into masterCache, so a later call with
        // the same id returns this same object.
        cache = (AuthenticatorCache) masterCache.get(id);
        if (cache == null) {
            cache = new AuthenticatorCache(id);
        }
        return cache;
    }

    synchronized void add(Authenticator authenticator) throws GSSException {
        if (authenticator == null) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode(""));
        }
        // Pruning runs only when the size exceeds MAX. With MAX at 32, for example, the add that
        // finds 33 entries prunes first. The new entry is stored even if nothing expired, so the
        // cache can grow past MAX.
        if (size() > MAX) {
            removeExpired();
        }
        try {
            // The key is built from this cache and the authenticator. If an equal key is already
            // present, put replaces its value.
            AuthenticatorKey key = new AuthenticatorKey(this, authenticator);
            put(key, authenticator);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    synchronized boolean containsAuthenticator(Authenticator authenticator)
            throws GSSException {
        try {
            // This is true only if an equal key was stored by add and has not since been pruned or
            // cleared.
            AuthenticatorKey key = new AuthenticatorKey(this, authenticator);
            return containsKey(key);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    synchronized void destroy() throws GSSException {
        try {
            clear();
            masterCache.remove(id);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    String getId() {
        return id;
    }

    private void removeExpired() throws GSSException {
        try {
            int removed = 0;
            int oldSize = size();
            Enumeration enum1 = null;
            for (enum1 = keys(); enum1.hasMoreElements();) {
                AuthenticatorKey key = (AuthenticatorKey) enum1.nextElement();
                Authenticator auth = (Authenticator) get(key);
                // An entry is dropped once its authenticator's time falls outside clock skew.
                // Entries still within skew stay.
                if (!auth.getTime().inClockSkew()) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, decode(""));
                    remove(key);
                    removed++;
                }
            }
            if (removed > 0) {
                debug.out(Debug.OPTS_CAT_CONTEXT, decode("") + oldSize + decode("")
                        + size());
            }
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0,
                    decode("") + e.toString());
        }
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the index modulo 5, so index 7 takes the case 2 mask. Each
            // character is XORed on its own, so the length is kept.
            switch (i % 5) {
            case 0:
                mask = 108;
                break;
            case 1:
                mask = 87;
                break;
            case 2:
                mask = 108;
                break;
            case 3:
                mask = 97;
                break;
            default:
                mask = 51;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}

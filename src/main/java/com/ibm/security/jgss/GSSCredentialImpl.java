/*
 * Keeps one mechanism credential element per mechanism and usage in a hashtable keyed by
 * CredentialKey. Elements are created through the manager, and the name, lifetime, usage and
 * mechanism queries answer by scanning the keys. The constructors either fill the table through
 * add or wrap a single element, with Kerberos 5 used when no mechanism is given. Every query and
 * every add first checks that dispose has not run. After dispose, those calls fail with NO_CRED,
 * while dispose itself may be called again.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The implementation of org.ietf.jgss.GSSCredential: a set of
 * mechanism credential elements, one for each mechanism and usage,
 * kept under a CredentialKey (RFC 2853, 7.3).
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager;
    /**
     * Maps each CredentialKey to its GSSCredentialSpi. The credential's equals and hashCode are
     * taken from this table.
     */
    private Hashtable elements = new Hashtable();
    private boolean disposed = false;
    private Debug debug = new Debug();

    // credential for the default principal of the default mechanism
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // A null name means add creates no name element for the mechanism credential.
        this(manager, null, GSSCredential.DEFAULT_LIFETIME,
             (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
                      Oid mech, int usage) throws GSSException {
        this(manager, name, lifetime,
             mech == null ? null : new Oid[] { mech }, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
                      Oid[] mechs, int usage) throws GSSException {
        this.manager = manager;
        // A null or empty mechs array defaults to Kerberos 5. Each mechanism gets one element,
        // with the same lifetime used for initiating and accepting.
        if (mechs == null || mechs.length == 0)
            mechs = new Oid[] { GSSManagerImpl.getKrb5MechType() };
        // A mechanism listed twice makes its second add fail with DUPLICATE_ELEMENT when it builds
        // an equal key.
        for (int i = 0; i < mechs.length; i++)
            add(name, lifetime, lifetime, mechs[i], usage);
    }

    // wraps a single mechanism element (a delegated credential)
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element)
        throws GSSException {
        this.manager = manager;
        // The usage is derived from what the element can do: both gives INITIATE_AND_ACCEPT,
        // initiating only gives INITIATE_ONLY, and anything else gives ACCEPT_ONLY.
        int usage = element.isInitiatorCredential()
            ? (element.isAcceptorCredential() ? INITIATE_AND_ACCEPT : INITIATE_ONLY)
            : ACCEPT_ONLY;
        elements.put(new CredentialKey(this, element.getMechanism(), usage), element);
    }

    public void dispose() throws GSSException {
        if (disposed)
            return;
        // Every element is disposed before the table is cleared. The flag makes a repeated call
        // return at once.
        for (Enumeration e = elements.elements(); e.hasMoreElements();)
            ((GSSCredentialSpi) e.nextElement()).dispose();
        elements.clear();
        disposed = true;
    }

    public GSSName getName() throws GSSException {
        checkState();
        // When there are several elements, hashtable order decides whose name is used. The result
        // is null when there are no elements or that element has no name.
        GSSCredentialSpi element = firstElement(null);
        return element == null || element.getName() == null
            ? null : manager.createName(element.getName());
    }

    public GSSName getName(Oid mech) throws GSSException {
        checkState();
        GSSCredentialSpi element = firstElement(mech);
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return manager.createName(element.getName());
    }

    public int getRemainingLifetime() throws GSSException {
        checkState();
        // The result starts at INDEFINITE_LIFETIME and takes the minimum over all elements, each
        // judged by its key's usage. For example, an initiator at 300 and an acceptor at 600 give
        // 300. With no elements, the result stays INDEFINITE_LIFETIME.
        int lifetime = INDEFINITE_LIFETIME;
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            CredentialKey key = (CredentialKey) e.nextElement();
            GSSCredentialSpi element = (GSSCredentialSpi) elements.get(key);
            int l = key.usage == ACCEPT_ONLY ? element.getAcceptLifetime()
                : key.usage == INITIATE_ONLY ? element.getInitLifetime()
                : Math.min(element.getInitLifetime(), element.getAcceptLifetime());
            lifetime = Math.min(lifetime, l);
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        checkState();
        // An initiate-only element is preferred, and the combined-usage element is the fallback.
        GSSCredentialSpi element = getCred(mech, INITIATE_ONLY);
        if (element == null)
            element = getCred(mech, INITIATE_AND_ACCEPT);
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return element.getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        checkState();
        // An accept-only element is preferred, and the combined-usage element is the fallback.
        GSSCredentialSpi element = getCred(mech, ACCEPT_ONLY);
        if (element == null)
            element = getCred(mech, INITIATE_AND_ACCEPT);
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return element.getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        checkState();
        boolean init = false, accept = false;
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            int usage = ((CredentialKey) e.nextElement()).usage;
            // Any key other than ACCEPT_ONLY can initiate, and any other than INITIATE_ONLY can
            // accept. So separate INITIATE_ONLY and ACCEPT_ONLY keys combine to
            // INITIATE_AND_ACCEPT, and an empty table yields ACCEPT_ONLY.
            init |= usage != ACCEPT_ONLY;
            accept |= usage != INITIATE_ONLY;
        }
        return init && accept ? INITIATE_AND_ACCEPT
            : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public int getUsage(Oid mech) throws GSSException {
        checkState();
        boolean init = false, accept = false;
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            CredentialKey key = (CredentialKey) e.nextElement();
            if (!key.mechanism.equals(mech))
                continue;
            init |= key.usage != ACCEPT_ONLY;
            accept |= key.usage != INITIATE_ONLY;
        }
        // No key for the mechanism means the mechanism is not part of this credential.
        if (!init && !accept)
            throw new GSSException(GSSException.BAD_MECH);
        return init && accept ? INITIATE_AND_ACCEPT
            : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public Oid[] getMechs() throws GSSException {
        checkState();
        Vector mechs = new Vector();
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            Oid mech = ((CredentialKey) e.nextElement()).mechanism;
            // A mechanism stored under several usages is listed once.
            if (!mechs.contains(mech))
                mechs.add(mech);
        }
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime,
                    Oid mech, int usage) throws GSSException {
        checkState();
        // A null mechanism means Kerberos 5, just as in getCred.
        if (mech == null)
            mech = GSSManagerImpl.getKrb5MechType();
        CredentialKey key = new CredentialKey(this, mech, usage);
        // A key already present is refused with DUPLICATE_ELEMENT before any name or element is
        // created.
        if (elements.containsKey(key))
            throw new GSSException(GSSException.DUPLICATE_ELEMENT, 0,
                                   key.toString());
        GSSNameSpi nameElement = null;
        if (name != null) {
            // Names from other implementations are rebuilt through the manager from their string
            // and name type.
            GSSNameImpl gssName = (GSSNameImpl) (name instanceof GSSNameImpl
                ? name : manager.createName(name.toString(),
                                            name.getStringNameType()));
            nameElement = gssName.getMechName(mech);
            // When the name has no element for this mechanism yet, it is canonicalized for the
            // mechanism first.
            if (nameElement == null)
                nameElement = ((GSSNameImpl) gssName.canonicalize(mech)).getMechName(mech);
        }
        GSSCredentialSpi element = manager.createMechCredential(nameElement,
            initLifetime, acceptLifetime, usage, mech);
        debug.out(Debug.OPTS_CAT_CREDENTIAL, key.toString());
        elements.put(key, element);
    }

    public boolean equals(Object another) {
        if (this == another)
            return true;
        if (!(another instanceof GSSCredentialImpl))
            return false;
        return elements.equals(((GSSCredentialImpl) another).elements);
    }

    public int hashCode() {
        return elements.hashCode();
    }

    /**
     * Returns the element for the mechanism and usage, or null.
     */
    GSSCredentialSpi getCred(Oid mech, int usage) {
        // The lookup key is built with this credential as owner, in the same way add builds the
        // keys it stores.
        if (mech == null)
            mech = GSSManagerImpl.getKrb5MechType();
        return (GSSCredentialSpi) elements.get(new CredentialKey(this, mech, usage));
    }

    private GSSCredentialSpi firstElement(Oid mech) {
        for (Enumeration e = elements.keys(); e.hasMoreElements();) {
            CredentialKey key = (CredentialKey) e.nextElement();
            // Hashtable key order is not defined, so which matching element is returned first is
            // not fixed.
            if (mech == null || key.mechanism.equals(mech))
                return (GSSCredentialSpi) elements.get(key);
        }
        return null;
    }

    private void checkState() throws GSSException {
        if (disposed)
            throw new GSSException(GSSException.NO_CRED, 0,
                                   "credential disposed");
    }

    /**
     * Gives other classes in the package access to a credential's Debug instance.
     */
    static Debug debugOf(GSSCredentialImpl owner) {
        return owner.debug;
    }

    /**
     * Gives readable usage names; any value other than the three constants is shown with its
     * number.
     */
    static String usageName(int usage) {
        switch (usage) {
        case INITIATE_AND_ACCEPT: return "INITIATE_AND_ACCEPT";
        case INITIATE_ONLY: return "INITIATE_ONLY";
        case ACCEPT_ONLY: return "ACCEPT_ONLY";
        default: return "unknown usage " + usage;
        }
    }
}

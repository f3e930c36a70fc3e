/*
 * Keeps an ordered list of provider entries in front of one built-in Kerberos factory, which the
 * constructor creates under privilege, and answers mechanism queries from both. Lookups walk the
 * list front to back and fall back to the Kerberos factory last. getMechs merges every provider's
 * Oids without duplicates and then adds Kerberos. getMechsForName filters that set through
 * getNamesForMech, which goes through getMechanismFactory. Adding a provider first reads its
 * mechanisms, so one that cannot list any throws before it enters the list.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms that a GSSManagerImpl knows: the Kerberos mechanism
 * of this provider, and the providers that a caller adds at the front
 * or the end (RFC 2853, 7.1 addProviderAtFront/addProviderAtEnd).
 */
class MechRegistry {

    /**
     * Last-resort factory for lookups, and its Oid is the mechanism used when getMechanismFactory
     * gets null.
     */
    private final MechanismFactory krb5Factory;
    /**
     * ProviderMechanism entries in lookup order, so entries added at the front take precedence
     * over everything after them.
     */
    private final LinkedList providers = new LinkedList();

    MechRegistry() throws GSSException {
        try {
            krb5Factory = (MechanismFactory)
                AccessController.doPrivileged(new ProviderInstantiationAction(this));
        } catch (PrivilegedActionException e) {
            // The cause inside the PrivilegedActionException, not the wrapper, supplies the
            // BAD_MECH message.
            throw new GSSException(GSSException.BAD_MECH, 0,
                                   e.getException().toString());
        }
    }

    Oid[] getMechs() {
        Vector mechs = new Vector();
        // Example: a front provider offering A and B and an end provider offering B and C give A,
        // B, C, then Kerberos unless a provider already listed it.
        for (Iterator i = providers.iterator(); i.hasNext();) {
            try {
                Oid[] oids = ((ProviderMechanism) i.next()).getMechOids();
                for (int j = 0; oids != null && j < oids.length; j++)
                    if (!mechs.contains(oids[j]))
                        mechs.add(oids[j]);
            } catch (GSSException e) {
                // a provider without mechanisms adds none
            }
        }
        Oid krb5 = krb5Factory.getMechanismOid();
        if (krb5 != null && !mechs.contains(krb5))
            mechs.add(krb5);
        return (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }

    Oid[] getMechsForName(Oid nameType) {
        Oid[] mechs = getMechs();
        Vector result = new Vector();
        for (int i = 0; i < mechs.length; i++) {
            try {
                // A mechanism whose factory is missing makes getNamesForMech throw BAD_MECH, and
                // that mechanism is simply left out of the result.
                if (nameType.containedIn(getNamesForMech(mechs[i])))
                    result.add(mechs[i]);
            } catch (GSSException e) {
                // skip a mechanism that cannot answer
            }
        }
        return (Oid[]) result.toArray(new Oid[result.size()]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mech);
        if (factory == null)
            throw new GSSException(GSSException.BAD_MECH);
        return factory.getNameTypes();
    }

    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(provider, mech);
        // Called only for its exception: an entry whose mechanisms cannot be read throws here, and
        // the list stays unchanged.
        entry.getMechOids();
        providers.addFirst(entry);
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(provider, mech);
        entry.getMechOids();
        providers.addLast(entry);
    }

    /**
     * Returns the factory of the first provider that supports the
     * mechanism, else this provider's own Kerberos factory, else null.
     */
    MechanismFactory getMechanismFactory(Oid mech) {
        // A null Oid means the Kerberos mechanism, but providers are still searched first, so one
        // of them can supply a different factory for it.
        if (mech == null)
            mech = krb5Factory.getMechanismOid();
        for (Iterator i = providers.iterator(); i.hasNext();) {
            try {
                MechanismFactory factory =
                    ((ProviderMechanism) i.next()).getMechanismFactory(mech);
                if (factory != null)
                    return factory;
            } catch (GSSException e) {
                // try the next provider
            }
        }
        // The null check covers a Kerberos factory whose Oid is null, which leaves mech null after
        // the substitution above.
        if (mech != null && mech.equals(krb5Factory.getMechanismOid()))
            return krb5Factory;
        return null;
    }
}

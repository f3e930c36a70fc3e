package com.ibm.security.jgss;

import java.security.Provider;
import java.util.Enumeration;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Reads the mechanisms that a provider offers from its property
 * names: GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX followed by the
 * mechanism Oid, as PrivilegedRegistrar enters them.
 */
final class MechanismLookup {

    private MechanismLookup() {
    }

    /**
     * Returns the mechanisms of the provider, or null if it has none.
     */
    static Oid[] getMechanisms(Provider provider) {
        Vector mechs = new Vector();
        for (Enumeration e = provider.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // A provider may hold keys that are not Strings; they are skipped.
            if (!(key instanceof String))
                continue;
            String name = (String) key;
            if (!name.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
                continue;
            try {
                // The rest of the name must parse as an Oid; other entries sharing the prefix are
                // skipped.
                Oid mech = new Oid(name.substring(
                    GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                if (!mechs.contains(mech))
                    mechs.add(mech);
            } catch (GSSException notAnOid) {
                // another kind of provider entry
            }
        }
        // Null rather than an empty array when the provider has no such entries.
        return mechs.isEmpty() ? null : (Oid[]) mechs.toArray(new Oid[mechs.size()]);
    }
}

package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class is a sub-class of the standard GSS-API
 * GSSManager class; it performs the standard functions of
 * GSSManager - that is, returning the implementations of the
 * top level abstract factories provided in this package, plus
 * methods dealing with mechanism-specific operations.
 *
 * @see org.ietf.jgss.GSSManager
 */

public class GSSManagerImpl extends GSSManager {

    /**
     * The Kerberos v5 GSS-API mechanism Oid
     */
    static public Oid MECH_TYPE_KRB5;

    /**
     * The KRB5 Mechanism Oid as referenced in the Kerberos RFC1510
     */
    static public Oid MECH_TYPE_KRB5_RFC1510;

    /**
     * The SPKM-1 mechanism Oid
     */
    static public Oid MECH_TYPE_SPKM1;

    /**
     * The SPKM-2 mechanism Oid
     */
    static public Oid MECH_TYPE_SPKM2;

    /**
     * The SPNEGO P-Mechanism
     */
    static public Oid MECH_TYPE_SPNEGO;


    static {

        try {
            MECH_TYPE_KRB5 =
                new Oid(decodeString(""));
            MECH_TYPE_KRB5_RFC1510 =
                new Oid(decodeString(""));
            MECH_TYPE_SPKM1 =
                new Oid(decodeString(""));
            MECH_TYPE_SPKM2 =
                new Oid(decodeString(""));
            MECH_TYPE_SPNEGO =
                new Oid(decodeString(""));

        } catch (Exception e) {

            (new Debug()).out(Debug.OPTS_CAT_CREDENTIAL,
                              decodeString("") + e);
        }
    }


    /**
     * The prefix of the provider property names.
     */

    static public final String GSS_PROVIDER_PROPERTY_PREFIX =
                               "";

    /**
     * The length of <code>GSS_PROVIDER_PROPERTY_PREFIX</code> in characters.
     */

    static public final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
                     GSS_PROVIDER_PROPERTY_PREFIX.length();

    private MechRegistry registry = null;

    /**
     * Creates a new instance of the GSS framework using one of the
     * loaded mechanism providers.
     * @exception GSSException may be thrown.
     */
    public GSSManagerImpl() throws GSSException {
        registry = new MechRegistry();


    }

    /**
     * Determines the mechanisms supported by this GSS-API implementation.
     * @return an array of Oid objects corresponding to the mechanisms
     *         supported by this GSS-API implementation.
     */
    public Oid [] getMechs() {

        return registry.getMechs();
    }

    /**
     * Returns a set of mechanisms (Oids) that support the specified name type.
     * @param nameType the Oid of the name type being inquired.
     * @return an array of Oid objects corresponding to the mechanisms
     *         that support the specified name type.
     */
    public Oid [] getMechsForName(Oid nameType) {
        return registry.getMechsForName(nameType);
    }

    /**
     * Returns a set of name types supported by a specific mechanism.
     * @param mech the Oid of the mechanism being inquired.
     * @return an array of the names supported by mech.
     * @exception GSSException may be thrown.
     */
    public Oid [] getNamesForMech(Oid mech) throws GSSException {
        return registry.getNamesForMech(mech);
    }

    /**
     * Converts a contiguous string name to a GSSName object
     * corresponding to this GSS-API implementation.
     * @param nameStr the name to be imported.
     * @param nameType the Oid for the type of the name in nameStr.
     * @return a GSSName object for the contiguous string name.
     * @exception GSSException may be thrown.
     */
    public GSSName createName(String nameStr, Oid nameType)
        throws GSSException {
        return new GSSNameImpl(this, nameStr, nameType);
    }

    /**
     * Converts a contiguous byte name to a GSSName object
     * corresponding to this GSS-API implementation.
     * @param nameBytes the name to be imported.
     * @param nameType the Oid for the type of the name in nameBytes.
     * @return a GSSName object for the contiguous byte name.
     * @exception GSSException may be thrown.
     */
    public GSSName createName(byte [] nameBytes, Oid nameType)
        throws GSSException {
        return new GSSNameImpl(this, nameBytes, nameType);
    }

    /**
     * Converts a contiguous string name to a GSSName object
     * corresponding to this GSS-API implementation.
     * @param name the name to be imported.
     * @param nameType the Oid for the type of the name in name.
     * @param mech the Oid for the mechanism that should create the
     *        GSSName object.
     * @return a GSSName object for the contiguous string name.
     * @exception GSSException may be thrown.
     */
    public GSSName createName(String name, Oid nameType, Oid mech)
        throws GSSException {
        return new GSSNameImpl(this, name, nameType, mech);
    }

    /**
     * Converts a contiguous byte name to a GSSName object
     * corresponding to this GSS-API implementation.
     * @param name the name to be imported.
     * @param nameType the Oid for the type of the name in name.
     * @param mech the Oid of the mechanism that should create the
     *        GSSName object.
     * @return a GSSName object for the contiguous byte name.
     * @exception GSSException may be thrown.
     */
    public GSSName createName(byte [] name, Oid nameType, Oid mech)
        throws GSSException {
        return new GSSNameImpl(this, name, nameType, mech);
    }

    /**
     * Creates a credential for the default principal.
     * @param usage GSSCredential.INITIATE_AND_ACCEPT,
     *              GSSCredential.INITIATE_ONLY,
     *              or GSSCredential.ACCEPT_ONLY.
     * @return a new credential.
     * @exception GSSException may be thrown.
     */
    public GSSCredential createCredential(int usage)
        throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    /**
     * Creates a credential that contains mechanism-specific
     * credential elements for a single mechanism Oid.
     * @param name the name of the principal whose credential should be acquired.
     * @param lifetime the number of seconds that credentials should remain
     *                 valid.
     * @param mech the Oid of the desired mechanism.
     * @param usage GSSCredential.INITIATE_AND_ACCEPT,
     *                 GSSCredential.INITIATE_ONLY,
     *                 or GSSCredential.ACCEPT_ONLY.
     * @return a credential for the specified mechanism.
     * @exception GSSException may be thrown.
     */
    public GSSCredential createCredential(GSSName name, int lifetime,
                                          Oid mech, int usage)
        throws GSSException {

        return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }

    /**
     * Creates a credential that contains mechanism-specific credential
     * mechanism elements for a given name, for multiple mechanism Oids.
     * @param name the name of the principal whose credential should be acquired.
     * @param lifetime the number of seconds that credentials should remain
     *                 valid.
     * @param mechs the Oid's of the desired mechanisms.
     * @param usage usage GSSCredential.INITIATE_AND_ACCEPT,
     *                    GSSCredential.INITIATE_ONLY,
     *                    or GSSCredential.ACCEPT_ONLY.
     * @return a credential for the specified mechanisms.
     * @exception GSSException may be thrown.
     */
    public GSSCredential createCredential(GSSName name, int lifetime,
                                          Oid [] mechs, int usage)
        throws GSSException {
        return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
    }

    /**
     * Creates a context for the given peer and mechanism.
     * @param peer the name of the target peer.
     * @param mech the Oid of the desired mechanism.
     * @param myCred the GSSCredential for the context initiator.
     * @param lifetime the number of seconds for which the context will remain valid.
     * @return a GSSContext structure to be used to establish a
     *         security context.
     * @exception GSSException may be thrown.
     */
    public GSSContext createContext(GSSName peer, Oid mech,
                                    GSSCredential myCred, int lifetime)
        throws GSSException {
        return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    /**
     * Creates a GSSContext to receive a context
     * @param myCred the GSSCredential for the context acceptor.
     * @return a GSSContext corresponding to the created context.
     * @exception GSSException may be thrown.
     */
    public GSSContext createContext(GSSCredential myCred)
        throws GSSException {
        return new GSSContextImpl(this, myCred);
    }

    /**
     * Creates a context from an exported context token.
     * @param interProcessToken an exported context.
     * @return a GSSContext corresponding to the passed in exported context.
     * @exception GSSException may be thrown.
     */
    public GSSContext createContext(byte [] interProcessToken)
        throws GSSException {
        return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Supplies this manager with a provider of a cryptographic mechanism.
     * This is added to the front of the currently known set of providers.
     * @param provider a <code>Provider</code>.
     * @param mech an Oid corresponding to a supported mechanism.
     * @exception GSSException may be thrown.
     */
    public void addProviderAtFront(Provider provider, Oid mech)
                                   throws GSSException {
        registry.addProviderAtFront(provider, mech);
    }

    /**
     * Supplies this manager with a provider of a cryptographic mechanism.
     * This is added to the end of the currently known set of providers.
     * @param provider a <code>Provider</code>.
     * @param mech an Oid corresponding to a supported mechanism.
     * @exception GSSException may be thrown.
     */
    public void addProviderAtEnd(Provider provider, Oid mech)
                                 throws GSSException {

        registry.addProviderAtEnd(provider, mech);
    }


    /* Other mechanism specific methods */

    /**
     * Tells whether credentials are to be taken only from the Subject.
     */
    public static boolean useSubjectCredsOnly() {

        // Read the setting through a privileged action
        String subCredOnly = (String)
            AccessController.doPrivileged(new SystemPropertyReader());

        // if the property is not set, or set to true then return true
        // in all other cases return false
        if (subCredOnly == null) {
            return true;
        } else {
            return (new Boolean(subCredOnly)).booleanValue();
        }
    }


    /**
     * Retrieves the Krb5 Mechanism oid
     */
    static final Oid getKrb5MechType() {
        return MECH_TYPE_KRB5;
    }


    MechanismFactory getMechFactory(Oid mech) {
        return registry.getMechanismFactory(mech);
    }


    /**
     * Converts a string name into a mechanism level name
     * using the factory of the given mechanism.
     * @param name an instance of String class.
     * @param nameType the Oid for the type of the name.
     * @param mech an Oid specifying the mechanism type.
     * @return an instance of GSSNameSpi.
     * @exception GSSException may be thrown.
     */
    GSSNameSpi createNameSpi(String name, Oid nameType, Oid mech)
         throws GSSException {

        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getNameElement(name, nameType);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getNameElement(name, nameType);
        }
    }


    /**
     * Converts a byte array name into a mechanism level name
     * using the factory of the given mechanism.
     * @param name an byte[] array.
     * @param nameType the Oid for the type of the name.
     * @param mech an Oid specifying the mechanism type.
     * @return an instance of GSSNameSpi.
     * @exception GSSException may be thrown.
     */
    GSSNameSpi createNameSpi(byte[] name, Oid nameType, Oid mech)
        throws GSSException {

        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getNameElement(name, nameType);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getNameElement(name, nameType);
        }
    }


    /**
     * Creates a mechanism level credential element
     * using the factory of the given mechanism.
     * @param mech Oid of the mechanism.
     * @exception GSSException may be thrown.
     * @return the credential element.
     */
    public GSSCredentialSpi createMechCredential(GSSNameSpi name, int initLifetime,
        int acceptLifetime, int usage, Oid mech) throws GSSException {

        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getCredentialElement(name, initLifetime, acceptLifetime, usage);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getCredentialElement(name, initLifetime, acceptLifetime, usage);
        }
    }


    /**
     * Creates a mechanism level context
     * using the factory of the given mechanism.
     * @param peerName an instance of GSSNameSpi class.
     * @param myInitCred an instance of GSSCredentialSpi class.
     * @param lifetime the lifetime of the context to be instantiated.
     * @param mech Oid of the mechanism.
     * @exception GSSException may be thrown.
     * @return the mechanism context.
     */
    public GSSContextSpi createMechContext(GSSNameSpi peerName,
        GSSCredentialSpi myInitCred, int lifetime, Oid mech)
        throws GSSException {

        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getMechanismContext(peerName, myInitCred, lifetime);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getMechanismContext(peerName, myInitCred, lifetime);
        }
    }


    /**
     * Creates a mechanism level context
     * using the factory of the given mechanism.
     * @param acceptorCred an instance of GSSCredentialSpi class.
     * @param mech Oid of the mechanism.
     * @exception GSSException may be thrown.
     * @return the mechanism context.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi acceptorCred, Oid mech)
        throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getMechanismContext(acceptorCred);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getMechanismContext(acceptorCred);
        }
    }


    /**
     * Creates a mechanism level context
     * using the factory of the given mechanism.
     * @param interProcessToken a context token from another process.
     * @param mech Oid of the mechanism.
     * @exception GSSException may be thrown.
     * @return the mechanism context.
     */
    public GSSContextSpi createMechContext(byte[] interProcessToken, Oid mech)
        throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (Debug.controlFlag)
            return factory.getMechanismContext(interProcessToken);
        else {
            if (factory == null)
                throw new GSSException(GSSException.BAD_MECH, 0,
                    decodeString("")
                    + mech);
            else
                return factory.getMechanismContext(interProcessToken);
        }
    }


    /**
     * Factory method for creating GSSNameImpl objects
     * from mechanism level GSSNameSpi elements.
     * @param mechName an instance of GSSNameSpi class.
     * @return a new GSSNameImpl object.
     */
    public GSSNameImpl createName(GSSNameSpi mechName) throws GSSException {
        return new GSSNameImpl(this, mechName);
    }


    /**
     * Factory method for creating GSSCredentialImpl objects
     * from mechanism level GSSCredentialSpi elements.
     * @param mechElement an instance of GSSCredentialSpi class.
     */
    GSSCredentialImpl wrapCredential(GSSCredentialSpi mechElement)
        throws GSSException {
        return new GSSCredentialImpl(this, mechElement);
    }

    // XORs every character with a repeating five-value key
    private static String decodeString(String value) {
        char [] strChars = value.toCharArray();
        int strChars_length = strChars.length;
        int i = 0;
        do {
            int k = strChars[i];
            switch (i%5) {
              case 0: k ^= 6; break;
              case 1: k ^= 22; break;
              case 2: k ^= 125; break;
              case 3: k ^= 33; break;
              default: k ^= 49; break;
            }
            strChars[i] = (char)k;
            i++;
        } while (i < strChars_length);
        return new String(strChars);
    }


}

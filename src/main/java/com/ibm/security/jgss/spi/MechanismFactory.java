package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory of a GSS-API mechanism: it creates the mechanism's
 * name, credential and context elements.
 */
public interface MechanismFactory {

    /** Returns the Oid of the mechanism. */
    public Oid getMechanismOid();

    /** Returns the name types that the mechanism supports. */
    public Oid[] getNameTypes() throws GSSException;

    /**
     * Acquires a credential element for the given name.
     * @param name the principal, or null for the default one
     * @param initLifetime the requested initiator lifetime in seconds
     * @param acceptLifetime the requested acceptor lifetime in seconds
     * @param usage GSSCredential.INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
        int initLifetime, int acceptLifetime, int usage) throws GSSException;

    /** Creates a name element from a printable name. */
    public GSSNameSpi getNameElement(String nameStr, Oid nameType)
        throws GSSException;

    /** Creates a name element from a byte name. */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException;

    /** Creates an initiator's context element. */
    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
        GSSCredentialSpi myInitiatorCred, int lifetime) throws GSSException;

    /** Creates an acceptor's context element. */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
        throws GSSException;

    /** Creates a context element from an exported context token. */
    public GSSContextSpi getMechanismContext(byte[] exportedContext)
        throws GSSException;
}

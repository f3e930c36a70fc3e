package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism level credential element that GSSCredentialImpl
 * holds for each mechanism and usage (RFC 2853, 6.3).
 */
public interface GSSCredentialSpi {

    /** Returns the provider of the mechanism. */
    public Provider getProvider();

    /** Releases the credential element. */
    public void dispose() throws GSSException;

    /** Returns the principal name of the credential element. */
    public GSSNameSpi getName() throws GSSException;

    /** Returns the remaining lifetime in seconds for initiating contexts. */
    public int getInitLifetime() throws GSSException;

    /** Returns the remaining lifetime in seconds for accepting contexts. */
    public int getAcceptLifetime() throws GSSException;

    /** Tells whether the element can initiate contexts. */
    public boolean isInitiatorCredential() throws GSSException;

    /** Tells whether the element can accept contexts. */
    public boolean isAcceptorCredential() throws GSSException;

    /** Returns the Oid of the mechanism. */
    public Oid getMechanism();
}

package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism level name element that a mechanism factory creates
 * and that GSSNameImpl holds for each mechanism (RFC 2853, 6.2).
 */
public interface GSSNameSpi {

    /** Returns the mechanism-specific part of the exported name token. */
    public byte[] export() throws GSSException;

    /** Returns the Oid of the mechanism this name element belongs to. */
    public Oid getMechanism();

    /** Returns the printable form of the name. */
    public String toString();

    /** Returns the name type of the printable form. */
    public Oid getStringNameType();

    /** Tells whether this is an anonymous name. */
    public boolean isAnonymousName();
}

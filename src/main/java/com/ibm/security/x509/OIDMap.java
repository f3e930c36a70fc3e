/*
 * Builds a fixed table from prefixed extension names to object identifiers once, during class
 * initialization; getOID only reads it afterwards.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the names of certificate extensions ("x509.info.extensions.BasicConstraints", ...) to
 * their object identifiers.
 */
public class OIDMap
{
    /**
     * Every key carries this prefix, so callers must pass the full name, such as
     * x509.info.extensions.KeyUsage.
     */
    private static final String PREFIX = "x509.info.extensions.";

    /**
     * Written only in the static initializer below.
     */
    private static final Map nameToOID = new HashMap();

    static
    {
        // Each row pairs a short extension name with its dotted identifier text.
        String[][] map = {
            { "SubjectAlternativeName", "2.5.29.17" },
            { "KeyUsage", "2.5.29.15" },
            { "BasicConstraints", "2.5.29.19" },
            { "CRLDistributionPoints", "2.5.29.31" },
            { "CertificatePolicies", "2.5.29.32" },
            { "AuthorityKeyIdentifier", "2.5.29.35" },
            { "PolicyConstraints", "2.5.29.36" },
            { "ExtKeyUsage", "2.5.29.37" },
            { "InhibitAnyPolicy", "2.5.29.54" },
        };
        try
        {
            for (int i = 0; i < map.length; i++)
                nameToOID.put(PREFIX + map[i][0], new ObjectIdentifier(map[i][1]));
        }
        catch (IOException e)
        {
            // A malformed entry makes the class fail to initialize rather than leave a partial
            // table.
            throw new ExceptionInInitializerError(e);
        }
    }

    private OIDMap()
    {
    }

    /** The OID of the named extension, or null for a name that is not known. */
    public static ObjectIdentifier getOID(String name)
    {
        // HashMap lookup is exact and case-sensitive, so "keyusage" is not found.
        return (ObjectIdentifier) nameToOID.get(name);
    }
}

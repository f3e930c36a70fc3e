/*
 * Reads each PolicyInformation of the sequence into a Vector at construction, and get hands out
 * that Vector.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * CertificatePolicies ::= SEQUENCE OF PolicyInformation. Attribute "cert_policies": a Vector of
 * PolicyInformation.
 */
public class CertificatePoliciesExtension extends Extension
{
    /**
     * Filled only by the constructor.
     */
    private final Vector policies = new Vector();

    public CertificatePoliciesExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        DerInputStream in = getValue().getData();
        // Elements are kept in encoding order.
        while (in.available() > 0)
            policies.add(new PolicyInformation(in.getDerValue()));
    }

    public Object get(String name) throws IOException
    {
        // The same Vector is returned on every call, not a copy, so changes by the caller persist.
        if (name.equalsIgnoreCase("cert_policies"))
            return policies;
        throw unknownAttribute(name);
    }
}

/*
 * Reads the sequence of key purpose OIDs into a Vector at construction, and get returns it under
 * one attribute name.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId (OIDs). Attribute "extkeyusage": a Vector of
 * ObjectIdentifier.
 */
public class ExtKeyUsageExtension extends Extension
{
    private final Vector usages = new Vector();

    public ExtKeyUsageExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        DerInputStream in = getValue().getData();
        // Each element of the sequence is read with getOID, in encoding order.
        while (in.available() > 0)
            usages.add(in.getOID());
    }

    public Object get(String name) throws IOException
    {
        // Returns the Vector itself, not a copy, so changes by the caller persist.
        if (name.equalsIgnoreCase("extkeyusage"))
            return usages;
        throw unknownAttribute(name);
    }
}

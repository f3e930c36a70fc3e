/*
 * Decodes the single INTEGER of the extension value at construction and returns it under the
 * attribute "value".
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;

/**
 * InhibitAnyPolicy ::= SkipCerts (INTEGER). Attribute "value" (BigInteger).
 */
public class InhibitAnyPolicyExtension extends Extension
{
    private final BigInteger skipCerts;

    public InhibitAnyPolicyExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        // A BigInteger keeps any encoded size without overflow or narrowing.
        skipCerts = getValue().getBigInteger();
    }

    public Object get(String name) throws IOException
    {
        if (name.equalsIgnoreCase("value"))
            return skipCerts;
        throw unknownAttribute(name);
    }
}

package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;

/**
 * DeltaCRLIndicator ::= BaseCRLNumber (INTEGER): the number of the base CRL that a delta CRL
 * updates. Attribute "value" (BigInteger).
 */
public class DeltaCRLIndicatorExtension extends Extension
{
    private final BigInteger baseCRLNumber;

    public DeltaCRLIndicatorExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        // Read as a BigInteger, so a CRL number of any length is kept whole.
        baseCRLNumber = getValue().getBigInteger();
    }

    public Object get(String name) throws IOException
    {
        // Only "value" is an attribute; any other name, in any case, is an IOException.
        if (name.equalsIgnoreCase("value"))
            return baseCRLNumber;
        throw unknownAttribute(name);
    }
}

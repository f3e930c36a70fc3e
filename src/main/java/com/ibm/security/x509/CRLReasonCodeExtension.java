package com.ibm.security.x509;

import java.io.IOException;

/**
 * CRLReason ::= ENUMERATED, the reason a CRL entry gives for the revocation. Attribute
 * "reason" (Integer).
 */
public class CRLReasonCodeExtension extends Extension
{
    private final int reason;

    public CRLReasonCodeExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        // getEnumerated requires the ENUMERATED tag, so a value tagged INTEGER is an IOException.
        reason = getValue().getEnumerated();
    }

    public Object get(String name) throws IOException
    {
        if (name.equalsIgnoreCase("reason"))
            return Integer.valueOf(reason);
        throw unknownAttribute(name);
    }
}

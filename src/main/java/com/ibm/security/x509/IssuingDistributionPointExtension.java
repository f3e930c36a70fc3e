package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * IssuingDistributionPoint ::= SEQUENCE { distributionPoint [0] OPTIONAL,
 * onlyContainsUserCerts [1] BOOLEAN DEFAULT FALSE, onlyContainsCACerts [2] BOOLEAN DEFAULT FALSE,
 * onlySomeReasons [3] ReasonFlags OPTIONAL, indirectCRL [4] BOOLEAN DEFAULT FALSE, ... }, a
 * critical CRL extension. Attributes "user_certs_only" and "ca_certs_only" (Boolean) and
 * "reasons" (ReasonFlags, null when the CRL covers all reasons).
 */
public class IssuingDistributionPointExtension extends Extension
{
    private boolean userCertsOnly = false;
    private boolean caCertsOnly = false;
    private ReasonFlags reasons;

    public IssuingDistributionPointExtension(byte[] value) throws IOException
    {
        // Always marked critical; the constructor takes no criticality.
        super(Boolean.TRUE, value);
        DerInputStream in = getValue().getData();
        // Fields [0], [4] and any other tag are passed over silently. A repeated field keeps its
        // last value.
        while (in.available() > 0)
        {
            DerValue v = in.getDerValue();
            // These fields are implicitly tagged, so the context tag is swapped for BOOLEAN before
            // decoding.
            if (v.isContextSpecific((byte) 1) || v.isContextSpecific((byte) 2))
            {
                boolean userField = v.isContextSpecific((byte) 1);
                v.resetTag(DerValue.tag_Boolean);
                if (userField)
                    userCertsOnly = v.getBoolean();
                else
                    caCertsOnly = v.getBoolean();
            }
            else if (v.isContextSpecific((byte) 3))
            {
                // The same swap for BIT STRING. Without a [3] field, reasons stays null, meaning
                // all reasons.
                v.resetTag(DerValue.tag_BitString);
                reasons = new ReasonFlags(v.getUnalignedBitString());
            }
        }
    }

    public Object get(String name) throws IOException
    {
        if (name.equalsIgnoreCase("user_certs_only"))
            return Boolean.valueOf(userCertsOnly);
        if (name.equalsIgnoreCase("ca_certs_only"))
            return Boolean.valueOf(caCertsOnly);
        if (name.equalsIgnoreCase("reasons"))
            return reasons;
        throw unknownAttribute(name);
    }
}

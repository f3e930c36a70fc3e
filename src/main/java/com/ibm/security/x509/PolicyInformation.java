/*
 * Decodes one certificate-policy entry from DER. It reads the policy OID first. Only if bytes
 * remain does it read a sequence, turning each element into a platform PolicyQualifierInfo and
 * keeping them in encoding order.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.PolicyQualifierInfo;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * PolicyInformation ::= SEQUENCE { policyIdentifier OID, policyQualifiers SEQUENCE OF
 * PolicyQualifierInfo OPTIONAL }.
 */
public class PolicyInformation
{
    private final ObjectIdentifier policyIdentifier;
    private final Set policyQualifiers = new LinkedHashSet();

    public PolicyInformation(DerValue value) throws IOException
    {
        DerInputStream in = value.getData();
        policyIdentifier = in.getOID();
        if (in.available() > 0)
        {
            DerInputStream qualifiers = in.getDerValue().getData();
            // Each element is passed with its tag and length, since PolicyQualifierInfo parses a
            // whole DER value; a malformed element throws IOException out of the constructor.
            while (qualifiers.available() > 0)
                policyQualifiers.add(new PolicyQualifierInfo(qualifiers.getDerValue().toByteArray()));
        }
    }

    public ObjectIdentifier getPolicyIdentifier()
    {
        return policyIdentifier;
    }

    /** The qualifiers, as java.security.cert.PolicyQualifierInfo; empty when there are none. */
    public Set getPolicyQualifiers()
    {
        return policyQualifiers;
    }
}

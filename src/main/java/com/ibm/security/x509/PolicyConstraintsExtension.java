/*
 * Reads the two optional implicitly tagged skip counts at construction and reports them through
 * get.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * PolicyConstraints ::= SEQUENCE { requireExplicitPolicy [0] SkipCerts OPTIONAL,
 * inhibitPolicyMapping [1] SkipCerts OPTIONAL }. Attributes "require" and "inhibit" (Integer,
 * Integer.MAX_VALUE when absent).
 */
public class PolicyConstraintsExtension extends Extension
{
    /**
     * These defaults stay when the matching field is absent.
     */
    private int require = Integer.MAX_VALUE;
    private int inhibit = Integer.MAX_VALUE;

    public PolicyConstraintsExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        DerInputStream in = getValue().getData();
        // Fields are handled by their tags, whatever order they arrive in.
        while (in.available() > 0)
        {
            DerValue v = in.getDerValue();
            boolean requireField = v.isContextSpecific((byte) 0);
            // Any tag other than [0] or [1] fails the whole extension.
            if (!requireField && !v.isContextSpecific((byte) 1))
                throw new IOException("PolicyConstraints, invalid tag");
            // The fields are implicitly tagged, so the tag is reset to INTEGER before getInteger
            // will read the content.
            v.resetTag(DerValue.tag_Integer);
            // A repeated tag overwrites the value read earlier.
            if (requireField)
                require = v.getInteger();
            else
                inhibit = v.getInteger();
        }
    }

    public Object get(String name) throws IOException
    {
        if (name.equalsIgnoreCase("require"))
            return Integer.valueOf(require);
        if (name.equalsIgnoreCase("inhibit"))
            return Integer.valueOf(inhibit);
        throw unknownAttribute(name);
    }
}

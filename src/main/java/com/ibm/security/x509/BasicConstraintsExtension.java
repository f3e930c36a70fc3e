/*
 * Decodes the extension value once in the constructor into two fields, and get reports them under
 * its two attribute names.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * BasicConstraints ::= SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
 * Attributes "is_ca" (Boolean) and "path_len" (Integer, Integer.MAX_VALUE when absent).
 */
public class BasicConstraintsExtension extends Extension
{
    private boolean ca = false;
    /**
     * These defaults stand whenever the encoding leaves a field out.
     */
    private int pathLen = Integer.MAX_VALUE;

    public BasicConstraintsExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        DerInputStream in = getValue().getData();
        // cA is optional with a default, so it is read only when the next tag is BOOLEAN;
        // otherwise the first element, if any, is the path length.
        if (in.available() > 0 && in.peekByte() == DerValue.tag_Boolean)
            ca = in.getDerValue().getBoolean();
        // Whatever element remains is read as the pathLenConstraint integer.
        if (in.available() > 0)
            pathLen = in.getInteger();
    }

    public Object get(String name) throws IOException
    {
        if (name.equalsIgnoreCase("is_ca"))
            return Boolean.valueOf(ca);
        if (name.equalsIgnoreCase("path_len"))
            return Integer.valueOf(pathLen);
        throw unknownAttribute(name);
    }
}

/*
 * Reads the sequence of distribution points into an array once, at construction, and get returns
 * that array.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CRLDistributionPoints ::= SEQUENCE OF DistributionPoint. Attribute "distribution_pts": a
 * DistributionPoint[].
 */
public class CRLDistributionPointsExtension extends Extension
{
    private final DistributionPoint[] points;

    public CRLDistributionPointsExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        // Collects the points first because their count is not known until the sequence has been
        // read.
        List list = new ArrayList();
        DerInputStream in = getValue().getData();
        // Each element of the outer sequence is handed whole to DistributionPoint, which reads its
        // tagged fields.
        while (in.available() > 0)
            list.add(new DistributionPoint(in.getDerValue()));
        // An empty sequence yields a zero-length array, not null.
        points = (DistributionPoint[]) list.toArray(new DistributionPoint[list.size()]);
    }

    public Object get(String name) throws IOException
    {
        // Returns the internal array itself, so changes by the caller show up in later calls.
        if (name.equalsIgnoreCase("distribution_pts"))
            return points;
        throw unknownAttribute(name);
    }
}

package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * DistributionPoint ::= SEQUENCE { distributionPoint [0] DistributionPointName OPTIONAL,
 * reasons [1] ReasonFlags OPTIONAL, cRLIssuer [2] GeneralNames OPTIONAL }, with
 * DistributionPointName ::= CHOICE { fullName [0] GeneralNames, nameRelativeToCRLIssuer [1] RDN }.
 * The fields are decoded when asked for.
 */
public class DistributionPoint
{
    private DerValue name;
    private DerValue reasons;
    private DerValue issuer;

    public DistributionPoint(DerValue value) throws IOException
    {
        DerInputStream in = value.getData();
        // Fields may come in any order. A repeated tag keeps the last one, and any tag other than
        // [0], [1] or [2] rejects the whole point.
        while (in.available() > 0)
        {
            DerValue v = in.getDerValue();
            if (v.isContextSpecific((byte) 0))
                name = v;
            else if (v.isContextSpecific((byte) 1))
                reasons = v;
            else if (v.isContextSpecific((byte) 2))
                issuer = v;
            else
                throw new IOException("DistributionPoint, invalid tag");
        }
    }

    /** The full name as GeneralNames; null when absent or given relative to the CRL issuer. */
    public Object getName() throws IOException, GeneralNamesException
    {
        if (name == null)
            return null;
        // The [0] field is explicitly tagged, so its contents are the inner CHOICE element. Only
        // [0] fullName becomes GeneralNames; a [1] relative name gives null.
        DerValue choice = new DerValue(name.getDataBytes());
        return choice.isContextSpecific((byte) 0) ? new GeneralNames(choice) : null;
    }

    /** The reasons the point covers, or null when it covers all. */
    public ReasonFlags getReasons() throws IOException
    {
        if (reasons == null)
            return null;
        // The [1] tag replaces the BIT STRING tag, so the value is rebuilt with that tag around
        // the same contents before the bits are read.
        DerValue bits = new DerValue(DerValue.tag_BitString, reasons.getDataBytes());
        return new ReasonFlags(bits.getUnalignedBitString());
    }

    /** The names of the CRL issuer, or null when the certificate's issuer issues the CRL. */
    public GeneralNames getIssuer() throws IOException, GeneralNamesException
    {
        return issuer == null ? null : new GeneralNames(issuer);
    }
}

package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A certificate or CRL extension: its criticality and the DER encoding of its value. The value
 * may also be given still wrapped in the OCTET STRING of the extension's encoding, as
 * X509Extension.getExtensionValue returns it; the wrapper is then removed. Subclasses decode
 * the value and hand out its parts by attribute name through get.
 */
public class Extension
{
    protected boolean critical;
    protected byte[] extensionValue;

    protected Extension(Boolean critical, Object value) throws IOException
    {
        // A null value or one of another type is rejected before the criticality is read. A null
        // critical fails in booleanValue.
        if (!(value instanceof byte[]))
            throw new IOException("Illegal argument type");
        this.critical = critical.booleanValue();
        extensionValue = (byte[]) value;
        // A value whose first byte is the OCTET STRING tag is taken as wrapped and replaced by the
        // string's contents; an empty array is kept as it is.
        if (extensionValue.length > 0 && extensionValue[0] == DerValue.tag_OctetString)
            extensionValue = new DerValue(extensionValue).getOctetString();
    }

    public boolean isCritical()
    {
        return critical;
    }

    /** The extension's value, decoded. */
    protected DerValue getValue() throws IOException
    {
        // Decoded anew on each call, so subclasses read from a fresh DerValue each time.
        return new DerValue(extensionValue);
    }

    /** Thrown by get for a name the extension does not have. */
    protected static IOException unknownAttribute(String name)
    {
        return new IOException("Attribute name not recognized: " + name);
    }
}

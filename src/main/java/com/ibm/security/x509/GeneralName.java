package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One GeneralName: the context tag gives its form. A directory name is held as an X500Name;
 * rfc822Name, dNSName and uniformResourceIdentifier as their text; the other forms as their
 * encoded contents.
 */
public class GeneralName implements GeneralNameInterface
{
    private final int type;
    private X500Name directoryName;
    private String text;
    private byte[] contents;
    private boolean constructed;

    /** Reads a GeneralName from its DER value ([n] tagged). */
    public GeneralName(DerValue value) throws IOException
    {
        if (!value.isContextSpecific())
            throw new IOException("GeneralName, not context specific");
        // The low five bits of the tag give the form, e.g. 0x82 gives 2 (dNSName) and 0xA4 gives 4
        // (directoryName).
        type = value.getTag() & 0x1f;
        constructed = value.isConstructed();
        // The raw contents are kept for every form, so encode can write back the bytes that were
        // read.
        contents = value.getDataBytes();
        switch (type)
        {
        case NAME_DIRECTORY:
            // A directory name is explicitly tagged, so the Name is the first element inside the
            // tag.
            directoryName = new X500Name(value.getData().getDerValue());
            break;
        case NAME_RFC822:
        case NAME_DNS:
        case NAME_URI:
            text = new String(contents, "ASCII");
            break;
        default:
            break;
        }
    }

    public int getType()
    {
        return type;
    }

    /** Writes the tagged DER GeneralName; a directory name is explicitly tagged. */
    public void encode(DerOutputStream out) throws IOException
    {
        // The original constructed flag and contents are reused, so a name that was read is
        // written out with the same bytes.
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, constructed, (byte) type), contents);
    }

    /** The name as text: the DN, address or URI; other forms as the hex of their contents. */
    public String toString()
    {
        if (directoryName != null)
            return directoryName.toString();
        if (text != null)
            return text;
        StringBuffer sb = new StringBuffer();
        if (type == NAME_IP)
        {
            for (int i = 0; i < contents.length; i++)
                sb.append(i > 0 ? "." : "").append(contents[i] & 0xff);
            return sb.toString();
        }
        // Two lowercase hex digits per byte, e.g. 0x0F gives "0f"; empty contents give "".
        for (int i = 0; i < contents.length; i++)
            sb.append(Character.forDigit((contents[i] >> 4) & 0xf, 16)).append(Character.forDigit(contents[i] & 0xf, 16));
        return sb.toString();
    }
}

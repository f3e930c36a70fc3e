package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * GeneralNames: a SEQUENCE OF GeneralName, read from its DER value. The value may also be the
 * OCTET STRING that X509Certificate.getExtensionValue returns around an extension such as
 * SubjectAltName, or an implicitly tagged field holding the names.
 */
public class GeneralNames
{
    private final List names = new ArrayList();

    public GeneralNames(DerValue value) throws GeneralNamesException
    {
        try
        {
            // A value wrapped as in getExtensionValue is unwrapped first; any other tag, a context
            // tag included, is read directly as the sequence.
            if (value.getTag() == DerValue.tag_OctetString)
                value = new DerValue(value.getOctetString());
            DerInputStream in = value.getData();
            while (in.available() > 0)
                names.add(new GeneralName(in.getDerValue()));
        }
        catch (IOException e)
        {
            // Every decoding failure, an unknown tag included, is reported as a
            // GeneralNamesException.
            throw new GeneralNamesException("Invalid GeneralNames: " + e.getMessage());
        }
    }

    /**
     * The first name of the given form (a GeneralNameInterface NAME_ constant), or null when
     * there is none; a number that is no form is a GeneralNamesException.
     */
    public GeneralName getGeneralName(int type) throws GeneralNamesException
    {
        // Only 0 to 8 are forms; a type in range with no matching name gives null rather than an
        // exception.
        if (type < GeneralNameInterface.NAME_ANY || type > GeneralNameInterface.NAME_OID)
            throw new GeneralNamesException("No GeneralName form " + type);
        for (int i = 0; i < names.size(); i++)
        {
            GeneralName name = (GeneralName) names.get(i);
            if (name.getType() == type)
                return name;
        }
        return null;
    }
}

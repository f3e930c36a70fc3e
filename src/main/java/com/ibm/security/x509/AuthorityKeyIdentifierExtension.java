package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { keyIdentifier [0] KeyIdentifier OPTIONAL,
 * authorityCertIssuer [1] GeneralNames OPTIONAL, authorityCertSerialNumber [2] INTEGER OPTIONAL }.
 * Attribute KEY_ID: the KeyIdentifier; asking for it when it is absent is an IOException.
 */
public class AuthorityKeyIdentifierExtension extends Extension
{
    public static final String KEY_ID = "key_id";

    private KeyIdentifier keyId;

    public AuthorityKeyIdentifierExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        // Elements may come in any order. Ones other than [0] are skipped, and if [0] repeats, the
        // last one is kept.
        DerInputStream in = getValue().getData();
        while (in.available() > 0)
        {
            DerValue v = in.getDerValue();
            // The implicit [0] holds the key identifier octets directly, so only the primitive
            // form (tag 0x80) is taken.
            if (v.isContextSpecific((byte) 0) && !v.isConstructed())
                keyId = new KeyIdentifier(v.getDataBytes());
        }
    }

    public Object get(String name) throws IOException
    {
        if (!name.equalsIgnoreCase(KEY_ID))
            throw unknownAttribute(name);
        if (keyId == null)
            throw new IOException("AuthorityKeyIdentifier holds no key identifier");
        return keyId;
    }
}

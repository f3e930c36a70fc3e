/*
 * Reads the bit string at construction and answers each named bit as a Boolean through get.
 */
package com.ibm.security.x509;

import com.ibm.security.util.BitArray;

import java.io.IOException;

/**
 * KeyUsage ::= BIT STRING; each named bit is an attribute of type Boolean.
 */
public class KeyUsageExtension extends Extension
{
    /**
     * The order is the bit numbering: index i names bit i, so key_certsign is bit 5.
     */
    private static final String[] NAMES = { "digital_signature", "non_repudiation", "key_encipherment",
        "data_encipherment", "key_agreement", "key_certsign", "crl_sign", "encipher_only", "decipher_only" };

    private final BitArray bits;

    public KeyUsageExtension(Boolean critical, Object value) throws IOException
    {
        super(critical, value);
        bits = getValue().getUnalignedBitString();
    }

    public Object get(String name) throws IOException
    {
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name))
                return Boolean.valueOf(i < bits.length() && bits.get(i));
        throw unknownAttribute(name);
    }
}

package com.ibm.security.x509;

/**
 * KeyIdentifier ::= OCTET STRING, identifying a public key.
 */
public class KeyIdentifier
{
    private final byte[] octetString;

    public KeyIdentifier(byte[] octetString)
    {
        // Copied on the way in and out, so no caller can change the held bytes. A null argument
        // fails here.
        this.octetString = octetString.clone();
    }

    public byte[] getIdentifier()
    {
        return octetString.clone();
    }
}

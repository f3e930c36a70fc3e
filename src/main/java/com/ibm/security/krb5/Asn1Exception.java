package com.ibm.security.krb5;

/**
 * Signals a fault in the ASN.1 DER encoding of a Kerberos message.
 */
public class Asn1Exception extends KrbException {

    /**
     * code is a Kerberos error number, handed to KrbException unchanged.
     */
    public Asn1Exception(int code) {
        super(code);
    }
}

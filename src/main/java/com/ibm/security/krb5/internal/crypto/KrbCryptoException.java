package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    public static int flag;
    public static int controlFlag;

    /**
     * Creates an cryptography exception object with an error message.
     *
     * @param what the detailed error message.
     */
    public KrbCryptoException(String what) {
        super(what);
    }
}

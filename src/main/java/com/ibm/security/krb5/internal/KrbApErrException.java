package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KrbApErrException extends KrbException {

    public KrbApErrException(int i) {
        super(i);
    }

    public KrbApErrException(int i, String s) {
        super(i, s);
    }
}

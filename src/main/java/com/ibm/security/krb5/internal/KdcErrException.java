package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KdcErrException extends KrbException {

    public KdcErrException(int i) {
        super(i);
    }

    public KdcErrException(int i, String s) {
        super(i, s);
    }
}

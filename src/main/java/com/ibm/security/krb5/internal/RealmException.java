package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class RealmException extends KrbException {

    public RealmException(int i) {
        super(i);
    }

    public RealmException(int i, String s) {
        super(i, s);
    }
}

/*
 * Signals a realm error, handing its numeric code and optional message to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class RealmException extends KrbException {

    public RealmException(int code) {
        super(code);
    }

    public RealmException(int code, String message) {
        super(code, message);
    }
}

/*
 * Signals an application-exchange error, such as code 39 from Ticket, handing its code and message
 * to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KrbApErrException extends KrbException {

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String message) {
        super(code, message);
    }
}

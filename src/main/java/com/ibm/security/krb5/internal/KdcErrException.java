/*
 * Signals a KDC error, handing its numeric code and optional message to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KdcErrException extends KrbException {

    public KdcErrException(int code) {
        super(code);
    }

    public KdcErrException(int code, String message) {
        super(code, message);
    }
}

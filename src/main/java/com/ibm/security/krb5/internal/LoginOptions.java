package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.internal.util.KerberosFlags;

/**
 * The ticket options a login asks for (the KDC option bits of RFC 4120
 * 5.4.1: forwardable, proxiable, renewable ...) that a cached ticket's
 * flags must match.
 */
public class LoginOptions extends KerberosFlags {

    /**
     * Thirty-two bits, the minimum width of the KDCOptions bit string.
     */
    public LoginOptions() {
        super(32);
    }
}

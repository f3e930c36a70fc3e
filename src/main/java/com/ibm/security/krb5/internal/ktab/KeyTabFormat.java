package com.ibm.security.krb5.internal.ktab;

/**
 * The versions of the MIT key table file: 0x0501 (the realm counted as a
 * component, no name type) and 0x0502, both big-endian.
 */
public interface KeyTabFormat {
    /**
     * 1281 is 0x0501 and 1282 is 0x0502.
     */
    int KEYTAB_VERSION_1 = 1281;
    int KEYTAB_VERSION_2 = 1282;
}

/*
 * Privileged action whose run returns the value of one system property; the property name comes
 * from xorString, and the constructor stores a ServiceName.
 */
package com.ibm.security.krb5.internal;

import java.security.PrivilegedAction;

class ServiceNameProperty implements PrivilegedAction
{
	private final ServiceName serviceName;

	ServiceNameProperty(final ServiceName serviceName)
	{
		this.serviceName = serviceName;
	}

	public Object run()
	{
		return System.getProperty(xorString(""));
	}

	private static String xorString(String string) {
	    final char[] ca = string.toCharArray();

        for (int i = 0, n = ca.length; i < n; i++) {
            // Uses the same index-mod-5 XOR scheme, with keys 35, 6, 26, 27 and 9.
            ca[i] = (char) (ca[i] ^ ((i % 5 == 0) ? 35 : ((i % 5 == 1) ? 6 : ((i % 5 == 2) ? 26 : ((i % 5 == 3) ? 27 : 9)))));
        }

        return new String(ca);
    }
}

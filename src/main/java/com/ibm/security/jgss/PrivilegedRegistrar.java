package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * This class registers the Kerberos mechanism entry in the
 * IBMJGSSProvider with system privileges.
 */
class PrivilegedRegistrar implements PrivilegedAction {

    private final IBMJGSSProvider provider;      

    PrivilegedRegistrar(IBMJGSSProvider provider) {
	this.provider = provider;
    }

    /**
     * Puts the mechanism entry into the provider.
     */
    public Object run() {
	provider.put(decode("") +
		       GSSManagerImpl.MECH_TYPE_KRB5,
		       decode(""));		     
	return null;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 37;
                break;
            case 1:
                key = 79;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 24;
                break;
            default:
                key = 112;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}

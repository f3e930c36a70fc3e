/*
 * Privileged action that reads an integer system property.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class IntegerPropertyAction implements PrivilegedAction
{

    public Object run()
    {
        // Returns null when the property is absent or not a valid decimal integer.
        return Integer.getInteger(decodeString(""));
    }
    
   // Undoes the five-character XOR mask applied to string constants
   private static String decodeString(String encStr) {
		char ca[] = encStr.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			ca[i] = (char)(ca[i] ^ (i%5==0? 'Y' : i%5==1? 0x7 : i%5==2? 0x7 : i%5==3? '0' : 'v'));
			i++;
		} while (i < n);
	 	return new String(ca);
	}
}

/*
 * Builds the lookup key that identifies an authenticator in an AuthenticatorCache, from its client
 * principal, its timestamp and its microsecond field. When checkMode is 0, hashCode and equals
 * both rely on that string.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;

import org.ietf.jgss.GSSException;

class AuthenticatorKey
{
    private final AuthenticatorCache owner;
    String key;

    AuthenticatorKey(AuthenticatorCache owner, Authenticator authenticator)
        throws GSSException
    {
        this.owner = owner;
        try {
            // Cloned so that filling in the realm below leaves the authenticator's own principal
            // unchanged.
            PrincipalName client = (PrincipalName)
                authenticator.getClient().clone();
            if (Krb5MechFactory.checkMode == 0) {
	            // A principal without a realm takes the authenticator's realm, so the same client
	            // keys the same way whether or not the realm was set on it.
	            if (client.getRealm() == null) {
	                client.setRealm(authenticator.getRealm());
	            }
                key = client.toString() + "" +
                    authenticator.getTime().getTime() + "" +
                    authenticator.getMicroSeconds();
            }
        } catch (Exception e){
            // Any failure while building the key, such as a missing client or time, is reported as
            // a GSS FAILURE with the cause text.
            throw new GSSException(GSSException.FAILURE, 0, 
                decodeString("") + e.toString());
        }
    }
    
    public int hashCode()
    {
        return key.hashCode();
    }
    
    /**
     * With checkMode 0, two keys are equal only when their key strings match; with any other mode
     * every AuthenticatorKey equals every other.
     */
    public boolean equals(Object authenticatorKey)
    {
        boolean isKey = authenticatorKey instanceof AuthenticatorKey;
        if (Krb5MechFactory.checkMode == 0) {
            if (isKey){
                return key.equals(((AuthenticatorKey) authenticatorKey).key);
            }
            return false;
        }
        return isKey;

    }
    
   // Undoes the five-character XOR mask applied to string constants
   private static String decodeString(String encStr) {
		char ca[] = encStr.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			ca[i] = (char)(ca[i] ^ (i%5==0? 'F' : i%5==1? 0x1F : i%5==2? 'f' : i%5==3? '"' : 0xF));
			i++;
		} while (i < n);
	 	return new String(ca);
	}
}

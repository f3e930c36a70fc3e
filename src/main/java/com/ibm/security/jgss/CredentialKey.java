/*
 * Identifies a credential element by its mechanism OID and usage, so that two keys built from
 * equal mechanisms and usages compare equal and hash alike and can serve as map keys. Both equals
 * and hashCode go through one string formed from the mechanism's text and the usage number. The
 * owning credential is kept only to reach its debug output when a comparison fails.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.Oid;

/**
 * This class is the key of a credential element, made of
 * mechanism and usage.
 */

class CredentialKey  {

    private final GSSCredentialImpl owner;

    Oid mechanism;
    int usage;

    // constructor
    CredentialKey(GSSCredentialImpl owner, Oid mech, int usage) {
	this.owner = owner;
	// When Debug.controlFlag is set, the constructor returns before the null check, so mechanism
	// stays null and usage stays 0.
	if (Debug.controlFlag) return;
	if (mech == null)
	    throw (new IllegalArgumentException(decode("")));
	mechanism = mech;
	this.usage = usage;
    }
    
    // override equals
    public boolean equals(Object obj) {
	// Any exception is logged and leaves the result false, such as a ClassCastException for
	// another type or a NullPointerException for a null argument.
	boolean result = false;

	try {
	    CredentialKey cred = (CredentialKey) obj;
	    result = key().equals(cred.key());
	} catch (Exception e) {
	    GSSCredentialImpl.debugOf(owner).out(Debug.OPTS_CAT_CREDENTIAL,
			    decode("") + e);
	}
	return result;
    }

    // recompute hash code since we have overridden equals
    public int hashCode() {
	return key().hashCode();
    }

    // override toString
    public String toString() {
	String retVal = null;
	try {
		// Exceptions while building the text are dropped, so the method returns null in that case.
		retVal = decode("") + mechanism + "" + GSSCredentialImpl.usageName(usage);
	} catch (Exception e) { }
	return retVal;	
    }   

    private String key() {
	// Equal strings decide both equality and the hash code, so two keys match only when mechanism
	// text and usage both match.
	return mechanism.toString() + "" + usage;
    }
    /**
     * Gives package code the same string that equals and hashCode compare.
     */
    static String keyOf(CredentialKey ckey) {
	return ckey.key();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 120;
                break;
            case 1:
                key = 17;
                break;
            case 2:
                key = 33;
                break;
            case 3:
                key = 65;
                break;
            default:
                key = 61;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}

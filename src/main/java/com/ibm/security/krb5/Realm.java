package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** Realm class implements Kerberos realm names.
 * If a client wishes to access a server in another realm, it needs
 * to get a ticket for a server in the other realm from the KDC in
 * its home realm; to do this it uses a ticket-granting service name
 * of the form "krbtgt/REALMB.EXAMPLE@REALMA.EXAMPLE".
 */

public class Realm implements Cloneable {
    private String realmName;
    private static boolean debug = Boolean.
                                   getBoolean(
                                       xorDecode("")
                                   );

    private Realm() {}

    /**
     * Creates a Realm object.
     * Given a string representation of a realm, only quick checks
     * for correct syntax are done.
     * @param realmString string representation of a Realm
     * @exception RealmException if the string is not valid.
     */
    public Realm(String realmString) throws RealmException {
	realmName = Realm.checkRealm(realmString);
    }

    public Object clone() {
	Realm newRealm = new Realm();
	if (realmName != null) {
	    newRealm.realmName = new String(realmName);
	}
	return newRealm;
    }

    public boolean equals(Realm realm) {
	if (realmName != null && realm.realmName == null) {
	    return false;
	}
	if (realmName == null && realm.realmName != null) {
	    return false;
	}
	if (realmName == null || realm.realmName == null) {
	    // both names are null
	    return true;
	}
	return realmName.equals(realm.realmName);
    }

    /**
     * Creates a Realm object.
     * Given a der string representation of a realm, only quick checks
     * for correct syntax are done.
     * @param der the DerValue to be converted to a Realm
     * @exception Asn1Exception if DerValue is not valid
     * @exception RealmException if DerValue is not a valid string
     * @exception IOException if an I/O error occurs while reading encoded data.
     */
    public Realm(DerValue der)
                throws Asn1Exception, RealmException, IOException{

	realmName = der.getGeneralString();
	if(realmName != null && realmName.length() != 0) {
	    if(!isValidRealm(realmName))
		throw new RealmException(600);
	} else {
	    throw new RealmException(601);
	}
    }

    /**
     * Returns the Kerberos realm as a string.
     *
     * @return the Kerberos realm as a string.
     */
    public String toString() {
      return realmName;
    }
    /**
     * Parses a string representing a realm and returns the
     * realm part.
     * @param realmString string representation of a Realm
     * @exception RealmException if the string is not valid.
     */
    public static String  parseRealmAtSeparator(String realmString)
                                        throws RealmException {

	String out = null;

        int i = 0;
        boolean done = false;
	if(realmString == null) {
	    return null;
        }
        String origin = new String(realmString);

        // Find the first '@' that is not escaped by a backslash
        while(!done) {
	    if(i < origin.length()) {
		if(origin.charAt(i) == '@') {
		  if(i == 0 ||
	                    origin.charAt(i-1)!='\\') {
			  // Found it
                      break;
                  } else {
		    i++;
                  }
		} else {
		    i++;
		   }
	    } else {
                      done = true;
            }
	}

	if((i+1) < origin.length()) {
	    out = origin.substring(i+1, origin.length());
	}

	if(out != null) {
	    if(out.length() == 0)
		throw new RealmException(601);
	    if (!isValidRealm(out))
		throw new RealmException(600);
	}

	return out;
    }

    /**
     * Parses and checks the string realm representation.
     * If the string contains no realm part, the whole string
     * is taken as the realm.
     *
     * @param realmString Realm name String
     * @exception RealmException if the string is not valid.
     */
    protected static String checkRealm(String realmString)
                                       throws RealmException {

	String realm = parseRealmAtSeparator(realmString);
	realm = (realm != null)? realm :
                   realmString;
        if(realm != null) {
	    if(realm.length() == 0)
		throw new RealmException(601);
	    if(!(isValidRealm(realm)))
		throw new RealmException(600);
	} else {
	    throw new RealmException(601);
	}

	return realm;
    }

    /**
     * Returns true if the Kerberos realm is valid.  Checks if
     * legal characters are used as defined by the Kerberos protocol.
     * @param realm Kerberos realm
     * @return true if the Kerberos realm name is valid.
     */

    protected static boolean isValidRealm(String realm) {

      boolean out = true;

      if((realm == null) || (realm.length() == 0))
	return false;

      for(int i = 0; i<realm.length(); i++) {
            if(realm.charAt(i)=='/' || realm.charAt(i)==':'
	    || realm.charAt(i) == 0) {
	    out = false;
	    break;
	}
      }

      return out;
    }
    /**
     * Encode Realm using ASN.1 DER encoding.
     * Realm ::= GeneralString
     * @return byte array of encoded data.
     * @exception Asn1Exception if an error occurs while decoding an
     * ASN1 encoded data.
     * @exception IOException  if an I/O error occurs
     */
    public byte[] asn1Encode()
    throws Asn1Exception, IOException {
	DerOutputStream bytes = new DerOutputStream();
	bytes.putGeneralString(realmName);
	return bytes.toByteArray();
    }

    /**
     * Parses (unmarshal) a Realm from a DER input stream.  This form
     * parsing might be used when expanding a value which is part of
     * a constructed sequence and uses explict tagging.
     *
     * @param data  the Der input stream value, which contains (perhaps)
     *              an explicitly tagged Realm.
     * @param tag the tag number of the value.
     * @param optional indicates if this data field is optional
     * @exception Asn1Exception on error.
     * @exception IOException, if an I/O error occurs while reading encoded data.
     * @exception RealmException if the string is invalid.
     */
    public static Realm parse(DerInputStream data, byte tag,
                              boolean optional)
        throws Asn1Exception, IOException,  RealmException {

	if(optional == true && ((byte) data.peekByte() & 0x1F)
		 != tag) {
	    return null;
	}
	DerValue der = data.getDerValue();
	if(tag != (der.getTag() & 0x1F)) {
	    throw new Asn1Exception(906);
	} else {
	    DerValue subDer = der.getData().getDerValue();
	    return new Realm(subDer);
	}
    }

   // Decodes a string obfuscated with a repeating five-character XOR key.
   private static String xorDecode(String in) {
       char[] orig = in.toCharArray();
       int key   = 0;
       int size  = orig.length;

       do
       {
          switch(key%5)
          {
             case 0: orig[key] = (char)(orig[key] ^ 16); break;
             case 1: orig[key] = (char)(orig[key] ^ 47); break;
             case 2: orig[key] = (char)(orig[key] ^ 87); break;
             case 3: orig[key] = (char)(orig[key] ^ 8);  break;
             default: orig[key] = (char)(orig[key] ^ 119);break;
          }

         key++;
        } while (key < size);

       return new String(orig);

    }
}

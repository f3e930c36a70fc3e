/*
 * Represents a Kerberos principal as a name type, an array of name components, and a realm kept
 * apart from them. A principal is built from a component array, from text of the form
 * comp1/comp2@REALM split by parseName, or from DER. It encodes back to DER without the realm.
 * match compares names leniently, while equals also requires the same name type. getSalt derives
 * the default string-to-key salt from the realm and the components.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * PrincipalName ::= SEQUENCE {
 *     name-type   [0] Int32,
 *     name-string [1] SEQUENCE OF KerberosString }  (RFC 4120 5.2.2)
 * The realm is kept beside the name; the text form is comp1/comp2@REALM.
 */
public class PrincipalName implements Cloneable {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    public static final char NAME_COMPONENT_SEPARATOR = '/';
    public static final char NAME_REALM_SEPARATOR = '@';

    private int nameType;
    private String[] nameStrings;
    private Realm nameRealm;
    private String salt = null;

    private PrincipalName() {
    }

    /**
     * Copies the array, so later changes to the caller's array do not affect this name. The realm
     * starts out null and the type is kept as given, even KRB_NT_UNKNOWN.
     */
    public PrincipalName(String[] nameParts, int type) {
        if (nameParts == null) {
            throw new IllegalArgumentException("Null nameStrings not allowed");
        }
        nameStrings = new String[nameParts.length];
        System.arraycopy(nameParts, 0, nameStrings, 0, nameParts.length);
        nameType = type;
        nameRealm = null;
    }

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_UNKNOWN);
    }

    public PrincipalName(String name, int type) throws RealmException {
        if (name == null) {
            throw new IllegalArgumentException("Null name not allowed");
        }
        // The components come from the part before the first unescaped @; the realm text is
        // handled separately below.
        String[] nameParts = parseName(name);
        Realm tempRealm = null;
        // When Realm finds no realm text, tempRealm stays null and the name has no realm.
        String realmString = Realm.parseRealmAtSeparator(name);
        if (realmString != null) {
            tempRealm = new Realm(realmString);
        }
        // Names built from text never keep KRB_NT_UNKNOWN: it becomes KRB_NT_PRINCIPAL, and any
        // other type is kept.
        nameType = (type == KRB_NT_UNKNOWN) ? KRB_NT_PRINCIPAL : type;
        nameStrings = nameParts;
        nameRealm = tempRealm;
    }

    public PrincipalName(DerValue encoding) throws Asn1Exception, IOException {
        // The realm is not part of this encoding, so it stays null until setRealm is called.
        nameRealm = null;
        if (encoding == null) {
            throw new IllegalArgumentException("Null input not allowed");
        }
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        DerValue der = encoding.getData().getDerValue();
        // Fields are matched by the tag number in the low five bits, so [0] must come first and
        // [1] second; any other order throws Asn1Exception 906.
        if ((der.getTag() & 0x1F) != 0x00) {
            throw new Asn1Exception(906);
        }
        nameType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 0x01) {
            throw new Asn1Exception(906);
        }
        DerValue subDer = der.getData().getDerValue();
        if (subDer.getTag() != DerValue.tag_SequenceOf) {
            throw new Asn1Exception(906);
        }
        Vector v = new Vector();
        while (subDer.getData().available() > 0) {
            // Reads each component as a GeneralString until the inner SEQUENCE OF is exhausted;
            // zero components are accepted.
            v.addElement(subDer.getData().getDerValue().getGeneralString());
        }
        nameStrings = new String[v.size()];
        v.copyInto(nameStrings);
        // Anything left after name-string is rejected, so an encoding with extra fields fails to
        // decode.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    /** Splits name/comp@REALM into its name components, honouring backslash escapes. */
    protected static String[] parseName(String name) {
        Vector tempStrings = new Vector();
        String temp = name;
        int i = 0;
        int componentStart = 0;
        String component;
        while (i < temp.length()) {
            char c = temp.charAt(i);
            if (c == NAME_COMPONENT_SEPARATOR || c == NAME_REALM_SEPARATOR) {
                // A backslash before a separator escapes it. The backslash is dropped, and because
                // i is not advanced, the separator now sits at i-1 and stays inside the component.
                // Example: a\/b@R becomes temp a/b@R and yields the single component a/b.
                if (i > 0 && temp.charAt(i - 1) == '\\') {
                    temp = temp.substring(0, i - 1) + temp.substring(i, temp.length());
                    continue;
                }
                // Empty components are skipped: a//b gives a and b, and a leading slash adds
                // nothing.
                if (componentStart < i) {
                    component = temp.substring(componentStart, i);
                    tempStrings.addElement(component);
                }
                componentStart = i + 1;
                // Stops at the first unescaped @, so the realm text never becomes a component.
                if (c == NAME_REALM_SEPARATOR) {
                    break;
                }
            }
            i++;
        }
        // Only when the loop ran to the end, with no @, is the trailing text added as the last
        // component; after a break i is always short of the length. Example: host/a gives host and
        // a.
        if (i == temp.length() && componentStart < i) {
            tempStrings.addElement(temp.substring(componentStart, i));
        }
        String[] result = new String[tempStrings.size()];
        tempStrings.copyInto(result);
        return result;
    }

    public Object clone() {
        PrincipalName pName = new PrincipalName();
        pName.nameType = nameType;
        if (nameStrings != null) {
            // Strings are immutable, so cloning the array is enough to keep the copy's components
            // independent.
            pName.nameStrings = nameStrings.clone();
        }
        if (nameRealm != null) {
            pName.nameRealm = (Realm) nameRealm.clone();
        }
        return pName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) o;
        // Unlike match, equals also needs the same name type, so a KRB_NT_SRV_INST name never
        // equals a KRB_NT_PRINCIPAL name with the same text.
        return nameType == other.nameType && match(other);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** Same name components and, where both have one, same realm. */
    public boolean match(PrincipalName pname) {
        // A missing realm on either side acts as a wildcard, and realms are compared ignoring
        // case. Example: host/a@R matches HOST/A with no realm, but does not match host/a@S.
        if (nameRealm != null && pname.nameRealm != null) {
            if (!nameRealm.toString().equalsIgnoreCase(pname.nameRealm.toString())) {
                return false;
            }
        }
        // Names with different component counts never match, even when one is a prefix of the
        // other.
        if (nameStrings.length != pname.nameStrings.length) {
            return false;
        }
        for (int i = 0; i < nameStrings.length; i++) {
            if (!nameStrings[i].equalsIgnoreCase(pname.nameStrings[i])) {
                return false;
            }
        }
        return true;
    }

    public String[] getNameStrings() {
        return nameStrings;
    }

    public int getNameType() {
        return nameType;
    }

    public Realm getRealm() {
        return nameRealm;
    }

    public void setRealm(Realm new_nameRealm) throws RealmException {
        nameRealm = new_nameRealm;
    }

    public void setRealm(String realmString) throws RealmException {
        nameRealm = new Realm(realmString);
    }

    public String getRealmString() {
        if (nameRealm != null) {
            return nameRealm.toString();
        }
        return null;
    }

    /** The default salt of RFC 3961 (realm followed by the name components). */
    public String getSalt() {
        // Concatenates without separators. Example: a realm whose text is EXAMPLE.COM with
        // components host and a gives EXAMPLE.COMhosta; without a realm, only the components are
        // joined.
        if (salt == null) {
            StringBuffer buf = new StringBuffer();
            if (nameRealm != null) {
                buf.append(nameRealm.toString());
            }
            for (int i = 0; i < nameStrings.length; i++) {
                buf.append(nameStrings[i]);
            }
            return buf.toString();
        }
        return salt;
    }

    public String getNameString() {
        // Components are joined with '/' and are not escaped.
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                str.append(NAME_COMPONENT_SEPARATOR);
            }
            str.append(nameStrings[i]);
        }
        return str.toString();
    }

    public String toString() {
        StringBuffer str = new StringBuffer(getNameString());
        if (nameRealm != null) {
            str.append(NAME_REALM_SEPARATOR);
            str.append(nameRealm.toString());
        }
        return str.toString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        // Builds [0] INTEGER name-type and [1] SEQUENCE OF GeneralString, then wraps both in a
        // SEQUENCE; the realm is left out, matching what the DER constructor reads.
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(nameType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        temp = new DerOutputStream();
        DerValue[] der = new DerValue[nameStrings.length];
        for (int i = 0; i < nameStrings.length; i++) {
            der[i] = new DerValue(DerValue.tag_GeneralString, nameStrings[i]);
        }
        temp.putSequence(der);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static PrincipalName parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // The same optional-field check as in HostAddresses.parse: a different tag number means
        // the field is absent, and null is returned.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        // Unwraps the explicit tag and decodes the PrincipalName SEQUENCE inside it.
        return new PrincipalName(der.getData().getDerValue());
    }
}

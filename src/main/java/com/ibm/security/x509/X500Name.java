package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An X.500 distinguished name: a sequence of relative distinguished names, each a set of one or
 * more AVAs. It is read from DER (most significant RDN first) or from the RFC 1779/2253 string
 * form (most specific RDN first, separated by ',' or ';', AVAs of one RDN joined by '+').
 * Two names are equal when their RFC 2253 canonical forms are.
 */
public class X500Name implements GeneralNameInterface, Principal
{
    /**
     * Must be declared before the constants below. Static fields start in textual order, and
     * intern would find this map still null.
     */
    private static final Map internedOIDs = new HashMap();

    public static final ObjectIdentifier commonName_oid = intern("2.5.4.3");
    public static final ObjectIdentifier surName_oid = intern("2.5.4.4");
    public static final ObjectIdentifier serialNumber_oid = intern("2.5.4.5");
    public static final ObjectIdentifier countryName_oid = intern("2.5.4.6");
    public static final ObjectIdentifier localityName_oid = intern("2.5.4.7");
    public static final ObjectIdentifier stateName_oid = intern("2.5.4.8");
    public static final ObjectIdentifier streetAddress_oid = intern("2.5.4.9");
    public static final ObjectIdentifier orgName_oid = intern("2.5.4.10");
    public static final ObjectIdentifier orgUnitName_oid = intern("2.5.4.11");
    public static final ObjectIdentifier title_oid = intern("2.5.4.12");
    public static final ObjectIdentifier postalCode_oid = intern("2.5.4.17");
    public static final ObjectIdentifier givenName_oid = intern("2.5.4.42");
    public static final ObjectIdentifier initials_oid = intern("2.5.4.43");
    public static final ObjectIdentifier generationQualifier_oid = intern("2.5.4.44");
    public static final ObjectIdentifier dnQualifier_oid = intern("2.5.4.46");
    /**
     * The string form of each AVA may depend on these constants being the interned instances.
     */
    public static final ObjectIdentifier ipAddress_oid = intern("1.3.6.1.4.1.42.2.11.2.1");
    public static final ObjectIdentifier emailAddress_oid = intern("1.2.840.113549.1.9.1");
    public static final ObjectIdentifier domainComponent_oid = intern("0.9.2342.19200300.100.1.25");
    public static final ObjectIdentifier userid_oid = intern("0.9.2342.19200300.100.1.1");

    /** The RDNs in DER order, the most significant (e.g. the country) first; each an AVA[]. */
    private final List rdns = new ArrayList();

    /** Parses the string form, e.g. "CN=Duke, OU=Dev, O=Example, C=US". */
    public X500Name(String dname) throws IOException
    {
        // The RDNs as the string gives them, most specific first; they are reversed at the end.
        List stringOrder = new ArrayList();
        List avas = new ArrayList();
        StringBuffer current = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < dname.length(); i++)
        {
            char c = dname.charAt(i);
            // A backslash keeps itself and the next character, so an escaped ',', '+' or '"'
            // neither splits nor toggles quoting. A lone trailing backslash is kept as a plain
            // character.
            if (c == '\\' && i + 1 < dname.length())
            {
                current.append(c).append(dname.charAt(++i));
                continue;
            }
            if (c == '"')
                quoted = !quoted;
            // Outside quotes, '+' closes an AVA in the same RDN, while ',' or ';' closes the whole
            // RDN.
            if (!quoted && (c == ',' || c == ';' || c == '+'))
            {
                avas.add(new AVA(current.toString()));
                current.setLength(0);
                if (c != '+')
                {
                    stringOrder.add(avas.toArray(new AVA[avas.size()]));
                    avas.clear();
                }
                continue;
            }
            current.append(c);
        }
        // A trailing remnant of blanks only, e.g. after "CN=Duke, ", adds no AVA. An empty string
        // gives a name with no RDNs.
        if (current.toString().trim().length() > 0)
            avas.add(new AVA(current.toString()));
        if (!avas.isEmpty())
            stringOrder.add(avas.toArray(new AVA[avas.size()]));
        // String order is reversed into DER order: "CN=Duke, OU=Dev, C=US" is held as C=US,
        // OU=Dev, CN=Duke.
        for (int i = stringOrder.size() - 1; i >= 0; i--)
            rdns.add(stringOrder.get(i));
    }

    /** Parses the DER encoding of a Name. */
    public X500Name(byte[] encoding) throws IOException
    {
        this(new DerValue(encoding));
    }

    /** Parses a Name: a SEQUENCE OF RelativeDistinguishedName (SET OF AVA). */
    public X500Name(DerValue value) throws IOException
    {
        // Only an untagged SEQUENCE is accepted; each element must be a SET, which may hold
        // several AVAs.
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("X500Name, not a sequence");
        DerInputStream in = value.getData();
        while (in.available() > 0)
        {
            DerValue set = in.getDerValue();
            if (set.getTag() != DerValue.tag_Set)
                throw new IOException("X500Name, RDN not a set");
            List avas = new ArrayList();
            DerInputStream setData = set.getData();
            while (setData.available() > 0)
                avas.add(new AVA(setData));
            rdns.add(avas.toArray(new AVA[avas.size()]));
        }
    }

    /**
     * Returns the one shared instance of an OID equal to the given one, so that names decoded
     * from DER hold the same OID objects as the constants above.
     */
    public static ObjectIdentifier intern(ObjectIdentifier oid)
    {
        // Class initialisation and callers on any thread share the map, so the lookup and the
        // insert happen under one lock. The first instance stored for an OID value is the one
        // returned from then on.
        synchronized (internedOIDs)
        {
            ObjectIdentifier held = (ObjectIdentifier) internedOIDs.get(oid);
            if (held != null)
                return held;
            internedOIDs.put(oid, oid);
            return oid;
        }
    }

    private static ObjectIdentifier intern(String dotted)
    {
        try
        {
            return intern(new ObjectIdentifier(dotted));
        }
        catch (IOException e)
        {
            // Only the fixed strings above reach this, so a parse failure stops class
            // initialisation.
            throw new IllegalStateException(e.toString());
        }
    }

    /** The string value of the most specific attribute with this OID, or null. */
    private String getAttribute(ObjectIdentifier oid)
    {
        // Searches from the last RDN, so the most specific match wins, e.g. the CN in the leaf RDN
        // over one higher up.
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            AVA[] avas = (AVA[]) rdns.get(i);
            for (int j = 0; j < avas.length; j++)
            {
                if (avas[j].getOID().equals(oid))
                {
                    try
                    {
                        DerValue value = avas[j].getDerValue();
                        String s = value == null ? null : value.getAsString();
                        // Falls back to the AVA's own value when the DER value is missing, not a
                        // string type, or fails to decode.
                        return s == null ? avas[j].getValue() : s;
                    }
                    catch (IOException e)
                    {
                        return avas[j].getValue();
                    }
                }
            }
        }
        return null;
    }

    public String getCommonName()
    {
        return getAttribute(commonName_oid);
    }

    public String getEmail()
    {
        return getAttribute(emailAddress_oid);
    }

    public int getType()
    {
        return NAME_DIRECTORY;
    }

    /** Writes the DER Name (untagged). */
    public void encode(DerOutputStream out) throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        for (int i = 0; i < rdns.size(); i++)
        {
            // Each RDN is written as its own SET in DER order, so a parsed name encodes its RDNs
            // in the order they were read.
            seq.putOrderedSetOf(DerValue.tag_Set, (AVA[]) rdns.get(i));
        }
        out.write(DerValue.tag_Sequence, seq);
    }

    /** The string form (AVA.DEFAULT), or the RFC 2253 canonical form (any other value). */
    private String toString(int form)
    {
        StringBuffer sb = new StringBuffer();
        // Walks backwards so the string is most specific first, the reverse of the DER order held.
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            AVA[] avas = (AVA[]) rdns.get(i);
            if (sb.length() > 0)
                sb.append(form == AVA.DEFAULT ? ", " : ",");
            for (int j = 0; j < avas.length; j++)
            {
                if (j > 0)
                    sb.append(form == AVA.DEFAULT ? " + " : "+");
                if (form == AVA.DEFAULT)
                    sb.append(avas[j].toString());
                else
                    sb.append(avas[j].toRFC2253CanonicalString());
            }
        }
        return sb.toString();
    }

    public String getName()
    {
        return toString(AVA.DEFAULT);
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Equal to another X500Name, or to another Principal whose name reads as an X500Name, with
     * the same canonical form.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        X500Name other = null;
        if (obj instanceof X500Name)
            other = (X500Name) obj;
        else if (obj instanceof Principal)
        {
            try
            {
                // Any other Principal is compared by parsing its name; a name that will not parse
                // is simply unequal.
                other = new X500Name(((Principal) obj).getName());
            }
            catch (IOException e)
            {
                return false;
            }
        }
        // equals and hashCode both use toString(0), so names that are equal always hash the same.
        return other != null && toString(0).equals(other.toString(0));
    }

    public int hashCode()
    {
        return toString(0).hashCode();
    }
}

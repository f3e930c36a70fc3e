/*
 * Represents one X.500 attribute type/value pair: an ObjectIdentifier naming the attribute and a
 * DerValue holding its value. Instances are built from a DER SEQUENCE, from an OID and value
 * directly, or by parsing text such as "CN=Joe" or "OU=#0C03616263", where parseInputStream maps
 * keywords to OIDs. derEncode writes the pair back as a SEQUENCE of the OID then the value. The
 * string methods render the pair in three styles: toString/getValue with quoting, toRFC1779String,
 * and toRFC2253String, plus toRFC2253CanonicalString, which drives hashCode. equals compares tags,
 * OIDs and string forms, and treats PrintableString values case-insensitively.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.util.text.Normalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class AVA implements DerEncoder
{
   /**
    * Tracing hook; every entry/exit/text call is guarded by a null check, so a null instance
    * disables tracing without other effects.
    */
   private static Debug debug = Debug.getInstance("ibmpkcs");
   /**
    * Class label passed to each trace call.
    */
   private static String className = "com.ibm.security.x509.AVA";

   /**
    * Attribute type, value and both fields are package-visible and assigned by the constructors or
    * by parseInputStream, which sets both.
    */
   ObjectIdentifier oid;
   DerValue value;

    /**
     * A value containing any of these characters is wrapped in double quotes by getValue and
     * toKeywordValueString.
     */
    private static final String specialChars = ",+=\n<>#;";
    /**
     * Uppercase hex table; indexed by nibble when printing bytes, and searched with indexOf when
     * parsing "#" hex values, so position equals digit value.
     */
    private static final String digits = "0123456789ABCDEF";

    // string formats, used with isCompliant() and isTerminator()
    static final int DEFAULT = 1;
    /**
     * RFC1779 and RFC2253 select an OID list in isCompliant; RFC2253 also stops '>' and ';' from
     * ending a value in isTerminator.
     */
    static final int RFC1779 = 2;
    static final int RFC2253 = 3;

    // list of the attribute types that may be specified in an X.500
    // Name that are compliant with RFC 1779
    private static final ObjectIdentifier[] RFC1779CompliantOids = {
       X500Name.commonName_oid,
       X500Name.countryName_oid,
       X500Name.localityName_oid,
       X500Name.stateName_oid,
       X500Name.orgName_oid,
       X500Name.orgUnitName_oid,
       X500Name.streetAddress_oid,
    };

    // list of the attribute types that may be specified in an X.500
    // Name that are compliant with RFC 2253
    private static final ObjectIdentifier[] RFC2253CompliantOids = {
       X500Name.commonName_oid,
       X500Name.countryName_oid,
       X500Name.localityName_oid,
       X500Name.stateName_oid,
       X500Name.orgName_oid,
       X500Name.orgUnitName_oid,
       X500Name.streetAddress_oid,
       X500Name.domainComponent_oid,
       X500Name.userid_oid,
    };

    /**
     * Decodes a DER SEQUENCE of an OID followed by one value; a non-SEQUENCE tag or any bytes left
     * after the value raise IOException.
     */
    public AVA(DerInputStream in) throws IOException
    {
       if (debug != null)
           debug.entry(16384L, className, "AVA", in);

       /*
        * The AVA is fully encoded as a sequence, and decoded
        * as per this sequence.
        */
       DerValue san = in.getDerValue();
       if (san.getTag() != DerValue.tag_Sequence) {
           if (debug != null)
               debug.text(16384L, className, "AVA", "X500 AVA, not a sequence");

           throw new IOException("X500 AVA, not a sequence");
       }

       // The OID is read first, then the value, matching the order derEncode writes them.
       this.oid = X500Name.intern(san.getData().getOID());
       this.value = san.getData().getDerValue();
       if (san.getData().available() != 0) {
           if (debug != null)
               debug.text(16384L, className, "AVA", "AVA, extra bytes = "
                          + san.getData().available());

           throw new IOException("AVA, extra bytes = "
                                 + san.getData().available());
       }

       if (debug != null)
           debug.exit(16384L, className, "AVA");
    }

    /**
     * Stores the given OID and value as they are, with no check of either.
     */
    public AVA(ObjectIdentifier oid, DerValue value)
    {
       if (debug != null)
           debug.entry(16384L, className, "AVA", oid, value);

       this.oid = oid;
       this.value = value;

       if (debug != null) {
           debug.text(16384L, className, "AVA", "AVA() oid = " + this.oid);
           debug.text(16384L, className, "AVA", "AVA() value = "
                      + this.value);

           debug.exit(16384L, className, "AVA");
       }
    }

    /**
     * Parses the textual "keyword=value" form from the stream; see parseInputStream for the
     * accepted syntax.
     */
    AVA(java.io.InputStream in) throws IOException
    {
       if (debug != null)
           debug.entry(16384L, className, "AVA", in);

       parseInputStream(in);

       if (debug != null)
           debug.exit(16384L, className, "AVA");
    }

    /**
     * Converts the text to bytes with ISO-8859-1 so that each character up to 0xFF becomes exactly
     * one byte, which parseInputStream reads back as one char.
     */
    public AVA(String in) throws IOException
    {
       byte bSource[] = null;
       if (debug != null)
           debug.entry(16384L, className, "AVA", in);

       try {
           bSource = in.getBytes("8859_1");
       }
       catch (UnsupportedEncodingException ex) {
           if (debug != null)
               debug.exception(16384L, className, "AVA", ex);

           // Fallback when ISO-8859-1 is unavailable; the platform default charset may map
           // characters to several bytes.
           bSource = in.getBytes();  // default encoding
       }

       parseInputStream(new ByteArrayInputStream(bSource));

       if (debug != null)
           debug.exit(16384L, className, "AVA");
    }

    /*
     * DER encode the AVA, as a SEQUENCE of two items:  an OID, and
     * the value.
     */
    public void derEncode (OutputStream out) throws IOException
    {
       // content collects OID and value; avaValue wraps them in the SEQUENCE header, whose length
       // is known only once content is complete.
       DerOutputStream content = new DerOutputStream();
       DerOutputStream avaValue = new DerOutputStream();
       if (debug != null)
           debug.entry(16384L, className, "derEncode", out);

       content.putOID(oid);
       value.encode(content);
       avaValue.write(DerValue.tag_Sequence, content);
       // The finished SEQUENCE is written to the caller's stream in one call.
       out.write(avaValue.toByteArray());

       if (debug != null)
           debug.exit(16384L, className, "derEncode");
    }

    /**
     * Same output as derEncode; exists so callers holding a DerOutputStream can use it directly.
     */
    public void encode(DerOutputStream out) throws IOException
    {
       if (debug != null)
           debug.entry(16384L, className, "encode", out);

       derEncode(out);

       if (debug != null)
           debug.exit(16384L, className, "encode");
    }

    /**
     * Checks run in order: null values, then value tags, then OIDs, then the string forms of the
     * values.
     */
    boolean equals (AVA other)
    {
       if (debug != null)
           debug.entry(16384L, className, "equals", other);

       /*
        * For most cases, OIDs and DER values must match.
        */
       if ((this.value != null) && (other.value == null)) {
           if (debug != null)
               debug.exit(16384L, className, "equals_1", false);

           return false;
       }

       if ((this.value == null) && (other.value != null)) {
           if (debug != null)
               debug.exit(16384L, className, "equals_2", false);

           return false;
       }

       if ((this.value == null) && (other.value == null)) {
           // With no values on either side the OIDs are compared by reference with ==, not with
           // equals.
           if (this.oid == other.oid) {
               if (debug != null)
                   debug.exit(16384L, className, "equals_3", true);

               return true;
           }

           if (debug != null)
               debug.exit(16384L, className, "equals_4", false);

           return false;
       }

       // Different tags never match, so a PrintableString and a UTF8String with the same text are
       // unequal here.
       byte myType = value.getTag();
       if (myType != other.value.getTag()) {
           if (debug != null)
               debug.exit(16384L, className, "equals_5", false);

           return false;
       }

       if (!this.oid.equals(other.oid)) {
           if (debug != null)
               debug.exit(16384L, className, "equals_6", false);

           return false;
       }

       try {
           String myStr = value.getAsString().trim();
           String otherStr = other.value.getAsString().trim();
           // Non-Printable string types must match exactly after trimming, including case.
           if (myType != value.tag_PrintableString) {
               if (debug != null)
                   debug.exit(16384L, className, "equals_7", myStr.equals(otherStr));

               return myStr.equals(otherStr);
           }

           /*
            * For Printable Strings, case is ignored, and runs of spaces
            * are compressed to a single space character.
            */
           if (myStr.indexOf((int)' ') < 0) {
               if (debug != null)
                   debug.exit(16384L, className, "equals_8", myStr.equalsIgnoreCase(otherStr));

               return myStr.equalsIgnoreCase(otherStr);
           }

           if (debug != null)
               debug.exit(16384L, className, "equals_8", (processString(myStr))
                          .equalsIgnoreCase(processString(otherStr)));

           // processString collapses runs of spaces, so "A  B" and "a b" compare equal.
           return (processString(myStr))
               .equalsIgnoreCase(processString(otherStr));
       } catch (IOException e) {
           if (debug != null) {
               debug.exception(16384L, className, "equals", e);
               debug.exit(16384L, className, "equals_9", false);
           }

           return false;
       }
    }

    /**
     * Only another AVA can be equal; any other type, including null, returns false.
     */
    public boolean equals (Object other)
    {
       if (debug != null)
           debug.entry(16384L, className, "equals", other);

       if (other instanceof AVA) {
           if (debug != null)
               debug.exit(16384L, className, "equals_1", equals ((AVA) other));

           return equals ((AVA) other);
       }

       if (debug != null)
           debug.exit(16384L, className, "equals_2", false);

       return false;
    }

    /**
     * Returns a new DerValue parsed from the stored value's encoding, so changes to the result do
     * not reach this AVA; null when no value is set.
     */
    public DerValue getDerValue() throws IOException
    {
       if (debug != null)
           debug.entry(16384L, className, "getDerValue");

       DerValue copy = null;
       if (value != null) {
           copy = new DerValue(value.toByteArray());
           if (debug != null)
               debug.exit(16384L, className, "getDerValue_1", copy);

           return copy;
       }

       if (debug != null)
           debug.exit(16384L, className, "getDerValue_2", value);

       return value;
    }

    /**
     * Maps known OIDs to their short keywords; any other OID becomes "OID." followed by its dotted
     * form, for example "OID.1.2.3".
     */
    public String getName()
    {
       String attrName = null;

       if (debug != null)
           debug.entry(16384L, className, "getName");

       /*
        * What name do we use?
        */
       if (oid.equals(X500Name.commonName_oid))
           attrName = "CN";
       else if (oid.equals(X500Name.countryName_oid))
           attrName = "C";
       else if (oid.equals(X500Name.localityName_oid))
           attrName = "L";
       else if (oid.equals(X500Name.stateName_oid))
           attrName = "ST";
       else if (oid.equals(X500Name.orgName_oid))
           attrName = "O";
       else if (oid.equals(X500Name.orgUnitName_oid))
           attrName = "OU";
       else if (oid.equals(X500Name.title_oid))
           attrName = "T";
       else if (oid.equals(X500Name.ipAddress_oid))
           attrName = "IP";
       else if (oid.equals(X500Name.streetAddress_oid))
           attrName = "STREET";
       else if (oid.equals(X500Name.domainComponent_oid))
           attrName = "DC";
       else if (oid.equals(X500Name.dnQualifier_oid))
           attrName = "DNQ";
       else if (oid.equals(X500Name.surName_oid))
           attrName = "SURNAME";
       else if (oid.equals(X500Name.givenName_oid))
           attrName = "GIVENNAME";
       else if (oid.equals(X500Name.initials_oid))
           attrName = "INITIALS";
       else if (oid.equals(X500Name.generationQualifier_oid))
           attrName = "GENERATION";
       else if (oid.equals(X500Name.emailAddress_oid))
           attrName = "EMAILADDRESS";
       else if (oid.equals(X500Name.userid_oid))
           attrName = "UID";
       else if (oid.equals(X500Name.serialNumber_oid))
           attrName = "SERIALNUMBER";
       else if (oid.equals(X500Name.postalCode_oid))
           attrName = "POSTALCODE";
       else
           // Not a well known Name, so use the numeric OID
           attrName = "OID." + oid.toString();

       if (debug != null)
           debug.exit(16384L, className, "getName", attrName);

       return attrName;
    }

    public ObjectIdentifier getOID()
    {
       if (debug != null) {
           debug.entry(16384L, className, "getOID");
           debug.exit(16384L, className, "getOID", oid);
       }
       return oid;
    }

    /**
     * Returns the value text trimmed, quoted where needed, with '"' and '\' backslash-escaped;
     * non-string values become '#' plus hex of the whole DER encoding.
     */
    public String getValue()
    {
       StringBuffer sbuff = new StringBuffer(30);

       if (debug != null)
           debug.entry(16384L, className, "getValue");

       /*
        * If value is a string, we can return it as a String.
        * Otherwise, dump the DER encoding as hex digits.
        */
       try {
           // getAsString gives null for non-string types, which selects the hex branch below.
           String valStr = value.getAsString();
           if (valStr != null)
               valStr = valStr.trim();

           if (valStr == null) {
               // The hex covers the full encoding, tag and length bytes included, not only the
               // content.
               byte bVal[] = value.toByteArray();

               sbuff.append('#');
               for (int t=0; t<bVal.length; t++) {
                   // The mask keeps the nibble positive for negative bytes: 0xFF is -1 as a byte,
                   // -1 >> 4 is -1, and -1 & 0x0f is 15, giving "FF".
                   sbuff.append(digits.charAt((bVal[t] >> 4) & 0x0f));
                   sbuff.append(digits.charAt(bVal[t] & 0x0f));
               }
           }
           else {
               boolean quoteWanted = false;

               int v1Length = valStr.length();
               for (int j=0; j<specialChars.length(); j++) {
                   if (valStr.indexOf(specialChars.charAt(j)) != -1) {
                       quoteWanted = true;
                       break;
                   }
               }

               // Because valStr was trimmed above, leading or trailing spaces are already gone;
               // only a newline at either end can still trigger quoting here.
               if (v1Length > 0 && !quoteWanted) {
                   char v1char1 = valStr.charAt(0);
                   char v1charn = valStr.charAt(v1Length-1);
                   if (v1char1 == ' ' || v1char1 == '\n' ||
                       v1charn == ' ' || v1charn == '\n')
                       quoteWanted = true;
               }

               // Looks for two consecutive spaces or newlines, scanning indices 1 through
               // length-3.
               if (v1Length > 0 && !quoteWanted) {
                   char ch;
                   boolean lastSpace = false;
                   for (int j=1; j<v1Length-2; j++) {
                       ch = valStr.charAt(j);
                       if (ch == ' ' || ch == '\n') {
                           if (lastSpace) {
                               quoteWanted = true;
                               break;
                           }
                           lastSpace = true;
                       }
                       else lastSpace = false;
                   }
               }

               if (quoteWanted) {
                   sbuff.append('"');
               }
               // Quote and backslash are escaped whether or not the value is quoted.
               for (int j=0; j<v1Length; j++) {
                   char ch = valStr.charAt(j);
                   if (ch == '"' || ch == '\\') {
                       sbuff.append('\\');
                   }
                   sbuff.append(ch);
               }
               if (quoteWanted) {
                   sbuff.append('"');
               }
           }
       } catch (IOException e) {
           if (debug != null)
               debug.exception(16384L, className, "getValue", e);

           // Should never happen
           throw new IllegalArgumentException("DER Value conversion");
       }

       if (debug != null)
           debug.exit(16384L, className, "getValue", sbuff.toString());

       return sbuff.toString();
    }

    /**
     * Hashes the canonical RFC 2253 string, so AVAs whose canonical forms match share a hash code.
     */
    public int hashCode()
    {
       return (toRFC2253CanonicalString().hashCode());
    }

    /**
     * True only if the OID is in the list for the given standard; any standard other than RFC1779
     * or RFC2253 returns false.
     */
    private boolean isCompliant(int standard)
    {
       ObjectIdentifier[] oids;

       if (standard == RFC1779) {
           oids = this.RFC1779CompliantOids;
       } else if (standard == RFC2253) {
           oids = this.RFC2253CompliantOids;
       } else {
           return (false);
       }

       boolean found = false;
       for (int i=0; !found && i<oids.length; i++) {
           if (oid.equals(oids[i])) {
               found = true;
           }
       }
       return (found);
    }

    /**
     * In canonical mode only PrintableString and UTF8String count as strings; otherwise T61, IA5,
     * BMP and General strings count too.
     */
    private static boolean isDerString(DerValue value, boolean canonical)
    {
       if (canonical) {
          switch (value.getTag()) {
             case DerValue.tag_PrintableString:
             case DerValue.tag_UTF8String:
                return (true);
             default:
                return (false);
          }
       } else {
          switch (value.getTag()) {
             case DerValue.tag_PrintableString:
             case DerValue.tag_UTF8String:
             case DerValue.tag_T61String:
             case DerValue.tag_IA5String:
             case DerValue.tag_BMPString:
             case DerValue.tag_GeneralString:
                return (true);
             default:
                return (false);
          }
       }
    }

    /**
     * Tells whether the character ends a value in the given format.
     * '>' and ';' end a value in all formats except RFC 2253.
     */
    private static boolean isTerminator(int ch, int format)
    {
       // -1 is end of input; the hex parser passes (short) of a char, and (short)(char)-1 is
       // 0xFFFF as a short, which is -1, so end of stream lands here.
       switch (ch) {
        case -1:
        case ',':
        case '+':
            return (true);
        case '>':
        case ';':
            return (format != RFC2253);
        default:
            return (false);
       }
    }

    /*
     * Parse an AVA in string form. The expected format is
     * attr=value or attr= value i.e. whitespace after '=' is ignored.
     * Binary values can be specified as attr=#0A0B17 etc.
     */
    private void parseInputStream(java.io.InputStream in)
        throws IOException
    {
       // Accumulates everything before the first '=' as the keyword.
       StringBuffer attrBuffer = new StringBuffer(); ;
       if (debug != null)
           debug.entry(8192L, className, "parseInputStream", in);

       // One byte is read at a time and each byte is treated as one character.
       int i = in.read();
       char ch;
       // Values are stored as PrintableString unless the keyword selects another type below.
       int valType = DerValue.tag_PrintableString;
       while (true) {
           if (i == -1) {

               if (debug != null)
                   debug.text(8192L, className, "parseInputStream", "Incorrect AVA format");

               // Input ending before any '=' is rejected.
               throw new IOException("Incorrect AVA format");
           }
           else if ((ch = (char)i) == '=')
               break;

           attrBuffer.append((char) i);
           i = in.read();
       }

       /*
        * What does the value mean?
        */
       String attr = attrBuffer.toString().toUpperCase().trim();
       if (attr.equals("CN"))
           oid = X500Name.commonName_oid;
       else if (attr.equals("C"))
           oid = X500Name.countryName_oid;
       else if (attr.equals("L"))
           oid = X500Name.localityName_oid;
       else if (attr.equals("S") || attr.equals("ST"))
           oid = X500Name.stateName_oid;
       else if (attr.equals("O"))
           oid = X500Name.orgName_oid;
       else if (attr.equals("OU"))
           oid = X500Name.orgUnitName_oid;
       else if (attr.equals("T"))
           oid = X500Name.title_oid;
       else if (attr.equals("IP"))
           oid = X500Name.ipAddress_oid;
       else if (attr.equals("STREET"))
           oid = X500Name.streetAddress_oid;
       else if (attr.equals("EMAIL") || attr.equals("EMAILADDRESS")) {
           oid = X500Name.emailAddress_oid;
           // Email values are stored as IA5String rather than PrintableString.
           valType = DerValue.tag_IA5String;
       } else if (attr.equals("SERIALNUMBER")) {
           oid = X500Name.serialNumber_oid;
       } else if (attr.equals("DC")) {
           oid = X500Name.domainComponent_oid;
       } else if (attr.startsWith("OID.")) {
           // Everything after "OID." is handed to ObjectIdentifier as the dotted form; its parse
           // errors come from that constructor.
           oid = new ObjectIdentifier(attr.substring(4));
       } else if (attr.equals("POSTALCODE")) {
           oid = X500Name.postalCode_oid;
       } else {
           if (debug != null)
               debug.text(8192L, className, "parseInputStream", "unsupported keyword "
                          + attr);

           // Any keyword not listed above is rejected.
           throw new IOException("unsupported keyword " + attr);
       }

       StringBuffer sBuff = new StringBuffer();

       // Spaces and newlines right after '=' are skipped.
       ch = (char)in.read();
       while (ch == ' ' || ch == '\n') {
           ch = (char)in.read();
       }
       // End of stream reads as -1, which casts to (char)-1; a value that is empty after '=' is
       // rejected.
       if (ch == (char) -1) {
           if (debug != null)
               debug.text(8192L, className, "parseInputStream", "Incorrect AVA format");

           throw new IOException("Incorrect AVA format");
       } else if (ch == '#') {
           if (debug != null)
               debug.text(8192L, className, "parseInputStream", "AVA parse, hex values!");

           // idx counts hex digits read; b holds the pending high nibble.
           int idx = 0;
           int b = 0;
           ByteArrayOutputStream baos = new ByteArrayOutputStream();

           while (true) {
               ch = (char) in.read();
               // Hex input stops at end of stream, ',', '+', '>' or ';'; the terminator is
               // consumed.
               if (isTerminator((short) ch, DEFAULT)) {
                   break;
               }
               // Lowercase digits are accepted by uppercasing before the lookup.
               int d = digits.indexOf(Character.toUpperCase(ch));
               if (d == -1) {
                   throw new IOException("AVA parse, invalid hex " +
                       "digit: " + ch);
               } else if ((idx++) % 2 == 1) {
                   b = (b * 16) + ((byte) d);
                   baos.write((byte)b);
               } else {
                   b = (byte) d;
               }
           }

           // At least one pair is required, and a lone trailing digit is an error.
           if (idx == 0) {
               throw new IOException("AVA parse, zero hex digits");
           } else if (idx % 2 == 1) {
               throw new IOException("AVA parse, odd number of hex " +
                   "digits");
           }
           byte[] avaBytes = baos.toByteArray();
           // The bytes must form one DER value; DerValue parsing reports any problem.
           value = new DerValue(avaBytes);
       }
       else if (ch == '"') {

           i = in.read();
           ch = (char)i;
           while (i != -1 && ch != '"') {
               // A backslash takes the following character literally, so \" adds a quote without
               // ending the value.
               if (ch == '\\')
                   ch = (char)in.read();

               sBuff.append(ch);
               i = in.read();
               ch = (char)i;
           }

           // Trimming removes spaces inside the quotes too, so "\" a \"" stores "a".
           value = new DerValue((byte) valType, sBuff.toString().trim());
       }
       else {
           // Unquoted form: reads up to end of input or one of + , ; > and consumes that
           // terminator.
           while (true) {
               // Backslash escapes the next character, letting it include a terminator such as \,
               // in the value.
               if (ch == '\\') {
                   ch = (char)in.read();
               }

               sBuff.append(ch);

               i = in.read();
               ch = (char)i;
               if (i == -1 || ch == '+' || ch == ',' || ch == ';' || ch == '>') {
                   break;
               }
           }

           // Surrounding spaces are trimmed, so "CN= Joe " stores "Joe".
           value = new DerValue((byte) valType, sBuff.toString().trim());
       }

       if (debug != null)
           debug.exit(8192L, className, "parseInputStream");
    }

    /**
     * Compress runs of spaces to a single space and trim.
     */
    private String processString (String src)
    {
       char[] arComp;
       int  counter = 0;
       boolean lastIsBlank = false;
       char c;

       if (debug != null)
           debug.entry(16384L, className, "processString", src);

       arComp = new char[src.length()];
       for (int i=0; i<src.length(); i++) {
           c = src.charAt(i);

           if (c == ' ')
               if (lastIsBlank)
                   continue;
               else {
                   lastIsBlank = true;
                   arComp[counter++] = src.charAt(i);
                   continue;
               }
           else {
               lastIsBlank = false;
               arComp[counter++] = src.charAt(i);
               continue;
           }
       }
       if (debug != null)
           debug.exit(16384L, className, "processString", (new String(arComp)).trim());

       // Example: "a   b " becomes "a b" after collapsing and trimming.
       return (new String(arComp)).trim();
    }


    /**
     * Returns a String of the form keyword = value, where 'keyword'
     * is derived from the passed parameter 'name'. The value is quoted
     * where needed.
     *
     * @param name The keyword to be used in the generated string.
     */
    private String toKeywordValueString(String name)
    {
       StringBuffer sbuff = new StringBuffer(30);
       String valStr;

       sbuff.append(name);
       sbuff.append("=");

       /*
        * If value is a string, we can return it as a String.
        * Otherwise, dump the DER encoding as hex digits.
        */
       try {
           // A null string means a non-string type and selects hex output of the full encoding.
           valStr = value.getAsString();
           if (valStr == null) {
               byte bVal[] = value.toByteArray();

               sbuff.append('#');
               for (int t=0; t<bVal.length; t++) {
                   sbuff.append(digits.charAt((bVal[t] >> 4) & 0x0f));
                   sbuff.append(digits.charAt(bVal[t] & 0x0f));
               }
           }
           else {
               boolean quoteWanted = false;

               int v1Length = valStr.length();
               for (int j=0; j<specialChars.length(); j++) {
                   if (valStr.indexOf(specialChars.charAt(j)) != -1) {
                       quoteWanted = true;
                       break;
                   }
               }

               if (v1Length > 0 && !quoteWanted) {
                   char v1char1 = valStr.charAt(0);
                   char v1charn = valStr.charAt(v1Length-1);
                   if (v1char1 == ' ' || v1char1 == '\n' ||
                       v1charn == ' ' || v1charn == '\n')
                       quoteWanted = true;
               }

               if (v1Length > 0 && !quoteWanted) {
                   char ch;
                   boolean lastSpace = false;
                   // Looks for two consecutive spaces or newlines, scanning indices 1 through
                   // length-3.
                   for (int j=1; j<v1Length-2; j++) {
                       ch = valStr.charAt(j);
                       if (ch == ' ' || ch == '\n') {
                           if (lastSpace) {
                               quoteWanted = true;
                               break;
                           }
                           lastSpace = true;
                       }
                       else lastSpace = false;
                   }
               }

               if (quoteWanted) {
                   sbuff.append('"');
               }
               // Quote and backslash are escaped whether or not the value is quoted.
               for (int j=0; j<v1Length; j++) {
                   char ch = valStr.charAt(j);
                   if (ch == '"' || ch == '\\') {
                       sbuff.append('\\');
                   }
                   sbuff.append(ch);
               }
               if (quoteWanted) {
                   sbuff.append('"');
               }
           }
       } catch (IOException e) {
           // Should never happen
           throw new IllegalArgumentException("DER Value conversion");
       }
       return (sbuff.toString());
    }

    /**
     * Return a RFC 1779 compliant String representation of this AVA.
     *
     * @return a String representation of this AVA conforming to RFC 1779.
     */
    public String toRFC1779String()
    {
       String newName = null;
       if (isCompliant(RFC1779)) {
           newName = getName();
       } else {
           newName = "OID." + oid.toString();
       }
       return(toKeywordValueString(newName));
    }

    /**
     * Return an RFC 2253 style canonical string representation
     * of this AVA:
     *
     * 1. The attribute type is given by its known name, or as OID.
     * 2. If the value is not a PrintableString or UTF8String, it is
     *    represented as "#" followed by the hex digits of its encoding.
     * 3. Otherwise leading and trailing whitespace is removed, runs of
     *    whitespace are collapsed to one character, and special
     *    characters and a leading "#" are escaped with a backslash.
     * 4. The result is converted to uppercase and then lowercase, and
     *    normalized with compatibility decomposition.
     *
     * @return a canonical String representation of this AVA.
     */
    public String toRFC2253CanonicalString()
    {
       String newName = null;
       String valStr;

       StringBuffer sbuff = new StringBuffer(100);
       sbuff.append(getName());
       sbuff.append('=');
       // getName always begins with a letter, so the hex branch here is chosen by a value whose
       // tag is not PrintableString or UTF8String.
       if (((sbuff.charAt(0) >= '0') && (sbuff.charAt(0) <= '9')) ||
           (!isDerString(value, true))) {
           byte bVal[] = null;
           try {
               bVal = value.toByteArray();
           } catch (IOException e) {
               // Should never happen
               throw new IllegalArgumentException("DER Value conversion");
           }

           sbuff.append('#');
           byte b;
           for (int j=0; j<bVal.length; j++) {
               b = bVal[j];
               // Character.forDigit yields lowercase hex, unlike the uppercase table used by
               // getValue.
               sbuff.append(Character.forDigit(0xf & (b >>> 4), 16));
               sbuff.append(Character.forDigit(0xf & b, 16));
           }
       } else {

           try {
               // Only the content bytes are decoded as UTF-8; PrintableString content is ASCII,
               // which decodes the same way.
               byte bVal[] = value.getData().toByteArray();

               valStr = new String(bVal, "UTF8");
           } catch (IOException e) {
               // Should never happen
               throw new IllegalArgumentException("DER Value conversion");
           }

           final String escapees = ",=<>;\"\\";
           char[] valChars = valStr.toCharArray();
           StringBuffer sbAVA = new StringBuffer(2 * valStr.length());
           char c;
           int r = 0;

           /*
            * Escape a leading '#'.
            */
           if ((valChars.length > 0) && (valChars[0] == '#')) {
               sbAVA.append('\\');
           }

           /*
            * Skip leading and trailing whitespace.
            */
           for (r=0; r<valChars.length; r++) {
               if (Character.isWhitespace(valChars[r])) {
                   continue;
               } else {
                   break;
               }
           }
           int pad = r;
           for (r=valChars.length-1; r >= 0; r--) {
               if (Character.isWhitespace(valChars[r])) {
                   continue;
               } else {
                   break;
               }
           }
           int end = r;

           boolean lastWhiteSpace = false;
           boolean inWhiteSpace = false;
           // Example: "  Foo,  Bar " yields "Foo\, Bar"; a whitespace run keeps its first
           // character, which may be a tab or newline rather than a space.
           for (r=pad; r<=end; r++) {
               c = valChars[r];
               inWhiteSpace = Character.isWhitespace(c);
               if (!inWhiteSpace) {
                   lastWhiteSpace = false;
                   if (escapees.indexOf(c) >= 0) {
                       sbAVA.append('\\');
                   }
                   sbAVA.append(c);
               } else {
                   if (lastWhiteSpace) {
                       //continue until non-whitespace
                       continue;
                   } else {
                       lastWhiteSpace = true;
                   }
                   // Keep only the first character of a whitespace run
                   sbAVA.append(c);
                   continue;
               }
           }

           sbuff.append(new String(sbAVA));
       }
       // Uppercasing then lowercasing with Locale.US, then compatibility decomposition, lets
       // differently cased or composed values compare equal: "CN=Foo" becomes "cn=foo".
       newName = Normalizer.normalize(
          new String(sbuff).toUpperCase(Locale.US).toLowerCase(Locale.US),
          Normalizer.DECOMP_COMPAT, 0);
       return(newName);
    }

    /**
     * Return an RFC 2253 compliant string representation of this AVA.
     *
     * @return a String representation of this AVA conforming to RFC 2253.
     */
    public String toRFC2253String()
    {
       String newName = null;
       String valStr;

       StringBuffer sbuff = new StringBuffer(100);
       if (isCompliant(RFC2253)) {
           newName = getName();
       } else {
           // Non-compliant OIDs are written in bare dotted form, which starts with a digit, so the
           // check below sends their values to hex.
           newName = oid.toString();
       }
       sbuff.append(newName);
       sbuff.append('=');
       // RFC 2253 requires hex values for numeric attribute types; any non-string tag is also
       // written in hex.
       if (((sbuff.charAt(0) >= '0') && (sbuff.charAt(0) <= '9')) ||
           (!isDerString(value, false))) {
           byte bVal[] = null;
           try {
               bVal = value.toByteArray();
           } catch (IOException e) {
               // Should never happen
               throw new IllegalArgumentException("DER Value conversion");
           }

           sbuff.append('#');
           byte b;
           for (int j=0; j<bVal.length; j++) {
               b = bVal[j];
               sbuff.append(Character.forDigit(0xf & (b >>> 4), 16));
               sbuff.append(Character.forDigit(0xf & b, 16));
           }
       } else {
           try {
               // The data stream is reset before copying so the whole content is included.
               DerInputStream in = value.getData();
               in.reset();
               byte bVal[] = in.toByteArray();
               valStr = new String(bVal, "UTF8");
           } catch (IOException e) {
               // Should never happen
               throw new IllegalArgumentException("DER Value conversion");
           }

           // Here '+' and '#' are escaped anywhere in the value, unlike the canonical form, which
           // escapes '#' only at the start.
           final String escapees = ",=+<>#;\"\\";
           char[] valChars = valStr.toCharArray();
           StringBuffer sbAVA = new StringBuffer(2 * valStr.length());

           /*
            * Figure out where the string should be padded
            */
           int pad = 0;
           // pad counts leading spaces and carriage returns; endc is the last character that is
           // neither.
           while (pad < valChars.length &&
               (valChars[pad] == ' ' || valChars[pad] == '\r'))
               pad++;
           int endc = valChars.length-1;

           while (endc >= 0 &&
               (valChars[endc] == ' ' || valChars[endc] == '\r'))
               endc--;

           /*
            * Quote any escapees and pad characters
            */
           for (int r=0; r<valChars.length; r++) {
               if (r < pad || r > endc || escapees.indexOf(valChars[r]) >= 0)
                   sbAVA.append('\\');
               sbAVA.append(valChars[r]);
           }

           sbuff.append(new String(sbAVA));
       }
       return(new String(sbuff));
    }

    /**
     * Return a string representation of the AVA in the form
     * name=value.
     */
    public String toString()
    {
       String attrName = null;

       if (debug != null)
           debug.entry(16384L, className, "toString");

       /*
        * What name do we use?
        */
       attrName = getName();

       String retVal = attrName + "=" + getValue();

       if (debug != null)
           debug.exit(16384L, className, "toString", retVal);

       return retVal;
    }
}

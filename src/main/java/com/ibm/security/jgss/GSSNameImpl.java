/*
 * Represents a GSS-API name that starts as a plain string or byte name, or as a parsed export
 * token, and becomes a mechanism name (MN) through canonicalize. Each canonicalize call asks the
 * manager for a per-mechanism GSSNameSpi and stores it in mechNames under its mechanism Oid.
 * equals and hashCode both compare the string built by mechSummary, so names with the same
 * mechanism elements match. export writes the single element of an MN as a length-prefixed token,
 * and parseExportName reads that same layout back.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This is the implementation class for org.ietf.jgss.GSSName.
 *
 */
public class GSSNameImpl implements GSSName {

    /**
     * Text and type of the name as imported; once a mechanism element exists, toString and
     * getStringNameType answer from that element instead.
     */
    private String name;
    private Oid nameType;

    // Last resort default mech.
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();

    /**
     * Maps each mechanism Oid to its GSSNameSpi; exactly one entry makes this object an MN, and
     * the entries decide equality and hashing.
     */
    private Hashtable mechNames;

    /**
     * Most recently added mechanism element; null until an export token is parsed or canonicalize
     * imports a name.
     */
    private GSSNameSpi mechNameSpi = null;

    private GSSManagerImpl manager = null;

    private Debug debug = new Debug();

    /*
     * Imports a string name.
     */
    GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType)
	throws GSSException {
	mechNames = new Hashtable(4);
	if (name == null ) {
	    throw new GSSException(GSSException.BAD_NAME, 0,
				   decodeString(""));
	} else {
	    this.nameType = nameType;
	    this.manager = manager;
	    this.name = name;
	}

	// An export token passed as a string is turned back into bytes and parsed at once, so the new
	// object is already an MN for the mechanism inside the token.
	if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
	    byte []exportName = null;
	    try {
		exportName = name.getBytes(decodeString(""));
	    }catch (Exception e) {
		// If encoding with the named charset throws, the platform default encoding is used
		// instead.
		exportName = name.getBytes();
	    }
	    GSSNameSpi nameSpi = parseExportName(exportName);
	    Oid mech = nameSpi.getMechanism();
	    mechNames.put(mech, nameSpi);
	    this.mechNameSpi = nameSpi;
	}
    }

    /*
     * Import name constructor. Parse the export name and
     * construct the mechNames table.
     */
    GSSNameImpl(GSSManagerImpl manager, byte []nameBytes, Oid nameType)
	throws GSSException {
	mechNames = new Hashtable(4);
	if (nameBytes == null ) {
	    throw new GSSException(GSSException.BAD_NAME, 0,
				   decodeString(""));
	} else {
	    this.nameType = nameType;
	    this.manager = manager;
       	}

	if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
	    // Parse the export name and create the mechNames table.
	    GSSNameSpi nameSpi = parseExportName(nameBytes);
	    Oid mech = nameSpi.getMechanism();
	    // The text form comes from the parsed element, not from the raw token bytes.
	    name = nameSpi.toString();		
	    mechNames.put(mech, nameSpi);
	    this.mechNameSpi = nameSpi;
	} else {
	    try {
                // A byte name of any other type is only decoded to text here; no mechanism element
                // is created until canonicalize runs.
                name = new String(nameBytes, decodeString(""));
	    } catch (Exception e) {
		name = new String(nameBytes);
	    }
	}
    }


    /*
     * Imports a string name and canonicalizes it for the given mech.
     */
    GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech) 
	throws GSSException {
	this(manager, name, nameType);
	if (mech == null) {
	    mech = defaultMech;
	}
	// If the delegated constructor already stored an element for this mech from an export token,
	// canonicalize reuses it rather than importing again.
	canonicalize(mech);
    }

    /*
     * Imports a byte name and canonicalizes it for the given mech.
     */
    GSSNameImpl(GSSManagerImpl manager, byte []nameBytes, Oid nameType, Oid mech)
	throws GSSException {
	this(manager, nameBytes, nameType);

	if (mech == null) {
	    mech = defaultMech;
	}
	canonicalize(mech);

    }


    /**
     * Anonymous names never equal anything but themselves, and only GSSNameImpl instances are
     * compared, by their mechSummary strings.
     */
    public boolean equals(GSSName other) throws GSSException {
	if (this == other) {
	    return true;
	} else if (other == null) {
	    return false;
	} else if (isAnonymous() || other.isAnonymous()) {
	    return false;
	} else {
	    return (other instanceof GSSNameImpl)
		&& mechSummary().equals(((GSSNameImpl) other).mechSummary());
	}
    }

    public boolean equals(Object another) {
	boolean retVal = false;
	try {
	    // A ClassCastException for a non-GSSName argument, or a GSSException, is swallowed, so the
	    // result is false.
	    retVal = equals((GSSName) another);
	} catch (Exception e) {
	}
	return retVal;
    }
    
    public int hashCode() {
	// Uses the same summary string as equals, so equal names hash alike.
	return mechSummary().hashCode();
    }

    /*
     * This string is used for testing equality.
     */
    private String mechSummary() {
	// With mech elements the summary is the element count followed by one entry per element;
	// without them it is the name type followed by the raw name.
	String result = "";
	int size = mechNames.size();
	if (size > 0) {

	    result += size + "";

	    GSSNameSpi element = null;
	    String entry;
	    Vector v = new Vector(size);
	    Enumeration e = mechNames.elements();
	    while (e.hasMoreElements()) {
		element = (GSSNameSpi) e.nextElement();
		entry = element.getMechanism() + decodeString("")
		+ element.getStringNameType() + ""
		    + element.toString();
		v.add(entry);
	    }
	    String list [] = (String []) v.toArray(new String [0]);
	    // Sorting removes the Hashtable's iteration order, so two names holding the same elements
	    // give the same summary.
	    Arrays.sort(list);
	    for (int i = 0; i  < list.length; i++) {
		result += "" + list [i];
	    }

	} else {
	    if (nameType != null) {
		result += nameType + "";
	    }
	    result += name;
	}

	return result;
    }


    /*
     * Canonicalize the name again (for a different mech).
     */
    public GSSName canonicalize(Oid mech)
	throws GSSException {

	if (mech == null) {
	    throw new GSSException(GSSException.BAD_MECH, 0,
				   decodeString(""));
	}
	// Check if the mech is already in the table.
	GSSNameSpi nameSpi = (GSSNameSpi) mechNames.get(mech);
	// A missing element is imported from the original string and kept; if another mech was already
	// present, this object now holds two entries and isMN turns false.
	if (nameSpi == null) {
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
	    nameSpi = importMechNameFromString(name, nameType, mech);
	    // Enter this new nameSpi into mechNames table.
	    mechNames.put(mech, nameSpi);
	    mechNameSpi = nameSpi;
	}
	// The returned name holds only this one element, so it is an MN even when this object is not.
	return new GSSNameImpl(manager, nameSpi);
    }

    /*
     * Builds the export token: header, mech OID length and DER,
     * then name length and bytes.
     */
    public byte[] export() 
	throws GSSException {
	// export needs exactly one element, because it writes whichever element the table yields
	// first.
	if (!isMN()) {
	    throw new GSSException(GSSException.NAME_NOT_MN, 0, 
				   decodeString(""));
	}

	try {
	    GSSNameSpi nameSpi = (GSSNameSpi) mechNames.elements().nextElement();
	    byte []mechOidBytes = nameSpi.getMechanism().getDER();
	    byte []nameBytes = nameSpi.export();

	    ByteArrayOutputStream result = new ByteArrayOutputStream();
	    byte []header = { 0x4, 0x1 };
            result.write(header, 0, header.length);
	    // Two-byte big-endian OID length; an 11-byte DER OID writes 0x00 0x0B.
	    result.write((mechOidBytes.length >>> 8) & 0xff);
	    result.write((mechOidBytes.length >>> 0) & 0xff);
            result.write(mechOidBytes, 0, mechOidBytes.length);
	    // Four-byte big-endian name length; a 300-byte name writes 0x00 0x00 0x01 0x2C.
	    result.write((nameBytes.length >>> 24) & 0xff);
	    result.write((nameBytes.length >>> 16) & 0xff);
	    result.write((nameBytes.length >>> 8) & 0xff);
	    result.write((nameBytes.length >>> 0) & 0xff);
            result.write(nameBytes, 0, nameBytes.length);
	    return result.toByteArray();
	} catch (Exception e) {
	    // Any failure while building the token is reported as BAD_NAME, with the cause's text
	    // appended.
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + e.toString());
	}
    }

    public String toString() {
	if (mechNameSpi != null) {
	    return mechNameSpi.toString();
	} else {
	    return name;
	}
    }

    public Oid getStringNameType() throws GSSException {
	if (mechNameSpi != null) {
	    return this.mechNameSpi.getStringNameType();
	} else {
	    return nameType;
	}
    }

    public boolean isAnonymous() {

	if (mechNameSpi != null) {
	    // The mechanism element's own anonymity flag takes precedence over the imported name type.
	    return this.mechNameSpi.isAnonymousName();
	} else if (nameType == null) {
	    return false;
	}
	return nameType.equals(GSSName.NT_ANONYMOUS);
    }
    
    public boolean isMN() {
	return mechNames.size() == 1;
    }
    
    public GSSNameSpi getMechName(Oid mech) {
	// Returns null when the name was never canonicalized for this mech.
	return (GSSNameSpi) mechNames.get(mech);
    }


    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
    static {
	try {
	    // If the Oid cannot be built, the failure is only logged and the field stays null.
	    NT_HOSTBASED_SERVICE_RFC2743 = new Oid(decodeString(""));
	} catch(Exception e) {
	    Debug d = new Debug();
	    d.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + e);
	}
    }
    
    /**
     * Token ID that export writes and parseExportName requires as the first two bytes.
     */
    static byte [] exportHeader  = { 0x4, 0x1 }; 
    private GSSNameSpi parseExportName(byte [] exportName) throws GSSException {
	int offset = 0;
	if (exportName.length < 2) {
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exportName.length + decodeString(""));
	}
	if (exportName[0] != exportHeader[0] ||
	    exportName[1] != exportHeader[1])
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + Integer.toHexString(exportName[0]) + "" + Integer.toHexString(exportName[1]) + decodeString("") + Integer.toHexString(exportHeader[0]) + "" + Integer.toHexString(exportHeader[1]) + decodeString(""));

	offset += 2;
	// Each length check runs before reading, so a truncated token fails with BAD_NAME rather than
	// an index error.
	if (exportName.length < offset + 2) {
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exportName.length + decodeString(""));
	}
	// Bytes are masked to unsigned, so 0x00 0x0B gives 11 and 0x01 0x00 gives 256.
	int mechOidSize = (((exportName[offset + 0] << 8) & 0xff00) + 
			((exportName[offset + 1] << 0) & 0xff));
	offset += 2;
	if (exportName.length < offset + mechOidSize) {
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exportName.length + decodeString(""));
	}

	byte []mechOidBytes = new byte[mechOidSize];
	System.arraycopy(exportName, offset, mechOidBytes, 0,
			 mechOidBytes.length);
	offset += mechOidSize;

	Oid mech = new Oid(mechOidBytes);
	if (mech == null) {
	    throw new GSSException(GSSException.BAD_MECH, 0, decodeString(""));
	}

	if (exportName.length < offset + 4) {
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exportName.length + decodeString(""));
	}
        int nameSize = ((exportName[offset + 0] & 0xff) << 24) +
            ((exportName[offset + 1] & 0xff) << 16) +
            ((exportName[offset + 2] & 0xff) << 8) +
            ((exportName[offset + 3] & 0xff) << 0);

	offset += 4;
	// A first length byte of 0x80 or more makes nameSize negative, which is rejected here.
	if (nameSize < 0 || exportName.length < offset + nameSize) {
	    throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exportName.length + decodeString(""));
	}

	byte []nameBytes = new byte[nameSize];
	System.arraycopy(exportName, offset, nameBytes, 0,
			 nameSize);

	// The extracted name bytes go to the manager as an NT_EXPORT_NAME for the mechanism read from
	// the token.
	return importMechName(nameBytes, mech);
	
    }


 
    private GSSNameSpi importMechName(byte [] nameBytes, Oid mech) 
	throws GSSException {
	return manager.createNameSpi(nameBytes, 
						 GSSName.NT_EXPORT_NAME,
						 mech);
    }
    

    private GSSNameSpi importMechNameFromString(String name, 
						Oid nameType, 
						Oid mech) 
	throws GSSException {
	return manager.createNameSpi(name, 
						 nameType, 
						 mech);
    }


    /*
     * Called via canonicalize. 
     */
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi nameSpi) {
	// Builds an MN around one existing element, copying its type and text so that later
	// canonicalize calls can re-import from them.
	mechNames = new Hashtable(4);
	this.manager = manager;
	Oid mech = nameSpi.getMechanism();
	mechNames.put(mech, nameSpi);
	mechNameSpi = nameSpi;
	nameType = nameSpi.getStringNameType();
	name = nameSpi.toString();
    }

    private static String decodeString(String input) {
	// Each character is XORed with one of five key characters chosen by its index modulo 5, so
	// applying the method twice returns the input.
	final int size = input.length();
	char[] result = new char[size];
	input.getChars(0, size, result, 0);
	int pos = 0;
	do {
	    char c = result[pos];
	    result[pos] = (char) (c ^ ((pos % 5) == 0 ? '`' : (pos % 5) == 1 ? ':' :
		    (pos % 5) == 2 ? 'b' : (pos % 5) == 3 ? 'g' : '_'));
	    ++pos;
	} while (pos < size);
	return new String(result);
    }

}

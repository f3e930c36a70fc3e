/*
 * Holds a list of authorization-data entries and converts it to and from a DER SEQUENCE, with
 * AuthorizationDataEntry decoding and encoding each element. parse reads the list from inside an
 * explicit context tag. writeAuth writes it to a credentials cache writer as a count followed by
 * each entry.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements the ASN.1 AuthorizationData type.
 *
 */
public class AuthorizationData implements Cloneable {

	/**
	 * Stays null when decoded from an empty sequence; asn1Encode and writeAuth read entry.length,
	 * so they need it to be non-null.
	 */
	public AuthorizationDataEntry[] entry;

	private AuthorizationData() {
	}

	public AuthorizationData(AuthorizationDataEntry[] adEntry) {
		this.entry = adEntry;
	}

	public AuthorizationData(AuthorizationDataEntry adEntry) {
		this.entry = new AuthorizationDataEntry[1];
		this.entry[0] = adEntry;
	}

	/**
	 * Makes a deep copy: each entry is cloned, so the copy shares no entry objects with the
	 * original. A null array stays null in the copy.
	 */
	public Object clone() {
		AuthorizationData copy = new AuthorizationData();
		if (this.entry != null) {
			copy.entry = new AuthorizationDataEntry[entry.length];
			for (int i = 0; i < entry.length; i++)
				copy.entry[i] = (AuthorizationDataEntry) entry[i].clone();
		}
		return copy;
	}

	public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
		DerValue der;
		Vector<AuthorizationDataEntry> v = new Vector<>();

		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(906);
		while (encoding.getData().available() > 0) {
			der = encoding.getData().getDerValue();
			v.addElement(new AuthorizationDataEntry(der));
		}

		if (v.size() > 0) {
			entry = new AuthorizationDataEntry[v.size()];
			v.copyInto(entry);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream temp = new DerOutputStream();

		DerValue[] der = new DerValue[this.entry.length];
		for (int i = 0; i < this.entry.length; i++) {
			der[i] = new DerValue(entry[i].asn1Encode());
		}

		temp.putSequence(der);
		return temp.toByteArray();
	}

	/**
	 * Create an Authorization data object from the DerInputStream.
	 * If optional is true and the object is missing then null is returned
	 *
	 */
	public static AuthorizationData parse(
		DerInputStream data,
		byte explicitTag,
		boolean optional)
		throws Asn1Exception, IOException {
		DerValue der;
		// When the field is optional and the next tag number differs, returns null without
		// consuming anything. Otherwise the explicit tag is read and must match. For example,
		// explicitTag 8 accepts a field tagged [8] and throws on [9].
		if ((optional) && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag)
			return null;
		der = data.getDerValue();
		if (explicitTag != (der.getTag() & (byte) 0x1F))
			throw new Asn1Exception(906);
		else {
			DerValue subDer = der.getData().getDerValue();
			return new AuthorizationData(subDer);
		}
	}

	/**
	* Writes the entry count and every entry to the given CredentialsCacheWriter
	*/
	public void writeAuth(com.ibm.security.krb5.internal.ccache.CredentialsCacheWriter cacheWriter)
		throws java.io.IOException {
		int size = entry.length;
		cacheWriter.writeLength(size);
		for (int i = 0; i < size; i++) {
			entry[i].writeEntry(cacheWriter);
		}
	}

}

/*
 * Holds a list of encryption-type entries. It decodes every element of the given DER value's data
 * as an ETypeInfoEntry and encodes the entries back as a SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements the ASN.1 ETypeInfo type.
 *
 */
public class ETypeInfo {
	public ETypeInfoEntry[] entry;

	/**
	 * The outer tag is not checked. An encoding with no elements leaves entry null, and asn1Encode
	 * reads entry.length, so it needs at least one entry.
	 */
	public ETypeInfo(DerValue encoding) throws Asn1Exception, IOException {
		DerValue der;
		Vector<ETypeInfoEntry> v = new Vector<>();

		while (encoding.getData().available() > 0) {
			der = encoding.getData().getDerValue();
			v.addElement(new ETypeInfoEntry(der));
		}

		if (v.size() > 0) {
			entry = new ETypeInfoEntry[v.size()];
			v.copyInto(entry);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		DerValue[] der = new DerValue[entry.length];
		for (int i = 0; i < this.entry.length; i++) {
			der[i] = new DerValue(entry[i].asn1Encode());
		}

		out.putSequence(der);
		return out.toByteArray();
	}
}

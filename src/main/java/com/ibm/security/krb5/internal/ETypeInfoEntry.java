/*
 * Holds one encryption type with an optional salt and converts it to and from a DER SEQUENCE of
 * [0] INTEGER and [1] OCTET STRING.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the ASN.1 ETypeInfoEntry type.
 *
 */
public class ETypeInfoEntry {

	public int eType;
	/**
	 * Null when the decoded entry has no [1] field; asn1Encode then leaves the field out, so such
	 * an entry encodes back without a salt.
	 */
	public byte[] salt;

	/**
	 * Decoding requires etype [0], then takes the optional salt [1], with nothing after them.
	 */
	public ETypeInfoEntry(DerValue encoding) throws Asn1Exception, IOException {
		DerValue der;

		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(906);

		der = encoding.getData().getDerValue();
		if ((der.getTag() & (byte) 0x1F) == ((byte) 0x00))
			eType = der.getData().getBigInteger().intValue();
		else
			throw new Asn1Exception(906);

		// A second field is read only if bytes remain, and it must then be [1]; for example, a
		// sequence of [0] then [2] throws.
		if (encoding.getData().available() > 0) {
			der = encoding.getData().getDerValue();
			if ((der.getTag() & (byte) 0x1F) == ((byte) 0x01))
				salt = der.getData().getOctetString();
			else
				throw new Asn1Exception(906);
		}

		if (encoding.getData().available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();

		temp.putInteger(this.eType);
		out
			.write(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00),
				temp);

		// Salt is left out when null.
		if (salt != null) {
			temp = new DerOutputStream();
			temp.putOctetString(this.salt);
			out
				.write(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01),
					temp);
		}

		// Wraps the context-tagged fields in a SEQUENCE, the outer tag the constructor checks
		// first.
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, out);
		return temp.toByteArray();
	}

}

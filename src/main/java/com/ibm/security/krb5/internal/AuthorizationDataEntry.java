/*
 * Holds one authorization-data element, a numeric type and raw bytes. It decodes the element from,
 * and encodes it to, a DER SEQUENCE of [0] INTEGER and [1] OCTET STRING, and can write it to a
 * credentials cache writer.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements one entry of the ASN.1 AuthorizationData type.
 *
 */
public class AuthorizationDataEntry implements Cloneable {

	public int adType;
	/**
	 * Must be non-null for asn1Encode and writeEntry, which read it directly.
	 */
	public byte[] adData;

	private AuthorizationDataEntry() {
	}

	public AuthorizationDataEntry(int adType, byte[] adData) {
		this.adType = adType;
		this.adData = adData;
	}

	/**
	 * Copies the byte array so that the clone shares no data with this entry.
	 */
	public Object clone() {
		AuthorizationDataEntry copy = new AuthorizationDataEntry();
		copy.adType = this.adType;
		if (this.adData != null) {
			copy.adData = new byte[adData.length];
			System.arraycopy(this.adData, 0, copy.adData, 0, adData.length);
		}
		return copy;
	}

	/**
	 * Requires exactly two fields, in the order [0] then [1]; a missing, reordered or extra field
	 * throws Asn1Exception.
	 */
	public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
		DerValue der;

		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(906);

		der = encoding.getData().getDerValue();
		if ((der.getTag() & (byte) 0x1F) == 0x00)
			adType = der.getData().getBigInteger().intValue();
		else
			throw new Asn1Exception(906);

		der = encoding.getData().getDerValue();
		if ((der.getTag() & (byte) 0x1F) == 0x01)
			adData = der.getData().getOctetString();
		else
			throw new Asn1Exception(906);

		if (encoding.getData().available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	/**
	 * Writes both fields with explicit constructed context tags, then wraps them in a SEQUENCE,
	 * the layout the DerValue constructor reads back.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream out = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();

		temp.putInteger(this.adType);
		out
			.write(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00),
				temp);

		temp = new DerOutputStream();
		temp.putOctetString(this.adData);
		out
			.write(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01),
				temp);

		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, out);
		return temp.toByteArray();
	}

	/**
	 * Write the entry's type, length and data to the given CredentialsCacheWriter
	 */
	public void writeEntry(com.ibm.security.krb5.internal.ccache.CredentialsCacheWriter cacheWriter)
		throws java.io.IOException {
		cacheWriter.writeType(adType);
		cacheWriter.writeLength(adData.length);
		cacheWriter.write(adData, 0, adData.length);
	}

}

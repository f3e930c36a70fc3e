/*
 * Holds the fields of a Kerberos authenticator and converts them to and from DER. The constructors
 * taking an encoding run decode, which reads context-tagged fields [0] to [8] in order. asn1Encode
 * writes the fields back in that same order as a SEQUENCE inside constructed application tag 2.
 * Checksum, subkey, sequence number and authorization data are optional and are null when absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Implements the ASN.1 Authenticator type.
 *
 */
public class Authenticator {

	/**
	 * Set to 5 by the field constructor; decode rejects any other value with KrbApErrException.
	 */
	private int versionNumber;
	private Realm realm;
	private PrincipalName client;
	private int microSeconds;
	private KerberosTime time;
	/**
	 * Boxed so that null can mark this optional field as absent; asn1Encode writes tag 7 only when
	 * it is non-null.
	 */
	private Integer seqNumber;


	private Checksum checksum;

	private EncryptionKey subKey;

	private AuthorizationData authzData;

	/**
	 * Constructs an Authenticator.
	 */
	public Authenticator(
		Realm crealm,
		PrincipalName cname,
		Checksum cksum,
		int cusec,
		KerberosTime ctime,
		EncryptionKey subKey,
		Integer seqNumber,
		AuthorizationData authzData) {
		this.versionNumber = 5;
		this.realm = crealm;
		this.client = cname;
		this.checksum = cksum;
		this.microSeconds = cusec;
		this.time = ctime;
		this.subKey = subKey;
		this.seqNumber = seqNumber;
		this.authzData = authzData;
	}

	/**
	 * Constructs an Authenticator from its ASN.1 DER encoding, received from a
	 * peer entity.
	 */
	public Authenticator(byte[] encoding)
		throws Asn1Exception, IOException, KrbApErrException, RealmException {
		decode(new DerValue(encoding));
	}

	/**
	 * Constructs an Authenticator from a DER value.
	 */
	public Authenticator(DerValue encoding)
		throws Asn1Exception, IOException, KrbApErrException, RealmException {
		decode(encoding);
	}

	/**
	 * Takes fields from the sequence's data stream one after another, so the checks must follow
	 * tag order. Each tag test compares only the low five bits, which hold the tag number. A
	 * required field with the wrong tag number throws Asn1Exception.
	 */
	private void decode(DerValue encoding)
		throws Asn1Exception, IOException, KrbApErrException, RealmException {

		DerValue der;

		// Expects a constructed application tag 2 wrapping the sequence
		if (((encoding.getTag() & (byte) 0x1F) == ((byte) 0x02))
			&& encoding.isApplication() == true
			&& encoding.isConstructed() == true)
			encoding = encoding.getData().getDerValue();
		else
			throw new Asn1Exception(906);

		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(906);

		der = encoding.getData().getDerValue();
		if ((der.getTag() & (byte) 0x1F) == ((byte) 0x00)) {
			// The INTEGER is read as a BigInteger and narrowed with intValue, which keeps only its
			// low 32 bits.
			versionNumber = der.getData().getBigInteger().intValue();
			if (versionNumber != 5)
				throw new KrbApErrException(39);
		} else
			throw new Asn1Exception(906);

		realm = Realm.parse(encoding.getData(), (byte) 0x01, false);

		client = PrincipalName.parse(encoding.getData(), (byte) 0x02, false);

		checksum = Checksum.parse(encoding.getData(), (byte) 0x03, true);

		der = encoding.getData().getDerValue();
		if ((der.getTag() & (byte) 0x1F) == ((byte) 0x04))
			microSeconds = der.getData().getBigInteger().intValue();
		else
			throw new Asn1Exception(906);

		time = KerberosTime.parse(encoding.getData(), (byte) 0x05, false);

		// If nothing follows the time field, all trailing optional fields become null, and the
		// block below also finds the stream empty.
		if (encoding.getData().available() > 0) {
			subKey = EncryptionKey.parse(encoding.getData(), (byte) 0x06, true);
		} else {
			subKey = null;
			seqNumber = null;
			authzData = null;
		}

		// seq-number and authorization-data are both optional.
		if (encoding.getData().available() <= 0) {
			seqNumber = null;
			authzData = null;
		} else {
			// peekByte reads the next tag without consuming it, so a field other than [7] is left
			// in the stream for the authorization-data parse.
			int nextTag = (encoding.getData().peekByte()) & (byte) 0x1F;
			if (nextTag == 0x07) {
				der = encoding.getData().getDerValue();
				nextTag = der.getTag() & (byte) 0x1F;
				if (nextTag == 0x07) {
					seqNumber = new Integer(der.getData().getBigInteger().intValue());
				}
			}
			// Reached with or without a sequence number, so authorization data may follow the time
			// field or the subkey directly.
			if (encoding.getData().available() > 0) {
				authzData = AuthorizationData.parse(encoding.getData(), (byte) 0x08, true);
			} else {
				authzData = null;
			}
		}
		// Any bytes left after the last recognised field make the whole encoding invalid.
		if (encoding.getData().available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	/**
	 * Wraps each present field in an explicit context tag, in ascending tag order, then puts them
	 * in a SEQUENCE under application tag 2, the layout decode expects. Realm, client and time are
	 * encoded with no null check, so they must be set. For example, with every optional field
	 * null, the sequence holds five elements tagged 0, 1, 2, 4 and 5.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		Vector<DerValue> v = new Vector<>();
		DerOutputStream temp;

		temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(this.versionNumber));

		v.addElement(
			new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp.toByteArray()));

		v.addElement(
			new DerValue(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01),
				this.realm.asn1Encode()));

		v.addElement(
			new DerValue(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02),
				this.client.asn1Encode()));

		if (this.checksum != null) {
			v.addElement(
				new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03),
					this.checksum.asn1Encode()));
		}

		temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(this.microSeconds));
		v.addElement(
			new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x04), temp.toByteArray()));

		v.addElement(
			new DerValue(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x05),
				this.time.asn1Encode()));

		if (this.subKey != null) {
			v.addElement(
				new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6),
					this.subKey.asn1Encode()));
		}

		if (this.seqNumber != null) {
			temp = new DerOutputStream();
			temp.putInteger(this.seqNumber);
			v.addElement(
				new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7),
					temp.toByteArray()));
		}
		if (this.authzData != null) {
			v.addElement(
				new DerValue(
					DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8),
					this.authzData.asn1Encode()));
		}

		DerValue[] der = new DerValue[v.size()];
		v.copyInto(der);
		temp = new DerOutputStream();
		temp.putSequence(der);

		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 0x02), temp);

		return out.toByteArray();
	}

	/**
	 * @return the value of checksum
	 */
	public final Checksum getChecksum() {
		return checksum;
	}

	/**
	 * @return the value of seqNumber
	 */
	public final Integer getSeqNumber() {
		return seqNumber;
	}

	/**
	 * @return the value of subKey
	 */
	public final EncryptionKey getSubKey() {
		return subKey;
	}

	public int getVersionNumber() {
		return this.versionNumber;
	}

	public Realm getRealm() {
		return this.realm;
	}

	public PrincipalName getClient() {
		return this.client;
	}

	public int getMicroSeconds() {
		return this.microSeconds;
	}

	public KerberosTime getTime() {
		return this.time;
	}

	public EncryptionKey getSubsesionKey() {
		return this.subKey;
	}

	/**
	 * Returns -1 when no sequence number is held; getSeqNumber returns the null instead.
	 */
	public int getSequenceNumber() {
		return (this.seqNumber == null) ? -1 : this.seqNumber.intValue();
	}

	public AuthorizationData getAuthzData() {
		return this.authzData;
	}
}

/*
 * Holds the decrypted fields of a Kerberos ticket and converts them to and from DER. Values arrive
 * either through the field-by-field constructor or by decoding an APPLICATION 3 value wrapping a
 * SEQUENCE whose context tags 0 to 10 map onto the private fields. asn1Encode writes the same
 * layout back, skipping optional fields that are null, so decoding its output restores the same
 * fields. The getters return the stored references unchanged.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class EncTicketPart
{

    /**
     * Stores every argument as given, with no checks; asn1Encode later calls asn1Encode on
     * ticketFlags, encryptionKey, clientRealm, client, transitedEncoding, authTime and endTime
     * unguarded, so those must be non-null before encoding.
     */
    public EncTicketPart(TicketFlags ticketFlags, EncryptionKey encryptionKey, Realm clientRealm, PrincipalName client, TransitedEncoding transitedEncoding, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewableTillTime, HostAddresses clientAddresses, AuthorizationData authzData)
    {
        this.ticketFlags = ticketFlags;
        this.encryptionKey = encryptionKey;
        this.clientRealm = clientRealm;
        this.client = client;
        this.transitedEncoding = transitedEncoding;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewableTillTime = renewableTillTime;
        this.clientAddresses = clientAddresses;
        this.authzData = authzData;
    }

    /**
     * Wraps the raw bytes in a DerValue and shares the decoding path with the DerValue
     * constructor.
     */
    public EncTicketPart(byte encoding[])
        throws Asn1Exception, KrbException, IOException
    {
        decodeFields(new DerValue(encoding));
    }

    public EncTicketPart(DerValue asn1Value) throws Asn1Exception, KrbException, IOException {
		decodeFields(asn1Value);
	}
	
	/**
	 * Emits two lowercase hex digits and a space per byte for the first length bytes, so length
	 * must not exceed b.length. Masking after the shift stops sign extension: (byte)0xA5 shifts to
	 * -6, and masking with 0xf leaves 0xA, giving "a5 ".
	 */
	private static String bytesToHex(byte b[], int length)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        do
        {
            if(i >= length)
                break;
            int j = b[i] >> 4 & 0xf;
            int k = b[i] & 0xf;
            stringbuffer.append(Integer.toHexString(j));
            stringbuffer.append(Integer.toHexString(k));
            stringbuffer.append(' ');
            i++;
        } while(true);
        return stringbuffer.toString();
    }
	
	private void decodeFields(DerValue asn1Value) throws Asn1Exception,
	IOException, RealmException {
	// Clears the trailing optional fields first, so any that are absent from the input stay null.
	renewableTillTime = null;
	clientAddresses = null;
	authzData = null;
	DerValue chDer;
	DerValue der;
	// The low five tag bits must equal 3, and the value must be application-class and constructed;
	// any other shape raises error 906.
	if (((chDer = asn1Value).getTag() & 0x1f) != 3
			|| !(der = chDer).isApplication()
			|| !der.isConstructed()) {
		throw new Asn1Exception(906);
	}
	{
		// The application wrapper must hold exactly a SEQUENCE, which carries the tagged fields.
		if ((der = der.getData().getDerValue()).getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(906);
		}
		// Each parse reads from the same sequence stream, so fields must be read in tag order 0 to
		// 7; the last argument marks a field as optional, which here applies only to tag 6.
		ticketFlags = TicketFlags.parse(der.getData(), (byte) 0, false);
		encryptionKey = EncryptionKey.parse(der.getData(), (byte) 1, false);
		clientRealm = Realm.parse(der.getData(), (byte) 2, false);
		client = PrincipalName.parse(der.getData(), (byte) 3, false);
		transitedEncoding = TransitedEncoding.parse(der.getData(),
				(byte) 4, false);
		authTime = KerberosTime.parse(der.getData(), (byte) 5, false);
		startTime = KerberosTime.parse(der.getData(), (byte) 6, true);
		endTime = KerberosTime.parse(der.getData(), (byte) 7, false);
		// Tags 8, 9 and 10 are optional and trailing, so each is tried only while unread bytes
		// remain in the sequence.
		int remain = der.getData().available();
		if (remain > 0) {
			renewableTillTime = KerberosTime.parse(der.getData(), (byte) 8,
					true);
		}
		remain = der.getData().available();
		if (remain > 0) {
			clientAddresses = HostAddresses.parse(der.getData(), (byte) 9,
					true);
		}
		remain = der.getData().available();
		if (remain > 0) {
			authzData = AuthorizationData.parse(der.getData(), (byte) 10,
					true);
		}
		// Any bytes left after tag 10 mean an unknown or out-of-order field, which is rejected
		// with 906.
		remain = der.getData().available();
		if (remain > 0) {
			throw new Asn1Exception(906);
		}
	}
}

/**
 * Mirrors decodeFields: fields go out in ascending tag order, each wrapped in its constructed
 * context tag, and null optional fields are skipped rather than encoded as empty values.
 */
public byte[] asn1Encode() throws Asn1Exception,
    IOException
{
    DerOutputStream der = new DerOutputStream();
    DerOutputStream bytes = new DerOutputStream();
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), ticketFlags.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), encryptionKey.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), clientRealm.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), client.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)4), transitedEncoding.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)5), authTime.asn1Encode());
    if(startTime != null)
        der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)6), startTime.asn1Encode());
    der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)7), endTime.asn1Encode());
    if(renewableTillTime != null)
        der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)8), renewableTillTime.asn1Encode());
    if(clientAddresses != null)
        der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)9), clientAddresses.asn1Encode());
    if(authzData != null)
        der.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)10), authzData.asn1Encode());
    // Wraps the tagged fields in a SEQUENCE, which then goes inside constructed APPLICATION tag 3,
    // matching the checks in decodeFields.
    bytes.write(DerValue.tag_Sequence, der);
    DerOutputStream out = new DerOutputStream();
    out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)3), bytes);
    return out.toByteArray();
}

public TicketFlags getTicketFlags()
{
    return ticketFlags;
}

public EncryptionKey getEncryptionKey()
{
    return encryptionKey;
}

public Realm getClientRealm()
{
    return clientRealm;
}

public PrincipalName getClient()
{
    return client;
}

public TransitedEncoding getTransitedEncoding()
{
    return transitedEncoding;
}

public KerberosTime getAuthTime()
{
    return authTime;
}

public KerberosTime getStartTime()
{
    return startTime;
}

public KerberosTime getEndTime()
{
    return endTime;
}

public KerberosTime getRenewableTillTime()
{
    return renewableTillTime;
}

public HostAddresses getClientAddresses()
{
    return clientAddresses;
}

public AuthorizationData getAuthzData()
{
    return authzData;
}

/**
 * Fields for tags 0 to 10 in order; startTime, renewableTillTime, clientAddresses and authzData
 * may be null.
 */
private TicketFlags ticketFlags;
private EncryptionKey encryptionKey;
private Realm clientRealm;
private PrincipalName client;
private TransitedEncoding transitedEncoding;
private KerberosTime authTime;
private KerberosTime startTime;
private KerberosTime endTime;
private KerberosTime renewableTillTime;
private HostAddresses clientAddresses;
private AuthorizationData authzData;
}

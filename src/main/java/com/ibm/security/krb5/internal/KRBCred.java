/*
 * Parses a KRB-CRED message from raw bytes and re-encodes it. The constructor passes the bytes to
 * init, which checks the [APPLICATION 22] wrapper and the inner SEQUENCE, then reads pvno,
 * msg-type, the ticket list and enc-part in order. It rejects wrong tags, a version other than 5,
 * a message type other than 22 and any element after enc-part. asn1Encode writes the fields back
 * from the values init stored, so it needs an object that init has filled.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno     [0] INTEGER (5),
 *     msg-type [1] INTEGER (22),
 *     tickets  [2] SEQUENCE OF Ticket,
 *     enc-part [3] EncryptedData }  (RFC 4120 5.8)
 */
public class KRBCred {

    /**
     * This stays null until init fills it. After parsing it holds one entry per ticket, possibly
     * none.
     */
    public Ticket[] tickets = null;
    public EncryptedData encPart;

    private int pvno;
    private int msgType;

    public KRBCred(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        init(new DerValue(data));
    }

    private void init(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        // 0x16 is 22, the KRB-CRED application tag number, and only the tag's low five bits are
        // compared.
        if (((encoding.getTag() & (byte) 0x1F) != (byte) 0x16) || !encoding.isApplication()
                || !encoding.isConstructed()) {
            throw new Asn1Exception(906);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        DerValue subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 0x00) {
            throw new Asn1Exception(906);
        }
        pvno = subDer.getData().getBigInteger().intValue();
        if (pvno != 5) {
            // A version other than 5 raises KrbApErrException, not Asn1Exception, so callers can
            // tell a protocol mismatch from a malformed encoding.
            throw new KrbApErrException(39);
        }
        subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 0x01) {
            throw new Asn1Exception(906);
        }
        msgType = subDer.getData().getBigInteger().intValue();
        if (msgType != 22) {
            throw new KrbApErrException(40);
        }
        subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 0x02) {
            throw new Asn1Exception(906);
        }
        DerValue subsubDer = subDer.getData().getDerValue();
        // Field [2] must hold a universal SEQUENCE OF, and each element inside is decoded as one
        // Ticket until the sequence is used up.
        if (subsubDer.getTag() != DerValue.tag_SequenceOf) {
            throw new Asn1Exception(906);
        }
        Vector v = new Vector();
        while (subsubDer.getData().available() > 0) {
            v.addElement(new Ticket(subsubDer.getData().getDerValue()));
        }
        // The Vector is copied into an array sized to its count, so an empty sequence yields a
        // zero-length array rather than null.
        tickets = new Ticket[v.size()];
        v.copyInto(tickets);
        encPart = EncryptedData.parse(der.getData(), (byte) 0x03, false);
        // enc-part must be the last element; anything after it fails the parse.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    /**
     * Rebuilds the message from the inside out: first the four context-tagged fields, then the
     * SEQUENCE, then the [APPLICATION 22] wrapper. pvno and msgType come from the parsed values,
     * so they are 5 and 22.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream temp = new DerOutputStream();
        DerOutputStream bytes = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(pvno));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(msgType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        temp = new DerOutputStream();
        // Tickets are written in array order, so the encoding keeps the parsed order.
        for (int i = 0; i < tickets.length; i++) {
            temp.write(tickets[i].asn1Encode());
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_SequenceOf, temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02), seq);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03), encPart.asn1Encode());
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 0x16), temp);
        return bytes.toByteArray();
    }
}

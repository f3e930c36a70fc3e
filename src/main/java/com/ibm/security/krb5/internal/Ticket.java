/*
 * Decodes a Kerberos ticket from bytes or a DER value, keeps its four fields in public members,
 * and encodes them back with the same tags. init checks the outer application tag 1 and the
 * sequence, then reads the version and requires it to be 5. It then parses the realm, server name
 * and encrypted part in order and rejects trailing data. parse reads a ticket from an explicitly
 * tagged field of a larger stream. clone copies each field through that field's own clone.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *     tkt-vno  [0] INTEGER (5),
 *     realm    [1] Realm,
 *     sname    [2] PrincipalName,
 *     enc-part [3] EncryptedData }  (RFC 4120 5.3)
 */
public class Ticket implements Cloneable {

    public int tkt_vno;
    public Realm realm;
    public PrincipalName sname;
    public EncryptedData encPart;

    /**
     * Used only by clone, which sets every field itself.
     */
    private Ticket() {
    }

    public Ticket(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        init(new DerValue(data));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        init(encoding);
    }

    public Object clone() {
        Ticket t = new Ticket();
        // clone needs realm, sname and encPart to be non-null; a successful init sets all three.
        t.realm = (Realm) realm.clone();
        t.sname = (PrincipalName) sname.clone();
        t.encPart = (EncryptedData) encPart.clone();
        t.tkt_vno = tkt_vno;
        return t;
    }

    private void init(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        DerValue der;
        DerValue subDer;
        // The low five bits of the tag byte are the tag number, and class and form are checked
        // apart, so only a constructed [APPLICATION 1] passes.
        if (((encoding.getTag() & (byte) 0x1F) != 0x01) || !encoding.isApplication()
                || !encoding.isConstructed()) {
            throw new Asn1Exception(906);
        }
        der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        subDer = der.getData().getDerValue();
        if ((subDer.getTag() & (byte) 0x1F) != (byte) 0x00) {
            throw new Asn1Exception(906);
        }
        tkt_vno = subDer.getData().getBigInteger().intValue();
        if (tkt_vno != 5) {
            // A well-formed ticket with a version other than 5 raises KrbApErrException 39 rather
            // than Asn1Exception.
            throw new KrbApErrException(39);
        }
        // Realm, name and encrypted part are read from the same sequence stream in this fixed
        // order, with context tags 1 to 3, and none of them is optional.
        realm = Realm.parse(der.getData(), (byte) 0x01, false);
        sname = PrincipalName.parse(der.getData(), (byte) 0x02, false);
        encPart = EncryptedData.parse(der.getData(), (byte) 0x03, false);
        if (der.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
        // The server name takes the ticket's realm, because the PrincipalName encoding carries no
        // realm of its own.
        sname.setRealm(realm);
    }

    public PrincipalName getServer() {
        return sname;
    }

    public Realm getRealm() {
        return realm;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(tkt_vno));
        // Each field is wrapped in its explicit context tag, in the same order init reads them.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02), sname.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03), encPart.asn1Encode());
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream ticket = new DerOutputStream();
        // The sequence is wrapped in [APPLICATION 1], which init requires when decoding.
        ticket.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 0x01), temp);
        return ticket.toByteArray();
    }

    public static Ticket parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException, RealmException, KrbApErrException {
        // An absent optional field leaves the stream untouched and yields null.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        // The content of the explicit tag is the ticket's own application-tagged value, which goes
        // to the constructor.
        return new Ticket(der.getData().getDerValue());
    }
}

package com.ibm.security.pkcs9;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * A PKCS #9 attribute (RFC 2985) with a single value:
 * <code>SEQUENCE { type OBJECT IDENTIFIER, values SET OF value }</code>.
 * The value is an ObjectIdentifier (content type), a byte array (message digest, an OCTET
 * STRING) or a Date (signing time, a UTCTime). PKCS9 tells which value belongs to which type.
 *
 * @see PKCS9
 */
public class PKCS9DerObject extends PKCSDerObject {

    /**
     * No initializers here: the byte[] constructor sets these fields in decode, which runs inside
     * the superclass constructor, and an initializer would then overwrite them.
     */
    private ObjectIdentifier attributeId;
    private Object value;

    /**
     * Constructs the attribute from its type and value. Use PKCS9.getPKCS9Attribute, which
     * checks that the value fits the type.
     */
    PKCS9DerObject(ObjectIdentifier attributeId, Object value) {
        this.attributeId = attributeId;
        this.value = value;
    }

    /**
     * Constructs the attribute from its DER encoding.
     *
     * @param encoding the DER encoding of the attribute
     * @exception IOException if the encoding is not a single-valued attribute
     */
    public PKCS9DerObject(byte[] encoding) throws IOException {
        super(encoding);
    }

    /** Returns the attribute type. */
    public ObjectIdentifier getObjectIdentifier() {
        return attributeId;
    }

    /** Returns the attribute value. */
    public Object getValue() {
        return value;
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PKCS #9 attribute encoding error");
        }
        DerInputStream in = derval.getData();
        attributeId = in.getOID();
        DerValue[] values = in.getSet(1);
        // Exactly one value is accepted, and nothing may follow the SET inside the SEQUENCE.
        if (values.length != 1 || in.available() != 0) {
            throw new IOException("PKCS #9 attribute " + attributeId + " must have one value");
        }
        DerValue v = values[0];
        switch (v.getTag()) {
        case DerValue.tag_ObjectId:
            value = v.getOID();
            break;
        case DerValue.tag_OctetString:
            value = v.getOctetString();
            break;
        case DerValue.tag_UtcTime:
            value = v.getUTCTime();
            break;
        // GeneralizedTime also yields a Date, so a signingTime in either time form passes PKCS9's
        // class check.
        case DerValue.tag_GeneralizedTime:
            value = v.getGeneralizedTime();
            break;
        default:
            throw new IOException("PKCS #9 attribute " + attributeId + " has a value of unknown type");
        }
    }

    public void encode(OutputStream out) throws IOException {
        DerOutputStream v = new DerOutputStream();
        // Only an ObjectIdentifier or byte[] is recognised; any other value is cast to Date, so a
        // value of another class throws ClassCastException. A Date is always written as UTCTime,
        // even one decoded from GeneralizedTime.
        if (value instanceof ObjectIdentifier) {
            v.putOID((ObjectIdentifier) value);
        } else if (value instanceof byte[]) {
            v.putOctetString((byte[]) value);
        } else {
            v.putUTCTime((Date) value);
        }
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(attributeId);
        tmp.write(DerValue.tag_Set, v);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
    }

    public String toString() {
        // For a type outside PKCS9 the name is null, which prints as "null: ...".
        return PKCS9.getName(attributeId) + ": " + value;
    }
}

package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An attribute whose type is not a known PKCS #9 attribute:
 * <code>Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }</code>.
 * Its value is kept opaque, as the DER encoding of the whole SET OF.
 */
public final class UnresolvedAttribute extends PKCSDerObject {

    /**
     * No initializers, because decode sets these fields during the superclass constructor.
     */
    private ObjectIdentifier attributeId;
    private byte[] value;

    /**
     * Constructs the attribute from its DER encoding.
     *
     * @param encoding the DER encoding of the attribute
     * @exception IOException if the encoding is not an attribute
     */
    public UnresolvedAttribute(byte[] encoding) throws IOException {
        super(encoding);
    }

    /**
     * Constructs the attribute from its type and value.
     *
     * @param attributeId the attribute type
     * @param value a byte array holding the DER encoding of a SET OF
     * @param provider the provider name, or null
     * @exception IOException if the value is not the encoding of a SET OF
     */
    public UnresolvedAttribute(ObjectIdentifier attributeId, Object value, String provider) throws IOException {
        super(provider);
        // The value is parsed here, before any field is set, so a rejected value leaves the object
        // unset.
        if (!(value instanceof byte[]) || new DerValue((byte[]) value).getTag() != DerValue.tag_Set) {
            throw new IOException("Attribute value must be the DER encoding of a SET OF");
        }
        this.attributeId = attributeId;
        // Copied so that later changes to the caller's array do not change the attribute.
        this.value = ((byte[]) value).clone();
    }

    /** Returns the attribute type. */
    public ObjectIdentifier getObjectIdentifier() {
        return attributeId;
    }

    /** Returns the DER encoding of the SET OF values. */
    public Object getValue() {
        // Returns a copy, so callers cannot alter the stored encoding.
        return value.clone();
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("Attribute encoding error");
        }
        DerInputStream in = derval.getData();
        attributeId = in.getOID();
        DerValue set = in.getDerValue();
        // Exactly one SET must follow the type, with nothing after it.
        if (set.getTag() != DerValue.tag_Set || in.available() != 0) {
            throw new IOException("Attribute encoding error");
        }
        // The SET is kept with its tag and length, which is why encode writes it unchanged after
        // the type.
        value = set.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(attributeId);
        tmp.write(value);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
    }
}

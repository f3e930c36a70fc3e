package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A set of PKCS attributes, <code>SET OF Attribute</code>, such as the authenticated attributes
 * of a PKCS #7 signer. It is written in DER order; a decoded set also accepts an implicit
 * context-specific tag in place of the SET tag.
 */
public final class PKCSAttributes extends PKCSDerObject {

    /**
     * No initializer: the byte[] constructor fills this Vector in decode during the superclass
     * constructor, and an initializer would replace it.
     */
    private Vector attributes;

    /**
     * Constructs the set from attributes.
     *
     * @param attributes the attributes
     */
    public PKCSAttributes(PKCSAttribute[] attributes) {
        this.attributes = new Vector();
        for (int i = 0; i < attributes.length; i++) {
            this.attributes.addElement(attributes[i]);
        }
    }

    /**
     * Constructs the set from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not a set of attributes
     */
    public PKCSAttributes(byte[] encoding) throws IOException {
        super(encoding);
    }

    /**
     * Returns the attribute of the given type, or null if the set holds none.
     *
     * @param attributeId the attribute type
     */
    public PKCSAttribute getAttribute(ObjectIdentifier attributeId) {
        for (int i = 0; i < attributes.size(); i++) {
            PKCSAttribute attribute = (PKCSAttribute) attributes.elementAt(i);
            // Returns the first match in set order; a duplicate type later in the set is never
            // returned.
            if (attribute.getAttributeId().equals(attributeId)) {
                return attribute;
            }
        }
        return null;
    }

    protected void decode(DerValue derval) throws IOException {
        // A context-specific tag is accepted in place of SET, so an implicitly tagged set decodes;
        // encode always writes the SET tag.
        if (derval.getTag() != DerValue.tag_Set && !derval.isContextSpecific()) {
            throw new IOException("PKCS Attributes encoding error");
        }
        attributes = new Vector();
        DerInputStream in = derval.getData();
        while (in.available() > 0) {
            // Each element is passed on as its own complete DER encoding, tag included.
            attributes.addElement(new PKCSAttribute(in.getDerValue().toByteArray()));
        }
    }

    public void encode(OutputStream out) throws IOException {
        DerEncoder[] set = new DerEncoder[attributes.size()];
        // copyInto throws ArrayStoreException for an element that is not a DerEncoder.
        attributes.copyInto(set);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOrderedSetOf(DerValue.tag_Set, set);
        out.write(tmp.toByteArray());
    }

    public String toString() {
        String result = "";
        for (int i = 0; i < attributes.size(); i++) {
            result += attributes.elementAt(i).toString();
        }
        return result;
    }
}

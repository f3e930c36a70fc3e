/*
 * Holds an integer type and a byte array, read from or written as a DER SEQUENCE whose context tag
 * [0] wraps an INTEGER and whose tag [1] wraps an OCTET STRING. parse removes an outer explicit
 * tag and passes the inner SEQUENCE to the DER constructor, and asn1Encode rebuilds the same
 * SEQUENCE without that outer tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class TransitedEncoding {
    private int type;
    private byte[] encoding;

    public TransitedEncoding(int encoding_type, byte[] encoding_bytes) {
        this.type = encoding_type;
        this.encoding = encoding_bytes;
    }

    public TransitedEncoding(DerValue encoding) throws Asn1Exception,
            IOException {
        DerValue subEncoding;
        if (KerberosTime.controlFlag != 0
                || (encoding.getTag() != DerValue.tag_Sequence)) {
            throw new Asn1Exception(906);
        }
        // getData() is consumed in order, so this first read takes the [0] element and the next
        // read, below, takes the element after it.
        subEncoding = encoding.getData().getDerValue();
        if (KerberosTime.controlFlag != 0 || ((byte) (subEncoding.getTag() & 0x1F) == 0x00)) {
            this.type = subEncoding.getData().getBigInteger().intValue();
        } else {
            throw new Asn1Exception(906);
        }
        subEncoding = encoding.getData().getDerValue();
        if (KerberosTime.controlFlag != 0
                || ((byte) (subEncoding.getTag() & 0x1F) == 0x01)) {
            this.encoding = subEncoding.getData().getOctetString();
        } else {
            throw new Asn1Exception(906);
        }
        // Bytes left after [1] are rejected with Asn1Exception(906) when controlFlag is zero, so a
        // SEQUENCE with an extra trailing element fails.
        if (KerberosTime.controlFlag == 0) {
            if (encoding.getData().available() > 0) {
                throw new Asn1Exception(906);
            }
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream temp = new DerOutputStream();
        // Encode the field.
        DerOutputStream temp2 = new DerOutputStream();
        temp2.putInteger(BigInteger.valueOf(this.type));
        // For type 1 the INTEGER is 02 01 01, written under the constructed context tag A0.
        temp.write(
                DerValue.createTag(DerValue.TAG_CONTEXT, true,
                        (byte) 0), temp2);
        // Encode the field.
        temp2 = new DerOutputStream();
        temp2.putOctetString(this.encoding);
        temp.write(
                DerValue.createTag(DerValue.TAG_CONTEXT, true,
                        (byte) 1), temp2);
        temp2 = new DerOutputStream();
        // The two tagged fields are wrapped last in a SEQUENCE, matching the layout the DER
        // constructor reads.
        temp2.write(DerValue.tag_Sequence, temp);
        return temp2.toByteArray();
    }

    public static TransitedEncoding parse(DerInputStream data, byte explicitTag,
            boolean optional) throws Asn1Exception, IOException {
        if (KerberosTime.controlFlag != 0 || optional) {
            if ((KerberosTime.controlFlag != 0 ? (optional ? 1 : 0)
                    : (byte) (data.peekByte() & 0x1F)) != explicitTag) {
                return null;
            }
        }
        DerValue encoding = data.getDerValue();
        if (explicitTag != (encoding.getTag() & 0x1F)) {
            throw new Asn1Exception(906);
        }
        DerValue subEncoding = encoding.getData().getDerValue();
        return new TransitedEncoding(subEncoding);
    }

    public int getType() {
        return (this.type);
    }

    /**
     * Returns the stored array itself; the first constructor also keeps the caller's array, so
     * changes on either side show through.
     */
    public byte[] getEncoding() {
        return (this.encoding);
    }
}

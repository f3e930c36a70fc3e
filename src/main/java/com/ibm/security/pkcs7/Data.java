package com.ibm.security.pkcs7;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * PKCS #7 data content: <code>Data ::= OCTET STRING</code>.
 */
public final class Data extends Content implements Cloneable {

    private byte[] data;

    /**
     * Constructs an empty Data content.
     *
     * @param provider the provider name, or null
     */
    public Data(String provider) {
        super(provider);
    }

    /**
     * Sets the bytes of the content.
     *
     * @param data the bytes
     * @exception PKCSException if data is null
     */
    public void setData(byte[] data) throws PKCSException {
        if (data == null) {
            throw new PKCSException("Data must be specified.");
        }
        // Stored as a copy, so later changes to the caller's array do not affect the content.
        this.data = data.clone();
    }

    /** Returns the bytes of the content. */
    public byte[] getData() {
        // Returns a copy, or null if no data was ever set or decoded.
        return data == null ? null : data.clone();
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.DATA_OID;
    }

    public Object clone() {
        Data copy = new Data(provider);
        copy.data = data == null ? null : data.clone();
        return copy;
    }

    protected void decode(DerValue derval) throws IOException {
        // Takes the array from the DER value without copying it.
        data = derval.getOctetString();
    }

    public void encode(OutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        // Data that was never set is encoded as an empty OCTET STRING, not left out.
        tmp.putOctetString(data == null ? new byte[0] : data);
        out.write(tmp.toByteArray());
    }

    public String toString() {
        return "PKCS7 Data:\r\n" + new HexDumpEncoder().encodeBuffer(data == null ? new byte[0] : data);
    }
}

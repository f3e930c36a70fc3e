package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * PKCS #7 encrypted-data content (RFC 2315, section 13), as read from its DER encoding:
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *   version Version,
 *   encryptedContentInfo EncryptedContentInfo }
 * </pre>
 * It is written back as it was read.
 */
public final class EncryptedData extends Content implements Cloneable {

    private byte[] encoding;
    private BigInteger version;
    private ObjectIdentifier contentType;
    private ObjectIdentifier encryptionAlgorithm;

    /**
     * Constructs an EncryptedData from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not an EncryptedData
     */
    public EncryptedData(byte[] encoding) throws IOException {
        super(encoding);
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.ENCRYPTEDDATA_OID;
    }

    public Object clone() {
        try {
            // A clone is made by parsing the stored encoding again. The IOException is not
            // expected for bytes that already parsed once.
            return new EncryptedData(encoding);
        } catch (IOException e) {
            return null;
        }
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("EncryptedData parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        // The EncryptedContentInfo sequence is read in order: content type first, then the
        // algorithm.
        DerInputStream encrypted = in.getDerValue().getData();
        contentType = encrypted.getOID();
        // Only the algorithm OID is kept. The parameters and the encrypted content are not read.
        encryptionAlgorithm = encrypted.getDerValue().getData().getOID();
        // Set last, so encoding is stored only when every field has parsed. encode writes it back
        // as is.
        encoding = derval.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoding);
    }

    public String toString() {
        return "PKCS7 EncryptedData:\r\n\tVersion = " + version + "\r\n\tContent type = " + contentType
            + "\r\n\tContent-encryption algorithm = " + encryptionAlgorithm + "\r\n";
    }
}

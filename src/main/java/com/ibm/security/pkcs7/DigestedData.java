package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * PKCS #7 digested-data content (RFC 2315, section 12), as read from its DER encoding:
 * <pre>
 * DigestedData ::= SEQUENCE {
 *   version Version,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   contentInfo ContentInfo,
 *   digest Digest }
 * </pre>
 * It is written back as it was read.
 */
public final class DigestedData extends Content implements Cloneable {

    private byte[] encoding;
    private BigInteger version;
    private ObjectIdentifier digestAlgorithm;
    private ContentInfo contentInfo;

    /**
     * Constructs a DigestedData from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not a DigestedData
     */
    public DigestedData(byte[] encoding) throws IOException {
        super(encoding);
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.DIGESTEDDATA_OID;
    }

    public Object clone() {
        try {
            // A clone is made by parsing the stored encoding again. The IOException is not
            // expected for bytes that already parsed once.
            return new DigestedData(encoding);
        } catch (IOException e) {
            return null;
        }
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DigestedData parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        // Keeps only the OID of the AlgorithmIdentifier. Its parameters are skipped.
        digestAlgorithm = in.getDerValue().getData().getOID();
        // The inner ContentInfo is parsed again from its own encoding, so a bad inner content
        // fails this parse too.
        contentInfo = new ContentInfo(in.getDerValue().toByteArray());
        // The digest is read only to require its presence. It is not compared with the content.
        in.getOctetString();
        // Set last, so encoding is stored only when every field has parsed.
        encoding = derval.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoding);
    }

    public String toString() {
        return "PKCS7 DigestedData:\r\n\tVersion = " + version + "\r\n\tDigest algorithm = " + digestAlgorithm
            + "\r\n\tContent type = " + contentInfo.getContentType() + "\r\n";
    }
}

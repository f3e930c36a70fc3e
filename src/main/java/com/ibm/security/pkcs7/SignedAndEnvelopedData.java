package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * PKCS #7 signed-and-enveloped-data content (RFC 2315, section 11), as read from its DER
 * encoding:
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * It is written back as it was read.
 */
public final class SignedAndEnvelopedData extends Content implements Cloneable {

    /**
     * The whole encoding is kept so that encode writes back exactly the bytes read. Only the
     * fields toString shows are parsed.
     */
    private byte[] encoding;
    private BigInteger version;
    private int recipients;
    private ObjectIdentifier contentType;

    /**
     * Constructs a SignedAndEnvelopedData from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not a SignedAndEnvelopedData
     */
    public SignedAndEnvelopedData(byte[] encoding) throws IOException {
        super(encoding);
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.SIGNEDANDENVELOPEDDATA_OID;
    }

    public Object clone() {
        try {
            // The copy is parsed again from the kept encoding. Null if that throws.
            return new SignedAndEnvelopedData(encoding);
        } catch (IOException e) {
            return null;
        }
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SignedAndEnvelopedData parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        // Counts the recipient infos. The next SET, the digest algorithms, is read only to step
        // past it.
        recipients = in.getSet(1).length;
        in.getSet(1);
        // The content type is the first field of encryptedContentInfo. Certificates, crls and
        // signerInfos are not parsed.
        contentType = in.getDerValue().getData().getOID();
        encoding = derval.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoding);
    }

    public String toString() {
        return "PKCS7 SignedAndEnvelopedData:\r\n\tVersion = " + version + "\r\n\tRecipients = " + recipients
            + "\r\n\tContent type = " + contentType + "\r\n";
    }
}

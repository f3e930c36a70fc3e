package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

/**
 * A PKCS #10 certification request (RFC 2986):
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *   certificationRequestInfo SEQUENCE {
 *     version INTEGER, subject Name, subjectPKInfo SubjectPublicKeyInfo,
 *     attributes [0] Attributes },
 *   signatureAlgorithm AlgorithmIdentifier,
 *   signature BIT STRING }
 * </pre>
 * It is read from its DER encoding and written back unchanged.
 */
public final class CertificationRequest extends PKCSDerObject implements Cloneable {

    private byte[] encoding;
    private BigInteger version;
    private X500Principal subject;
    private PublicKey publicKey;

    /**
     * Constructs a certification request from its DER encoding.
     *
     * @param encoding the DER encoding
     * @param provider the provider name, or null
     * @exception IOException if the encoding is not a certification request
     */
    public CertificationRequest(byte[] encoding, String provider) throws IOException {
        super(encoding, provider);
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("CertificationRequest parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        DerValue info = in.getDerValue();
        // The signature algorithm and signature are read only to require their presence. The
        // signature is never verified.
        in.getDerValue();      // signatureAlgorithm
        in.getBitString();     // signature
        DerInputStream fields = info.getData();
        version = fields.getBigInteger();
        try {
            subject = new X500Principal(fields.getDerValue().toByteArray());
            byte[] keyInfo = fields.getDerValue().toByteArray();
            // Takes the algorithm OID from the first element of the SubjectPublicKeyInfo's
            // AlgorithmIdentifier. Any parameters are ignored.
            DerInputStream algorithm = new DerValue(keyInfo).getData().getDerValue().getData();
            String oid = algorithm.getOID().toString();
            // Maps the rsaEncryption, id-ecPublicKey and id-dsa OIDs to JCA names. Any other OID
            // is passed on as its dotted string, and KeyFactory then fails unless a provider knows
            // it.
            String keyAlgorithm = oid.equals("1.2.840.113549.1.1.1") ? "RSA"
                : oid.equals("1.2.840.10045.2.1") ? "EC" : oid.equals("1.2.840.10040.4.1") ? "DSA" : oid;
            // The KeyFactory lookup uses no provider name, even when one was given.
            publicKey = KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(keyInfo));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("CertificationRequest parsing error: " + e);
        }
        // The encoding is kept only after every field has parsed. encode writes these bytes back
        // unchanged, and the attributes are never read.
        encoding = derval.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoding);
    }

    public Object clone() {
        try {
            // A clone is made by parsing the stored encoding again. The IOException is not
            // expected, since these bytes were parsed once already.
            return new CertificationRequest(encoding, provider);
        } catch (IOException e) {
            return null;
        }
    }

    public String toString() {
        return "PKCS10 CertificationRequest:\r\n"
            + "\tVersion = " + version + "\r\n"
            + "\tSubject = " + subject + "\r\n"
            + "\tPublic key = " + publicKey + "\r\n";
    }
}

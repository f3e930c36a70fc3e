package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * PKCS #7 signed-data content (RFC 2315, section 9.1):
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version Version,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   contentInfo ContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * The certificates are X509CertImpl objects. CRLs are kept as they were read.
 */
public final class SignedData extends Content implements Cloneable {

    private BigInteger version;
    private Vector digestAlgorithms;
    private ContentInfo contentInfo;
    private Vector certificates;
    private byte[] crls;
    private Vector signerInfos;

    /**
     * Constructs a SignedData from its DER encoding.
     *
     * @param encoding the DER encoding
     * @param provider the provider name, or null
     * @exception IOException if the encoding is not a SignedData
     */
    public SignedData(byte[] encoding, String provider) throws IOException {
        super(encoding, provider);
    }

    /**
     * Signs content with a signer's certificate and private key. The signer's certificate is
     * carried in the SignedData.
     *
     * @param signercert the X.509 certificate of the signer
     * @param content the content to sign
     * @param digestAlgorithm the digest algorithm, such as "SHA256", or a signature algorithm
     *                        such as "SHA256withRSA" whose digest is used
     * @param signerkey the signer's private key
     * @param detachedSignature true to leave the content out of the SignedData
     * @param provider the provider name, or null
     */
    public SignedData(Certificate signercert, ContentInfo content, String digestAlgorithm, PrivateKey signerkey,
                      boolean detachedSignature, String provider)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        super(provider);
        // Converted first so that encode can write the certificate with X509CertImpl.getEncoded.
        X509CertImpl cert = toCertImpl(signercert);
        // The signer digests the contents octets of the content; see contentBytes.
        SignerInfo signer = new SignerInfo(cert, digestAlgorithm, signerkey, content.getContentType(),
                                           contentBytes(content), provider);
        version = BigInteger.ONE;
        digestAlgorithms = new Vector();
        digestAlgorithms.addElement(signer.getDigestAlgorithm());
        certificates = new Vector();
        certificates.addElement(cert);
        signerInfos = new Vector();
        signerInfos.addElement(signer);
        // A detached signature keeps the content type with no content. The signature above was
        // already made over the content.
        contentInfo = detachedSignature ? new ContentInfo(content.getContentType(), null, provider) : content;
    }

    /**
     * Constructs a SignedData that carries certificates and the given signers, with no content.
     * With no signers it is a certificates-only SignedData.
     *
     * @param certs the certificates to carry
     * @param signers the signers, or null for none
     * @param provider the provider name, or null
     */
    public SignedData(Certificate[] certs, SignerInfo[] signers, String provider) throws IOException {
        super(provider);
        version = BigInteger.ONE;
        digestAlgorithms = new Vector();
        signerInfos = new Vector();
        // Each digest algorithm is listed once, however many signers share it.
        for (int i = 0; signers != null && i < signers.length; i++) {
            signerInfos.addElement(signers[i]);
            if (!digestAlgorithms.contains(signers[i].getDigestAlgorithm())) {
                digestAlgorithms.addElement(signers[i].getDigestAlgorithm());
            }
        }
        certificates = new Vector();
        for (int i = 0; certs != null && i < certs.length; i++) {
            certificates.addElement(toCertImpl(certs[i]));
        }
        // No content: an empty Data ContentInfo, as a certificates-only SignedData carries.
        contentInfo = new ContentInfo(PKCSOID.DATA_OID, null, provider);
    }

    /**
     * A certificate of another class is parsed again from its encoding. A failure to encode or
     * parse becomes an IOException.
     */
    private static X509CertImpl toCertImpl(Certificate cert) throws IOException {
        if (cert instanceof X509CertImpl) {
            return (X509CertImpl) cert;
        }
        try {
            return new X509CertImpl(cert.getEncoded());
        } catch (CertificateException e) {
            throw new IOException("Not an X.509 certificate: " + e.getMessage());
        }
    }

    /**
     * The bytes that are digested for a content (RFC 2315, section 9.3): the contents octets of
     * its DER encoding, which for Data are the data bytes.
     */
    private static byte[] contentBytes(ContentInfo content) throws IOException, PKCSException {
        Content inner = content.getContent();
        if (inner == null) {
            throw new PKCSException("ContentInfo has no content.");
        }
        DerOutputStream out = new DerOutputStream();
        inner.encode(out);
        // Example: Data holding bytes 61 62 63 encodes as 04 03 61 62 63, so the digested bytes
        // are 61 62 63. For other content types the outer tag and length are dropped the same way.
        return new DerValue(out.toByteArray()).getDataBytes();
    }

    /** Returns the certificates carried, as X509CertImpl objects. */
    public Certificate[] getCertificates() {
        Certificate[] result = new Certificate[certificates.size()];
        // A new array on each call, but the certificate objects in it are the ones held here.
        certificates.copyInto(result);
        return result;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.SIGNEDDATA_OID;
    }

    /** Tells whether the signed content is carried (false for a detached signature). */
    public boolean hasContent() {
        return contentInfo != null && contentInfo.getContent() != null;
    }

    /** Tells whether there are signers. */
    public boolean hasSignerInfos() {
        return signerInfos.size() > 0;
    }

    /** Tells whether this SignedData only carries certificates: no signers and no content. */
    public boolean hasCertificatesOnly() {
        // Besides having no signers and no content, there must be at least one certificate.
        return !hasSignerInfos() && !hasContent() && certificates.size() > 0;
    }

    /** Removes the content, leaving its type, so that the signature becomes detached. */
    public void removeContent() throws IOException {
        contentInfo = new ContentInfo(contentInfo.getContentType(), null, provider);
    }

    /**
     * Verifies the signature of the signer whose certificate is given over the content.
     *
     * @param signercert the signer's certificate
     * @return true if the signature of that signer verifies; false if it does not, or if the
     *         certificate is not one of the signers
     * @exception PKCSException if there is no content to verify or the check cannot be made
     */
    public boolean verify(Certificate signercert) throws PKCSException, IOException, NoSuchAlgorithmException {
        // A detached signature cannot be verified here, because the content bytes are needed.
        if (!hasContent()) {
            throw new PKCSException("SignedData has no content to verify.");
        }
        if (!(signercert instanceof X509Certificate)) {
            throw new PKCSException("signercert must be of type X509Certificate");
        }
        X509Certificate cert = (X509Certificate) signercert;
        // Computed once; the same bytes go to whichever signer matches.
        byte[] content = contentBytes(contentInfo);
        for (int i = 0; i < signerInfos.size(); i++) {
            SignerInfo signer = (SignerInfo) signerInfos.elementAt(i);
            // The first signer with the certificate's issuer and serial decides. Later signers
            // with the same identity are not tried.
            if (signer.matches(cert)) {
                return signer.verify(cert, contentInfo.getContentType(), content, provider);
            }
        }
        // If no signer matches, the result is false, not an exception.
        return false;
    }

    public Object clone() {
        try {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            // A round trip through DER, so the copy holds newly decoded objects. Null if it
            // throws.
            return new SignedData(out.toByteArray(), provider);
        } catch (IOException e) {
            return null;
        }
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SignedData parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        digestAlgorithms = new Vector();
        // Each AlgorithmIdentifier keeps only its OID; encode writes NULL parameters back.
        DerValue[] algorithms = in.getSet(1);
        for (int i = 0; i < algorithms.length; i++) {
            digestAlgorithms.addElement(algorithms[i].getData().getOID());
        }
        // The ContentInfo is parsed from its full encoding, tag included.
        contentInfo = new ContentInfo(in.getDerValue().toByteArray(), provider);
        certificates = new Vector();
        signerInfos = new Vector();
        // The optional [0] certificates and [1] crls are told apart by tag, and their order is not
        // checked.
        while (in.available() > 0) {
            DerValue next = in.getDerValue();
            if (next.isContextSpecific((byte) 0)) {
                DerInputStream certs = next.getData();
                while (certs.available() > 0) {
                    DerValue cert = certs.getDerValue();
                    if (cert.getTag() != DerValue.tag_Sequence) {
                        // Anything that is not a SEQUENCE, such as an extended certificate, is
                        // dropped and so is lost on encode.
                        continue; // an extended certificate, which is not supported
                    }
                    try {
                        certificates.addElement(new X509CertImpl(cert.toByteArray()));
                    } catch (CertificateException e) {
                        throw new IOException("SignedData parsing error.  Bad certificate: " + e.getMessage());
                    }
                }
            } else if (next.isContextSpecific((byte) 1)) {
                // Kept whole, [1] tag included, and written back unchanged.
                crls = next.toByteArray();
            } else {
                // Any other element is read as the SignerInfos SET.
                DerInputStream signers = next.getData();
                while (signers.available() > 0) {
                    signerInfos.addElement(new SignerInfo(signers.getDerValue()));
                }
            }
        }
    }

    public void encode(OutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);
        DerOutputStream algorithms = new DerOutputStream();
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            SignerInfo.putAlgorithm(algorithms, (ObjectIdentifier) digestAlgorithms.elementAt(i), true);
        }
        tmp.write(DerValue.tag_Set, algorithms);
        contentInfo.encode(tmp);
        // The optional certificates field is left out when there are none.
        if (certificates.size() > 0) {
            DerOutputStream certs = new DerOutputStream();
            for (int i = 0; i < certificates.size(); i++) {
                try {
                    certs.write(((X509CertImpl) certificates.elementAt(i)).getEncoded());
                } catch (CertificateException e) {
                    throw new IOException("Cannot encode certificate: " + e.getMessage());
                }
            }
            // [0] constructed replaces the SET OF tag (IMPLICIT).
            tmp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), certs);
        }
        if (crls != null) {
            tmp.write(crls);
        }
        DerOutputStream signers = new DerOutputStream();
        for (int i = 0; i < signerInfos.size(); i++) {
            ((SignerInfo) signerInfos.elementAt(i)).encode(signers);
        }
        // SignerInfos is required, so the SET is written even when it is empty.
        tmp.write(DerValue.tag_Set, signers);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
    }

    public String toString() {
        String result = "PKCS7 SignedData:\r\n";
        result += "\tVersion = " + version + "\r\n";
        result += "\tContent = " + (hasContent() ? "\r\n" + contentInfo : "none") + "\r\n";
        result += "\tCertificates = " + certificates.size() + "\r\n";
        for (int i = 0; i < certificates.size(); i++) {
            result += ((X509Certificate) certificates.elementAt(i)).getSubjectX500Principal() + "\r\n";
        }
        for (int i = 0; i < signerInfos.size(); i++) {
            result += signerInfos.elementAt(i);
        }
        return result;
    }
}

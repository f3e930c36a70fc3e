/*
 * Builds, reads, writes and checks one signer entry of a SignedData. The signing constructor
 * digests the content bytes, puts that digest, the content type and the current time into
 * authenticated attributes, encodes them once and signs that encoding. The decoding constructor
 * keeps the attribute bytes exactly as read, and encode writes them back under the [0] tag. verify
 * recomputes the digest, compares it with the message digest attribute, and then checks the
 * signature over the stored attribute bytes, or over the raw content when there are no attributes.
 * Algorithm names pass through digestName and the lookup tables to reach JCA names and
 * identifiers.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The information of one signer of a SignedData (RFC 2315, section 9.2):
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *   digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *   encryptedDigest EncryptedDigest,
 *   unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 * A signer made here carries the content type, message digest and signing time as
 * authenticated attributes; RSA and EC keys are supported.
 */
public final class SignerInfo {

    /**
     * Each row holds a short digest name, its dotted identifier and its JCA MessageDigest name.
     * lookup moves between columns: 0 to 1 gives the identifier to record, 1 to 0 turns a decoded
     * identifier back into the short name, and 0 to 2 gives, for example, "SHA-256" for "SHA256".
     */
    private static final String[][] DIGESTS = {
        {"MD5", "1.2.840.113549.2.5", "MD5"},
        {"SHA1", "1.3.14.3.2.26", "SHA-1"},
        {"SHA224", "2.16.840.1.101.3.4.2.4", "SHA-224"},
        {"SHA256", "2.16.840.1.101.3.4.2.1", "SHA-256"},
        {"SHA384", "2.16.840.1.101.3.4.2.2", "SHA-384"},
        {"SHA512", "2.16.840.1.101.3.4.2.3", "SHA-512"},
    };
    /**
     * Maps a short digest name to the signature identifier recorded for an EC key. This table has
     * no MD5 row, so MD5 with an EC key throws NoSuchAlgorithmException from lookup.
     */
    private static final String[][] ECDSA = {
        {"SHA1", "1.2.840.10045.4.1"},
        {"SHA224", "1.2.840.10045.4.3.1"},
        {"SHA256", "1.2.840.10045.4.3.2"},
        {"SHA384", "1.2.840.10045.4.3.3"},
        {"SHA512", "1.2.840.10045.4.3.4"},
    };
    /**
     * Recorded as the digest encryption algorithm for every key that is not "EC". encode also uses
     * it to decide whether to write NULL parameters.
     */
    static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

    private BigInteger version;
    /**
     * The DER encoding of the issuer Name, compared byte for byte in matches.
     */
    private byte[] issuer;
    private BigInteger serial;
    private ObjectIdentifier digestAlgorithm;
    private PKCSAttributes authenticatedAttributes;
    /**
     * The exact bytes, with a SET tag, that were signed or decoded. verify feeds these stored
     * bytes to the signature rather than re-encoding the attributes, so a decoded signer is
     * checked against the bytes it arrived with.
     */
    private byte[] authenticatedAttributesEncoding;
    private ObjectIdentifier digestEncryptionAlgorithm;
    private byte[] encryptedDigest;
    /**
     * Kept raw, including its [1] tag, and written back unchanged.
     */
    private byte[] unauthenticatedAttributes;

    /**
     * Signs content: its digest, content type and the signing time go into the authenticated
     * attributes, which are signed with the private key.
     */
    SignerInfo(X509Certificate cert, String digestAlgorithmName, PrivateKey key, ObjectIdentifier contentType,
               byte[] content, String provider)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        String digestName = digestName(digestAlgorithmName);
        version = BigInteger.ONE;
        issuer = cert.getIssuerX500Principal().getEncoded();
        serial = cert.getSerialNumber();
        // An unsupported name fails here with NoSuchAlgorithmException, before anything is
        // digested or signed.
        digestAlgorithm = new ObjectIdentifier(lookup(DIGESTS, digestName, 0, 1));
        byte[] digest = messageDigest(digestName, provider).digest(content);
        // The signing time is the current time, so two signings of the same content give different
        // attributes and signatures.
        authenticatedAttributes = new PKCSAttributes(new PKCSAttribute[] {
            new PKCSAttribute(PKCS9.CONTENT_TYPE_OID, contentType, provider),
            new PKCSAttribute(PKCS9.MESSAGE_DIGEST_OID, digest, provider),
            new PKCSAttribute(PKCS9.SIGNING_TIME_OID, new Date(), provider)});
        // The encoding is made once and kept, so that the signed bytes and the bytes later written
        // by encode are the same.
        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        authenticatedAttributes.encode(attrs);
        authenticatedAttributesEncoding = attrs.toByteArray();
        String keyAlgorithm = key.getAlgorithm();
        // Only the key algorithm string "EC" selects an ECDSA identifier. Every other key is
        // recorded with RSA_ENCRYPTION.
        if (keyAlgorithm.equals("EC")) {
            digestEncryptionAlgorithm = new ObjectIdentifier(lookup(ECDSA, digestName, 0, 1));
        } else {
            digestEncryptionAlgorithm = new ObjectIdentifier(RSA_ENCRYPTION);
        }
        try {
            Signature signature = signature(digestName, keyAlgorithm, provider);
            signature.initSign(key);
            signature.update(authenticatedAttributesEncoding);
            encryptedDigest = signature.sign();
        } catch (GeneralSecurityException e) {
            // NoSuchAlgorithmException is passed on unchanged, matching what lookup throws. Other
            // failures, such as an unusable key, are wrapped in PKCSException.
            if (e instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) e;
            }
            throw new PKCSException(e, "Signing failed: " + e);
        }
    }

    /** Decodes a SignerInfo. */
    SignerInfo(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SignerInfo parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        DerInputStream issuerAndSerial = in.getDerValue().getData();
        // The issuer Name is kept as its full DER bytes so that matches can compare it directly.
        issuer = issuerAndSerial.getDerValue().toByteArray();
        serial = issuerAndSerial.getBigInteger();
        // Only the identifier is read; any parameters of the algorithm are skipped.
        digestAlgorithm = in.getDerValue().getData().getOID();
        DerValue next = in.getDerValue();
        if (next.isContextSpecific((byte) 0)) {
            // The implicit [0] tag is replaced with SET so that the stored bytes equal the signed
            // form and PKCSAttributes accepts them. When the element is absent, next already holds
            // the digest encryption algorithm.
            next.resetTag(DerValue.tag_Set);
            authenticatedAttributesEncoding = next.toByteArray();
            authenticatedAttributes = new PKCSAttributes(authenticatedAttributesEncoding);
            next = in.getDerValue();
        }
        digestEncryptionAlgorithm = next.getData().getOID();
        encryptedDigest = in.getOctetString();
        // Only one more element is read, and it is taken as the unauthenticated attributes.
        if (in.available() > 0) {
            unauthenticatedAttributes = in.getDerValue().toByteArray();
        }
    }

    /** Writes the DER encoding of this SignerInfo. */
    void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);
        DerOutputStream issuerAndSerial = new DerOutputStream();
        issuerAndSerial.write(issuer);
        issuerAndSerial.putInteger(serial);
        tmp.write(DerValue.tag_Sequence, issuerAndSerial);
        putAlgorithm(tmp, digestAlgorithm, true);
        if (authenticatedAttributesEncoding != null) {
            DerValue attrs = new DerValue(authenticatedAttributesEncoding);
            // Writes a constructed [0] tag around the contents of the stored SET, which reverses
            // the tag swap made in decoding.
            tmp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), attrs.getDataBytes());
        }
        // NULL parameters are written only for the RSA identifier; ECDSA identifiers go out
        // without parameters.
        putAlgorithm(tmp, digestEncryptionAlgorithm, digestEncryptionAlgorithm.toString().equals(RSA_ENCRYPTION));
        tmp.putOctetString(encryptedDigest);
        if (unauthenticatedAttributes != null) {
            tmp.write(unauthenticatedAttributes);
        }
        out.write(DerValue.tag_Sequence, tmp);
    }

    /** Returns the digest algorithm identifier. */
    ObjectIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /** Tells whether this signer is the one of the certificate: same issuer and serial number. */
    boolean matches(X509Certificate cert) {
        // The issuer names are compared by their encodings, not as parsed names.
        return Arrays.equals(issuer, cert.getIssuerX500Principal().getEncoded())
            && serial.equals(cert.getSerialNumber());
    }

    /**
     * Verifies the signature over the content with the certificate's public key. With
     * authenticated attributes, the message digest attribute must match the digest of the
     * content and the content type attribute the type of the content.
     */
    boolean verify(X509Certificate cert, ObjectIdentifier contentType, byte[] content, String provider)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        // Maps the decoded digest identifier back to its short name, for example the SHA256 row's
        // identifier back to "SHA256". An unknown identifier throws NoSuchAlgorithmException.
        String digestName = lookup(DIGESTS, digestAlgorithm.toString(), 1, 0);
        byte[] signed = content;
        if (authenticatedAttributes != null) {
            byte[] digest = messageDigest(digestName, provider).digest(content);
            PKCSAttribute digestAttr = authenticatedAttributes.getAttribute(PKCS9.MESSAGE_DIGEST_OID);
            // A missing message digest attribute gives false, not an exception.
            // MessageDigest.isEqual compares the bytes.
            if (digestAttr == null || !MessageDigest.isEqual(digest, (byte[]) digestAttr.getAttributeValue())) {
                return false;
            }
            PKCSAttribute typeAttr = authenticatedAttributes.getAttribute(PKCS9.CONTENT_TYPE_OID);
            // The content type attribute is optional here: when it is absent, the check is
            // skipped.
            if (typeAttr != null && !contentType.equals(typeAttr.getAttributeValue())) {
                return false;
            }
            signed = authenticatedAttributesEncoding;
        }
        PublicKey key = cert.getPublicKey();
        try {
            // The signature algorithm comes from the public key's algorithm and the digest. The
            // recorded digest encryption identifier is not consulted.
            Signature signature = signature(digestName, key.getAlgorithm(), provider);
            signature.initVerify(key);
            signature.update(signed);
            return signature.verify(encryptedDigest);
        } catch (GeneralSecurityException e) {
            if (e instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) e;
            }
            throw new PKCSException(e, "Verification failed: " + e);
        }
    }

    public String toString() {
        String result = "SignerInfo:\r\n";
        result += "\tSerial number = " + serial.toString(16) + "\r\n";
        result += "\tDigest algorithm = " + digestAlgorithm + "\r\n";
        result += "\tDigest encryption algorithm = " + digestEncryptionAlgorithm + "\r\n";
        if (authenticatedAttributes != null) {
            result += "\tAuthenticated attributes = \r\n" + authenticatedAttributes;
        }
        return result;
    }

    /** The short name of a digest algorithm: "SHA256" for "SHA-256", "sha256" or "SHA256withRSA". */
    static String digestName(String algorithm) {
        String name = PKCS7.getDigestAlgorithm(algorithm).toUpperCase().replace("-", "");
        // A bare "SHA" becomes "SHA1" so that it finds its row in DIGESTS. For example, "SHA-1"
        // already becomes "SHA1" by the hyphen removal.
        return name.equals("SHA") ? "SHA1" : name;
    }

    /**
     * Searches the rows in order, compares column from and returns column to of the first match.
     * When no row matches, it throws NoSuchAlgorithmException naming the key.
     */
    private static String lookup(String[][] table, String key, int from, int to) throws NoSuchAlgorithmException {
        for (int i = 0; i < table.length; i++) {
            if (table[i][from].equals(key)) {
                return table[i][to];
            }
        }
        throw new NoSuchAlgorithmException("Unsupported algorithm " + key);
    }

    private static MessageDigest messageDigest(String digestName, String provider)
        throws NoSuchAlgorithmException, PKCSException {
        String name = lookup(DIGESTS, digestName, 0, 2);
        try {
            // A null provider uses the default provider search. An unknown provider name is
            // wrapped in PKCSException.
            return provider == null ? MessageDigest.getInstance(name) : MessageDigest.getInstance(name, provider);
        } catch (java.security.NoSuchProviderException e) {
            throw new PKCSException(e, e.toString());
        }
    }

    private static Signature signature(String digestName, String keyAlgorithm, String provider)
        throws GeneralSecurityException {
        // Builds the JCA name from the parts, with "EC" spelled as "ECDSA". For example, "SHA384"
        // and "EC" give "SHA384withECDSA", and "SHA256" and "RSA" give "SHA256withRSA".
        String name = digestName + "with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);
        return provider == null ? Signature.getInstance(name) : Signature.getInstance(name, provider);
    }

    /** Writes an AlgorithmIdentifier, with NULL parameters if asked. */
    static void putAlgorithm(DerOutputStream out, ObjectIdentifier oid, boolean nullParams) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        if (nullParams) {
            tmp.putNull();
        }
        out.write(DerValue.tag_Sequence, tmp);
    }
}

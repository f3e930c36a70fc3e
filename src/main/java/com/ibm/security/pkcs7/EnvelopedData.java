/*
 * Builds, parses, writes and decrypts PKCS #7 enveloped data. The encrypting constructor makes one
 * content key and IV, encrypts the content with CBC and PKCS5 padding, then encrypts that key with
 * RSA PKCS #1 for each certificate. decode fills the same fields from DER and encode writes them
 * back, so both paths leave the object in one shape. decrypt finds the recipient by issuer and
 * serial number, recovers the key and reverses the content cipher with the stored IV. The CIPHERS
 * table links each algorithm identifier to the JCE name and key size these steps use.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS #7 enveloped-data content (RFC 2315, section 10.1):
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   encryptedContentInfo EncryptedContentInfo }
 * </pre>
 * The content is encrypted with a new content-encryption key (DES-EDE3-CBC or AES-CBC), and the
 * key is encrypted for each recipient with the RSA public key of the recipient's certificate.
 * Optional unprotected attributes are written as in CMS (RFC 5652), [1] IMPLICIT, with version 2.
 */
public final class EnvelopedData extends Content implements Cloneable {

    /** Content-encryption algorithms: object identifier, JCE name, key size in bits. */
    private static final String[][] CIPHERS = {
        {"1.2.840.113549.3.7", "DESede", "192"},
        {"2.16.840.1.101.3.4.1.2", "AES", "128"},
        {"2.16.840.1.101.3.4.1.22", "AES", "192"},
        {"2.16.840.1.101.3.4.1.42", "AES", "256"},
    };

    /**
     * Zero when built without unprotected attributes and 2 with them; after decode, whatever the
     * encoding held.
     */
    private BigInteger version;
    /**
     * RecipientInfo elements, one per certificate when encrypting, or one per key-transport entry
     * kept by decode.
     */
    private Vector recipientInfos;
    private ObjectIdentifier contentType;
    private ObjectIdentifier encryptionAlgorithm;
    /**
     * The CBC initialization vector, written as the parameter of the content-encryption algorithm
     * and needed again to decrypt.
     */
    private byte[] iv;
    /**
     * The ciphertext; empty when a decoded encoding carried no encrypted content.
     */
    private byte[] encryptedContent;
    private PKCSAttributes unprotectedAttributes;

    /** One recipient: the issuer and serial number of its certificate and the encrypted key. */
    private static final class RecipientInfo {
        /**
         * The issuer Name as its full DER encoding, written back as is; stays null for a decoded
         * recipient not named by issuer and serial number, which decrypt then never matches.
         */
        byte[] issuer;
        BigInteger serial;
        byte[] encryptedKey;
    }

    /**
     * Constructs an EnvelopedData from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not an EnvelopedData
     */
    public EnvelopedData(byte[] encoding) throws IOException {
        super(encoding);
    }

    /**
     * Encrypts content for recipients.
     *
     * @param recipients the X.509 certificates of the recipients, with RSA keys
     * @param content the content to encrypt
     * @param oidString the object identifier of the content-encryption algorithm
     * @param keySize not checked: the key has the size that the algorithm has
     * @param unprotectedAttributes attributes to carry unencrypted, or null
     */
    public EnvelopedData(Certificate[] recipients, ContentInfo content, String oidString, int keySize,
                         PKCSAttributes unprotectedAttributes)
        throws PKCSException, IOException, NoSuchAlgorithmException {
        if (recipients == null || recipients.length == 0) {
            throw new PKCSException("One or more recipient certificates must be specified.");
        }
        // Looks up the table row: for 2.16.840.1.101.3.4.1.42 this gives {"AES", "256"} and bits =
        // 256, and an unknown identifier throws NoSuchAlgorithmException before any field is set.
        String[] cipher = cipher(oidString);
        int bits = Integer.parseInt(cipher[2]);
        Content inner = content.getContent();
        if (inner == null) {
            throw new PKCSException("ContentInfo has no content.");
        }
        byte[] plain;
        // Data content is encrypted as its bare octets; any other content type is encrypted as its
        // whole DER encoding.
        if (inner instanceof Data) {
            plain = ((Data) inner).getData();
        } else {
            DerOutputStream out = new DerOutputStream();
            inner.encode(out);
            plain = out.toByteArray();
        }
        version = unprotectedAttributes == null ? BigInteger.ZERO : BigInteger.valueOf(2);
        contentType = content.getContentType();
        encryptionAlgorithm = new ObjectIdentifier(oidString);
        this.unprotectedAttributes = unprotectedAttributes;
        recipientInfos = new Vector();
        try {
            KeyGenerator generator = provider == null ? KeyGenerator.getInstance(cipher[1])
                : KeyGenerator.getInstance(cipher[1], provider);
            // The JCE DESede generator takes the effective key length of 168 bits rather than the
            // 192 of its 24-byte key, so it is mapped here; AES uses the table size.
            generator.init(cipher[1].equals("DESede") ? 168 : bits);
            SecretKey key = generator.generateKey();
            Cipher encrypter = contentCipher(cipher[1]);
            encrypter.init(Cipher.ENCRYPT_MODE, key);
            // No IV was passed to init, so the cipher makes its own, which must be kept for the
            // encoding.
            iv = encrypter.getIV();
            encryptedContent = encrypter.doFinal(plain);
            // The one content key is encrypted separately under each certificate's public key; a
            // certificate that is not X.509 fails the cast.
            for (int i = 0; i < recipients.length; i++) {
                X509Certificate cert = (X509Certificate) recipients[i];
                Cipher rsa = keyCipher();
                rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                RecipientInfo recipient = new RecipientInfo();
                recipient.issuer = cert.getIssuerX500Principal().getEncoded();
                recipient.serial = cert.getSerialNumber();
                // The raw key bytes are what decrypt later wraps back into a SecretKeySpec.
                recipient.encryptedKey = rsa.doFinal(key.getEncoded());
                recipientInfos.addElement(recipient);
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new PKCSException(e, "Encryption failed: " + e);
        }
    }

    /**
     * Linear search of CIPHERS by exact identifier string, used by the encrypting constructor and
     * by decrypt.
     */
    private static String[] cipher(String oidString) throws NoSuchAlgorithmException {
        for (int i = 0; i < CIPHERS.length; i++) {
            if (CIPHERS[i][0].equals(oidString)) {
                return CIPHERS[i];
            }
        }
        throw new NoSuchAlgorithmException("Unsupported content-encryption algorithm " + oidString);
    }

    private Cipher contentCipher(String algorithm) throws GeneralSecurityException {
        String name = algorithm + "/CBC/PKCS5Padding";
        return provider == null ? Cipher.getInstance(name) : Cipher.getInstance(name, provider);
    }

    private Cipher keyCipher() throws GeneralSecurityException {
        String name = "RSA/ECB/PKCS1Padding";
        return provider == null ? Cipher.getInstance(name) : Cipher.getInstance(name, provider);
    }

    /**
     * Decrypts the content with a recipient's private key.
     *
     * @param key the recipient's private key
     * @param cert the recipient's certificate, which tells which recipient it is
     * @return the decrypted content
     * @exception PKCSException if the certificate is not a recipient's or decryption fails
     */
    public ContentInfo decrypt(PrivateKey key, Certificate cert) throws PKCSException, IOException {
        X509Certificate x509cert = (X509Certificate) cert;
        RecipientInfo recipient = null;
        // Compares the certificate's encoded issuer and serial number with each recipient; if more
        // than one matches, the last one is used.
        for (int i = 0; i < recipientInfos.size(); i++) {
            RecipientInfo r = (RecipientInfo) recipientInfos.elementAt(i);
            if (r.issuer != null && Arrays.equals(r.issuer, x509cert.getIssuerX500Principal().getEncoded())
                && r.serial.equals(x509cert.getSerialNumber())) {
                recipient = r;
            }
        }
        if (recipient == null) {
            throw new PKCSException("The certificate is not one of the recipients of this EnvelopedData.");
        }
        byte[] plain;
        try {
            // The stored algorithm identifier picks the JCE name again, so an identifier missing
            // from CIPHERS fails here as a PKCSException.
            String[] cipher = cipher(encryptionAlgorithm.toString());
            Cipher rsa = keyCipher();
            rsa.init(Cipher.DECRYPT_MODE, key);
            SecretKey secret = new SecretKeySpec(rsa.doFinal(recipient.encryptedKey), cipher[1]);
            Cipher decrypter = contentCipher(cipher[1]);
            // Reuses the IV kept at encryption or read by decode; a wrong key or IV can make
            // doFinal fail, which becomes a PKCSException.
            decrypter.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
            plain = decrypter.doFinal(encryptedContent);
        } catch (GeneralSecurityException e) {
            throw new PKCSException(e, "Decryption failed: " + e);
        }
        return new ContentInfo(contentType, plain, provider);
    }

    public ObjectIdentifier getObjectIdentifier() {
        return PKCSOID.ENVELOPEDDATA_OID;
    }

    /**
     * Copies by encoding and parsing the result again, so the copy shares no arrays or vectors
     * with this one; provider is set afterwards because the encoding constructor takes none.
     */
    public Object clone() {
        try {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            EnvelopedData copy = new EnvelopedData(out.toByteArray());
            copy.provider = provider;
            return copy;
        } catch (IOException e) {
            return null;
        }
    }

    protected void decode(DerValue derval) throws IOException {
        if (derval.getTag() != DerValue.tag_Sequence) {
            throw new IOException("EnvelopedData parsing error.  Expecting the sequence tag.");
        }
        DerInputStream in = derval.getData();
        version = in.getBigInteger();
        // A CMS originatorInfo is a constructed [0] (tag byte 0xA0) ahead of the recipients; it is
        // skipped so getSet reads the recipient set.
        if (in.peekByte() == (DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0) & 0xff)) {
            in.getDerValue(); // CMS originatorInfo, not used
        }
        recipientInfos = new Vector();
        DerValue[] recipients = in.getSet(1);
        for (int i = 0; i < recipients.length; i++) {
            // Only key-transport recipients are SEQUENCEs; tagged CMS recipient kinds are left out
            // of recipientInfos and so cannot be decrypted.
            if (recipients[i].getTag() != DerValue.tag_Sequence) {
                continue; // a CMS recipient kind other than key transport
            }
            DerInputStream r = recipients[i].getData();
            RecipientInfo recipient = new RecipientInfo();
            // The recipient's own version is read and dropped; encode writes 0 for every
            // recipient.
            r.getBigInteger();
            DerValue id = r.getDerValue();
            // An issuerAndSerialNumber is a SEQUENCE; any other identifier, such as a CMS [0]
            // subject key identifier, leaves issuer and serial null.
            if (id.getTag() == DerValue.tag_Sequence) {
                recipient.issuer = id.getData().getDerValue().toByteArray();
                recipient.serial = id.getData().getBigInteger();
            }
            r.getDerValue(); // keyEncryptionAlgorithm
            recipient.encryptedKey = r.getOctetString();
            recipientInfos.addElement(recipient);
        }
        DerInputStream encrypted = in.getDerValue().getData();
        contentType = encrypted.getOID();
        DerInputStream algorithm = encrypted.getDerValue().getData();
        encryptionAlgorithm = algorithm.getOID();
        // The algorithm parameters are read as the IV in an OCTET STRING, as encode writes them.
        iv = algorithm.getOctetString();
        encryptedContent = new byte[0];
        // The [0] encrypted content is OPTIONAL, so without it the ciphertext stays empty.
        if (encrypted.available() > 0) {
            DerValue content = encrypted.getDerValue();
            // The content is [0] IMPLICIT OCTET STRING; retagging it as OCTET STRING, 0x04, or
            // 0x24 in constructed form, lets getOctetString read it.
            content.resetTag(content.isConstructed() ? (byte) (DerValue.tag_OctetString | 0x20) : DerValue.tag_OctetString);
            encryptedContent = content.getOctetString();
        }
        // Anything after encryptedContentInfo is taken as the [1] IMPLICIT unprotected attributes,
        // retagged as a SET, 0x31, for PKCSAttributes to parse.
        if (in.available() > 0) {
            DerValue attrs = in.getDerValue();
            attrs.resetTag(DerValue.tag_Set);
            unprotectedAttributes = new PKCSAttributes(attrs.toByteArray());
        }
    }

    public void encode(OutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);
        DerOutputStream recipients = new DerOutputStream();
        for (int i = 0; i < recipientInfos.size(); i++) {
            RecipientInfo r = (RecipientInfo) recipientInfos.elementAt(i);
            DerOutputStream ri = new DerOutputStream();
            ri.putInteger(0);
            DerOutputStream issuerAndSerial = new DerOutputStream();
            // issuer is already DER, so it is copied as raw bytes ahead of the serial INTEGER.
            issuerAndSerial.write(r.issuer);
            issuerAndSerial.putInteger(r.serial);
            ri.write(DerValue.tag_Sequence, issuerAndSerial);
            // Key encryption is written as rsaEncryption, which matches keyCipher.
            SignerInfo.putAlgorithm(ri, new ObjectIdentifier(SignerInfo.RSA_ENCRYPTION), true);
            ri.putOctetString(r.encryptedKey);
            recipients.write(DerValue.tag_Sequence, ri);
        }
        tmp.write(DerValue.tag_Set, recipients);
        DerOutputStream encrypted = new DerOutputStream();
        encrypted.putOID(contentType);
        DerOutputStream algorithm = new DerOutputStream();
        algorithm.putOID(encryptionAlgorithm);
        algorithm.putOctetString(iv);
        encrypted.write(DerValue.tag_Sequence, algorithm);
        // The ciphertext goes out as primitive [0] IMPLICIT, tag 0x80, holding the bytes directly.
        encrypted.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 0), encryptedContent);
        tmp.write(DerValue.tag_Sequence, encrypted);
        if (unprotectedAttributes != null) {
            DerOutputStream attrs = new DerOutputStream();
            unprotectedAttributes.encode(attrs);
            // getDataBytes strips the SET tag and length from the encoded attributes so that [1],
            // 0xA1, takes the place of the SET tag instead of wrapping it.
            tmp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                      new DerValue(attrs.toByteArray()).getDataBytes());
        }
        // The fields are gathered first so the outer SEQUENCE length is known before its header is
        // written.
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
    }

    public String toString() {
        String result = "PKCS7 EnvelopedData:\r\n";
        result += "\tVersion = " + version + "\r\n";
        // Counts the recipients made by the constructor or kept by decode, not any tagged kinds it
        // skipped.
        result += "\tRecipients = " + recipientInfos.size() + "\r\n";
        result += "\tContent type = " + contentType + "\r\n";
        result += "\tContent-encryption algorithm = " + encryptionAlgorithm + "\r\n";
        return result;
    }
}

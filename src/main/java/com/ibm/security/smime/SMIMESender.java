package com.ibm.security.smime;

import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.PKCS7;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNameInterface;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is used by mail clients to create and send S/MIME signed and/or
 * encrypted e-mail messages and PKCS #10 messages for further processing by
 * public certificate authority e-mail servers.
 * <p>
 * An SMIMESender takes either a PKCS #7 object or PKCS #10 object, formats it
 * for insertion into an RFC822/MIME-compliant message, mails it to a
 * specified recipient and optionally saves the resulting message to a file.
 *
 * @see SMIMEMessage
 */
public final class SMIMESender implements Cloneable {
    private ContentInfo contentInfo;
    private CertificationRequest certRequest; // PKCS #10 object, if used
    private Certificate[] recipientCerts;
    private static int msgcounter = 0;
    private static final int SMTP_PORT=25;
    private String mailhost;
    private String provider = null;

    // values of old types
    private boolean oldTypes = true;
    private static String oldPKCS7Signature =
        "application/x-pkcs7-signature";
    private static String oldPKCS7MIME = "application/x-pkcs7-mime";
    private static String oldPKCS10 = "application/x-pkcs10";

    // values of new types
    private static String newPKCS7Signature =
            "application/pkcs7-signature";
    private static String newPKCS7MIME = "application/pkcs7-mime";
    private static String newPKCS10 = "application/pkcs10";
        
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.smime.SMIMESender";

    /**
     * Constructs an empty SMIMESender instance.
     */
    public SMIMESender() {
        if (debug != null) {
            debug.entry(16384L, className, "SMIMESender");
            debug.exit(16384L, className, "SMIMESender");
        }
    }

    /**
     * Constructs an SMIMESender for sending a PKCS #10 object.
     *
     * @param certRequest the PKCS #10 object to be used for creating an
     *        RFC822/MIME-compliant, base64-encoded PKCS #10 file suitable for
     *        sending to a public certificate authority e-mail server
     */
    public SMIMESender(CertificationRequest certRequest) {
        if (debug != null) {
            debug.entry(16384L, className, "SMIMESender",
                        certRequest);
        }
        this.contentInfo = null;
        this.certRequest = (CertificationRequest)certRequest.clone();
        this.recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }

    /**
     * Constructs an SMIMESender for sending a PKCS #10 object
     * using a named provider.
     *
     * @param certRequest the PKCS #10 object to be used for creating an
     *	      RFC822/MIME-compliant, base64-encoded PKCS #10 file suitable for
     *        sending to a public certificate authority e-mail server
     *
     * @param provider the provider
     *
     * @see Cipher
     * @see Signature
     */
    public SMIMESender(CertificationRequest certRequest, String provider) {
	if (debug != null) {
            debug.entry(16384L, className, "SMIMESender",
                        certRequest, provider);
        }
        if (provider != null) {
            this.provider = new String(provider);
        }
        this.contentInfo = null;
        this.certRequest = (CertificationRequest)certRequest.clone();
        this.recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }

    /**
     * Constructs an SMIMESender for encrypting/signing a ContentInfo object.
     *
     * @param contentInfo the ContentInfo object for the corresponding
     *        EnvelopedData/SignedData object to be encrypted
     */
    public SMIMESender(ContentInfo contentInfo) {
        if (debug != null) {
            debug.entry(16384L, className, "SMIMESender",
                        contentInfo);
        }
        this.contentInfo = (ContentInfo)contentInfo.clone();
        this.certRequest = null;
        this.recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }


    /**
     * Constructs an SMIMESender for encrypting/signing a ContentInfo object
     * using a named provider.
     *
     * @param contentInfo the ContentInfo object for the corresponding
     *        EnvelopedData/SignedData object to be encrypted
     *
     * @param provider the provider
     *
     * @see Cipher
     * @see Signature
     */
    public SMIMESender(ContentInfo contentInfo, String provider) {
        if (debug != null) {
            debug.entry(16384L, className, "SMIMESender",
                        contentInfo, provider);
        }
        if (provider != null) {
            this.provider = new String(provider);
        }
        this.contentInfo = (ContentInfo)contentInfo.clone();
        this.certRequest = null;
        this.recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }


    /**
     * Constructs an SMIMESender for encrypting/signing a plain text message.
     *
     * @param message a message, either sent via a gateway (can have
     * S/MIME pkcs message object(s) embedded, or just a plain
     * text message)
     *
     * @throws IOException if the message is null or does not contain
     *                     a ContentInfo object
     */
    public SMIMESender(SMIMEMessage message) throws IOException {
        if (debug != null) {
	    debug.entry(16384L, className, "SMIMESender",
                        message);
	}
        if (message == null) {
            if (debug != null) {
                debug.text(16384L, className, "SMIMESender",
                           "message must be specified.");
            }
            throw new IOException("message must be specified.");
        } else if (message.getContentInfoBytes() == null) {
            if (debug != null) {
                debug.text(16384L, className, "SMIMESender",
                           "message does not contain a contentInfo object.");
            }
            throw new IOException("message does not contain a contentInfo " +
                                  "object.");
        } else {
            // The whole serialized message is wrapped as Data, not just its ContentInfo bytes, so
            // it can later be signed or encrypted as is. getContentInfoBytes serves only to check
            // that a ContentInfo exists.
            byte[] cibytes = message.getBytes();
            // save this as the contentInfo so that it can be sent on further
            // message without modification
            contentInfo = new ContentInfo(PKCSOID.DATA_OID, cibytes, provider);
        }
        recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }

    /**
     * Constructs an SMIMESender for encrypting/signing a plain text message
     * with a named provider
     *
     * @param message a message, either sent via a gateway (can have
     * S/MIME pkcs message object(s) embedded, or just a plain
     * text message)
     *
     * @param provider the provider
     *
     * @see Cipher
     * @see Signature
     * @throws IOException if the message is null or does not contain
     *                     a ContentInfo object
     */
    public SMIMESender(SMIMEMessage message, String provider) 
        throws IOException {
        if (debug != null) {
	    debug.entry(16384L, className, "SMIMESender",
                        message, provider);
	}
        byte[] cibytes;

        if (provider != null) {
            this.provider = new String(provider);
        }

        if (message == null) {
            if (debug != null) {
                debug.text(16384L, className, "SMIMESender",
                           "message must be specified.");
            }
            throw new IOException("message must be specified.");
        } else if (message.getContentInfoBytes() == null) {
            if (debug != null) {
                debug.text(16384L, className, "SMIMESender",
                           "message does not contain a contentInfo object.");
            }
            throw new IOException("message does not contain a contentInfo " +
                               "object.");
        } else {
            cibytes = message.getBytes();
            // save this as the contentInfo so that it can be sent
            // on further message without modification
            contentInfo = new ContentInfo(PKCSOID.DATA_OID, cibytes, provider);
        }
        recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }



    /**
     * Constructs an SMIMESender for encrypting/signing messages
     * using a named provider.
     *
     * @param provider the provider
     *
     * @see Cipher
     * @see Signature
     */
    public SMIMESender(String provider) {
        if (debug != null) {
            debug.entry(16384L, className, "SMIMESender",
                        provider);
        }
        if (provider != null) {
            this.provider = new String(provider);
        }
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }


    /**
     * Constructs an SMIMESender instance from a binary
     * S/MIME object.
     *
     * @throws IOException if the ContentInfo cannot be decoded
     */
    public SMIMESender(byte[] smimeMessage) throws IOException {
        if (debug != null) {
	    debug.entry(16384L, className, "SMIMESender",
                        smimeMessage);
	}
	// The provider field is still null at this point, so decoding uses the default provider.
	contentInfo = new ContentInfo(smimeMessage, provider);
        certRequest = null;
        recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }

    /**
     * Constructs an SMIMESender instance from a binary
     * S/MIME object encrypting/signing using a named provider.
     *
     * @param provider the provider
     *
     * @see Cipher
     * @see Signature
     * @throws IOException if the ContentInfo cannot be decoded
     */
    public SMIMESender(byte[] smimeMessage, String provider) 
    throws IOException {
        if (debug != null) {
	    debug.entry(16384L, className, "SMIMESender",
                        smimeMessage, provider);
	}
        if (provider != null) {
            this.provider = new String(provider);
        }
	// This passes the provider parameter and not the field. The two have the same value here,
	// because the field was copied from the parameter just above.
	contentInfo = new ContentInfo(smimeMessage, provider);
        certRequest = null;
        recipientCerts = null;
        if (debug != null) {
            debug.exit(16384L, className, "SMIMESender");
        }
    }


    /**
     * Adds a certificate object for a recipient of the
     * EnvelopedData object.
     *
     * @param cert the certificate
     */
    private void addRecipientCertificate(Certificate cert) {
        if (debug != null) {
            debug.entry(8192L, className, "addRecipientCertificate",
                        cert);
        }
        if (cert == null) {
            if (debug != null) {
                debug.exit(8192L, className,
                           "addRecipientCertificate_1");
            }
            return;
        }
        // Each call copies the array into a new one, keeping the earlier certificates first.
        // Duplicates are not filtered.
        if (recipientCerts != null) {
            int len = recipientCerts.length;
            Certificate[] temp = new Certificate[len+1];
            for (int i = 0; i < len; i++) {
                temp[i] = recipientCerts[i];
            }
            temp[len] = cert;
            recipientCerts = temp;
        } else {
            recipientCerts = new Certificate[1];
            recipientCerts[0] = cert;
        }
        if (debug != null) {
            debug.exit(8192L, className,
                       "addRecipientCertificate_2");
        }
    }

    /**
     * Sets the certificate objects of the EnvelopedData recipients.
     *
     * @param cert the certificates
     */
    public void addRecipientCertificate(Certificate[] cert) {
        if (debug != null) {
            debug.entry(16384L, className, "addRecipientCertificate",
                        cert);
        }
        // A null or empty array adds nothing and leaves the existing list as it was.
        if ((cert == null) || (cert.length == 0)) {
            if (debug != null) {
                debug.exit(16384L, className,
                           "addRecipientCertificate_1");
            }
            return;
        }
        if (recipientCerts == null) {
            recipientCerts = new Certificate[cert.length];
            for (int i = 0; i < cert.length; i++) {
                recipientCerts[i] = cert[i];
            }
        } else {
            int len = recipientCerts.length;
            Certificate[] temp = new Certificate[len+cert.length];
            for (int i = 0; i < len; i++) {
                temp[i] = recipientCerts[i];
            }
            for (int i = 0; i < cert.length; i++) {
                temp[len+i] = cert[i];
            }
            recipientCerts = temp;
        }
        if (debug != null) {
            debug.exit(16384L, className, "addRecipientCertificate_2");
        }
    }

    /**
     * Retrieves the SMTP return/error code from the socket
     * being handled in mail method 
     *
     */
    private void checkSMTPReturn(BufferedReader in) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, "checkSMTPReturn",
                        in);
        }
        in.readLine();
        // should do something with return codes
        if (debug != null) {
            debug.exit(8192L, className, "checkSMTPReturn");
        }
    }

    /**
     * Creates and returns a copy of the SMIMESender.
     */
    public Object clone() {
	try {
	    if (debug != null) {
		debug.entry(16384L, className, "clone");
            }
	    // The clone copies provider, oldTypes, contentInfo and certRequest, each through clone.
	    // Recipient certificates and mailhost are not copied. Any exception makes this method
	    // return null.
	    SMIMESender sender = new SMIMESender( this.provider );
            sender.oldTypes = this.oldTypes;
            // This goes through setContentInfo, which clones its argument again, so the copy is
            // cloned twice.
            if (contentInfo != null )
                sender.setContentInfo((ContentInfo)contentInfo.clone());
            if (certRequest != null )
                sender.setCertificationRequest((CertificationRequest)certRequest.clone());
	    if (debug != null) {
		debug.exit(16384L, className, "clone_1", sender);
            }
	    return sender;
	} catch (Exception x) {
	    if (debug != null) {
		debug.exception(16384L, className, "clone", x);
                debug.exit(16384L, className, "clone_2", null);
            }
	    return null;
	}
    }

    /**
     * Generate boundary String used for signatures
     *
     */
    private String createBoundary() {
        if (debug != null) {
            debug.entry(8192L, className, "createBoundary");
        }
        final Calendar now = Calendar.getInstance();
        // The boundary is made of the second, the millisecond and a static counter concatenated
        // without separators. For example second 7, millisecond 42 and counter 3 give
        // "----boundary7423". The counter keeps boundaries from the same millisecond apart, but it
        // is not synchronized.
        final long s = now.get(Calendar.SECOND); // up to 2 chars
        final long m = now.get(Calendar.MILLISECOND); // up to 3 chars
        final String boundary = "----boundary" + s + m + msgcounter++;
        if (debug != null) {
            debug.exit(8192L, className, "createBoundary",boundary);
        }
        return boundary;
    }

    /**
     * Create a simple-message header for the file; we will add
     * the rest in another private method
     *
     */
    private String createMessageHeader(String filename) {
        if (debug != null) {
            debug.entry(16384L, className, "createMessageHeader", filename);
        }
        String hdr;

        // PKCS #10 requests get a pkcs10 part with the filename left unquoted. PKCS #7 objects get
        // a pkcs7-mime part with smime-type and a quoted name. Which content type string is used
        // depends on oldTypes.
        if (certRequest != null) {
            String contentTypePKCS10;
            hdr = "Content-Type: ";
            if (oldTypes) {
                contentTypePKCS10 = oldPKCS10;
            } else {
                contentTypePKCS10 = newPKCS10;
            }
            hdr += contentTypePKCS10 + "; name=" + filename + "\r\n";
            hdr += "Content-Transfer-Encoding: base64\r\n";
            hdr += "Content-Disposition: attachment; " +
                "filename=" + filename + "\r\n"; 
        } else {
            // For a PKCS #7 object whose type is not SignedData or EnvelopedData, getSMIMEType
            // throws IllegalArgumentException. Because of that, a Data ContentInfo cannot be
            // mailed or written to a file.
            String tmpSMIMEType = getSMIMEType();
            String contentTypePKCS7MIME;
            hdr = "Content-Type: ";
            if (oldTypes) {
                contentTypePKCS7MIME = oldPKCS7MIME;
            } else {
                contentTypePKCS7MIME = newPKCS7MIME;
            }
            hdr += contentTypePKCS7MIME+";";
            hdr += " smime-type=";
            hdr += tmpSMIMEType;
            hdr += ";";
            hdr += " name=\"";
            hdr += filename;
            hdr += "\"\r\n";
            hdr += "Content-Transfer-Encoding: base64\r\n";
            hdr += "Content-Disposition: attachment; ";
            hdr += "filename=\"" + filename + "\"\r\n"; 
            if (contentInfo.isEnvelopedData()) {
                hdr += "Content-Description: " +
                    "S/MIME Encrypted Message\r\n";
            }                                   
        }
        // A blank line ends the part headers, so the base64 body must follow directly after it.
        hdr += "\r\n";
        if (debug != null) {
            debug.exit(16384L, className, "createMessageHeader",hdr);
        }
        return hdr;
    }

    /**
     * Create a message file header for the file
     *
     */
    private String createMultipartMessageFileHeader(String name) {
        if (debug != null) {
            debug.entry(8192L, className,"createMultipartMessageFileHeader",
                        name);
        }
        String contentTypePKCS7Signature;
        String fileHeader;
        fileHeader = "Content-Type: ";
        if (oldTypes) {
            contentTypePKCS7Signature = oldPKCS7Signature;
        } else {
            contentTypePKCS7Signature = newPKCS7Signature;
        }
        fileHeader += contentTypePKCS7Signature + ";";
        fileHeader += " name=\"";
        fileHeader += name + "\"\r\n";
        fileHeader += "Content-Transfer-Encoding: base64\r\n";
        fileHeader += "Content-Disposition: attachment; ";
        fileHeader += "filename=\"" + name + "\"\r\n"; 
        // if it a file containing signed data, let recipient know
        if (name.equals("smime.p7s")) {
            fileHeader += "Content-Description: " +
                "S/MIME Cryptographic Signature\r\n";
        }
        fileHeader += "\r\n";
        if (debug != null) {
            debug.exit(8192L, className, "createMultipartMessageFileHeader",
                       fileHeader);
        }
        return fileHeader;
    }

    /**
     * Create a multipart message header for the file
     *
     */
    private String createMultipartMessageHeader(String algorithm,
                                                String boundary) {
        if (debug != null) {
            debug.entry(8192L, className, "createMultipartMessageHeader",
                        algorithm, boundary);
        }
        String msgHeader;
        String micalg;
        String contentTypePKCS7Signature;
        // Common SHA-1 spellings are normalized to "sha1" and "md5" is kept as is. Any other
        // digest name is passed into micalg unchanged.
        if ( algorithm.equalsIgnoreCase("md5") ) {
            micalg = "md5";
        } else if ( algorithm.equalsIgnoreCase("sha") ||
                    algorithm.equalsIgnoreCase("sha1") ||
                    algorithm.equalsIgnoreCase("sha-1") ) {
            micalg = "sha1";
        } else {
            micalg = algorithm;
        }
        msgHeader = "Content-Type: multipart/signed;";
        if (oldTypes) {
            contentTypePKCS7Signature = oldPKCS7Signature;
        } else {
            contentTypePKCS7Signature = newPKCS7Signature;
        }
        msgHeader += " protocol=" + "\"" + contentTypePKCS7Signature +
                    "\";";
        msgHeader += " micalg=" + micalg + ";";
        msgHeader += " boundary=" + "\"" + boundary + "\"\r\n";
        msgHeader += "\r\n";
        if (debug != null) {
            debug.exit(8192L, className, "createMultipartMessageHeader",
                        msgHeader);
        }
        return msgHeader;
    }

    /**
     * Encrypts the content of the ContentInfo object for the recipient
     * certificates using the encryption algorithm and key size
     * identified by the specified value.
     * <p>
     * This method returns the message header followed by the
     * base64-encoded EnvelopedData.
     *
     * @param algorithm the int value specifying the encryption algorithm
     *
     * @throws PKCSException
     * @throws NoSuchAlgorithmException if the specified algorithmName is
     *                                  not implemented by the specified
     *                                  provider
     * @throws IOException
     */
    public byte[] encrypt(int algorithm) 
    throws PKCSException, IOException, NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, className, "encrypt", new Integer(algorithm));
        }
        String algName = SMIME.getEncryptionAlgorithm(algorithm);
        int aKeyLength = SMIME.getEncryptionKeySize(algorithm);
        // The two-argument encrypt replaces contentInfo with EnvelopedData, so it runs only once.
        byte[] retbytes = encrypt(algName, aKeyLength);
        if (debug != null) {
            debug.exit(16384L, className, "encrypt", retbytes);
        }
        return retbytes;
    }


    /**
     * Encrypts the content of the ContentInfo object for the recipient
     * certificates using the specified encryption algorithm and key size.
     * This method returns the message header followed by the
     * base64-encoded EnvelopedData.
     *
     * @param algName the name of the encryption algorithm
     * @param aKeyLength the effective key size in number of bits, or 0
     *
     * @throws PKCSException on error
     * @throws NoSuchAlgorithmException if the specified algorithmName is
     *                                  not implemented by the specified
     *                                  provider
     * @throws IOException
     */
    public byte[] encrypt(String algName, int aKeyLength) 
    throws PKCSException, IOException, NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, className, "encrypt", algName, new Integer(aKeyLength));
        }

        if (contentInfo == null) {
            if (debug != null) {
                debug.text(16384L, className, "encrypt",
                           "ContentInfo must be specified.");
            }
            throw new PKCSException("ContentInfo must be specified.");
        } else if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "encrypt",
                           "CertificationRequest must not be specified.");
            }
            throw new PKCSException("CertificationRequest must not be " +
                                    "specified.");
        } else if (algName == null) {
            if (debug != null) {
                debug.text(16384L, className, "encrypt",
                           "encryptionAlgorithm not specified.");
            }
            throw new IllegalArgumentException("encryptionAlgorithm not " +
                                               "specified.");
        } else if (!hasRecipientCertificate()) {
            if (debug != null) {
                debug.text(16384L, className, "encrypt",
                           "One or more recipient certificates must be " +
                           "specified.");
            }
            throw new IllegalArgumentException("One or more recipient " +
                                               "certificates must be " +
                                               "specified.");
        } else if (!contentInfo.isData()) {
            if (debug != null) {
                debug.text(16384L, className, "encrypt",
                           "ContentInfo must be of the Data type.  " +
                           "Instead it is of type " +
                           contentInfo.getContentTypeString() + ".");
            }
            throw new PKCSException("ContentInfo must be of the Data type.  " +
                                    "Instead it is of type " +
                                    contentInfo.getContentTypeString() + ".");
        } else {
            // This replaces the Data ContentInfo with the EnvelopedData result. A second encrypt
            // or sign call on the same sender then fails the isData check.
            contentInfo = contentInfo.encrypt(recipientCerts, algName,
                                              aKeyLength);
        }

        String filename = "smime.p7m";
        String submessage_header = createMessageHeader(filename);
        ByteArrayOutputStream output = null;
        byte[] submessage_header_bytes;
        try {
            submessage_header_bytes = submessage_header.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "encrypt", uee);
            }
            submessage_header_bytes = submessage_header.getBytes();
        }

        output = new ByteArrayOutputStream();
        output.write(submessage_header_bytes);
        byte[] b64cstring = getBase64Content();
        output.write(b64cstring);
        byte[] retbytes = output.toByteArray();
        if (debug != null) {
            debug.exit(16384L, className, "encrypt", retbytes);
        }
        return retbytes;
    }

    /**
     * Returns a base64 encoding of the ContentInfo or PKCS #10
     * certificationRequest output for embedding in a MIME or mail message.
     * @param inData a byte array of the data to be encoded.
     */
    private byte[] getBase64(byte [] inData) throws IOException {
          ByteArrayOutputStream bs = new ByteArrayOutputStream();
           if (debug != null)
                  debug.entry(8192L, className, "getBase64", inData );

          CharacterEncoder encoder = new BASE64Encoder();
          encoder.encode(inData, bs);
          byte[] encoded = bs.toByteArray();
           if (debug != null)
                  debug.exit( 8192L, className, "getBase64", encoded );
          return encoded;
    }
    /**
     * Returns a base64 encoding of the ContentInfo or PKCS10
     * certificationRequest in a byte array.
     */
    public byte[] getBase64Content() throws IOException {
        DerOutputStream output = new DerOutputStream();

        if (debug != null) {
            debug.entry(16384L, className, "getBase64Content");
        }

        if (contentInfo != null) {
            contentInfo.encode(output);
        } else {
            certRequest.encode(output);
        }

        byte[] derBytes = output.toByteArray();
             if (debug != null) {
            // When debug is on, the content is base64 encoded twice. The returned value is the
            // same either way.
            debug.exit(16384L, className, "getBase64Content",
                               getBase64(derBytes));
        }

        return getBase64(derBytes);
    }

    /**
     * Returns the CertificationRequest object, or null if none is set.
     */
    public CertificationRequest getCertificationRequest() {
        if (debug != null) {
	    debug.entry(16384L, className, "getCertificationRequest");
	    debug.exit(16384L, className, "getCertificationRequest",
                       certRequest);
        }

        return certRequest;
    }

    /**
     * Returns a copy of the ContentInfo object, or null if none is set.
     */
    public ContentInfo getContentInfo() {
        if (debug != null) {
	    debug.entry(16384L, className, "getContentInfo");
        }

        if (contentInfo == null) {
            if (debug != null) {
                debug.exit(16384L, className, "getContentInfo_1", null);
            }
            return null;
        }

        if (debug != null) {
            // The traced value and the returned value are two separate clones.
            debug.exit(16384L, className, "getContentInfo_2",
                       contentInfo.clone());
        }
        return (ContentInfo)contentInfo.clone();
        
    }

    /**
     * Returns a vector of e-mail addresses.
     *
     * @param emailAddress The e-mail address to check for in the certificates.
     */
    private Vector getEmailAddress(String emailAddress, ContentInfo contentInfo)
                                                  throws PKCSException,
                                                  IOException {
        if (debug != null) {
            debug.entry(8192L, className, "getEmailAddress",
                        emailAddress, contentInfo);
        }

        // The result is the addresses from all recipient certificates, in certificate order, plus
        // emailAddress if it qualifies. Certificates that yield no address are skipped. The result
        // can be empty when there are no certificates and emailAddress is null.
        Vector vector = new Vector();
        // The contentInfo passed in, not the field, decides whether unmatched addresses are
        // rejected. A null contentInfo counts as not enveloped.
        boolean isEnvelope =
            ((contentInfo != null) && contentInfo.isEnvelopedData());
        boolean hasFoundEMailAddress = false;
        int len = 0;
        if (recipientCerts != null) {
            len = recipientCerts.length;
        }
        for (int i = 0; i < len; ++i) {
            String address = null;
            address = getEmailAddress(recipientCerts[i]);
            if (address != null) {
                vector.add(address);
                if ((emailAddress != null) &&
                    emailAddress.equalsIgnoreCase(address)) {
                    hasFoundEMailAddress = true;
                }
            }
        }
        // An explicit address that matches no certificate is still mailed when the content is not
        // EnvelopedData. For EnvelopedData it must match a certificate address, compared ignoring
        // case, or the check below throws.
        if ((emailAddress != null) && !hasFoundEMailAddress && !isEnvelope) {
            vector.add(emailAddress);
            hasFoundEMailAddress = true;
        }
        if ((emailAddress != null) && !hasFoundEMailAddress) {
            if (debug != null) {
                debug.text(8192L, className, "getEmailAddress",
                           "Could not find " + emailAddress +
                           " in the e-mail addresses for the certificates " +
                           "stored with this EnvelopedData object.");
            }
            throw new PKCSException("Could not find " + emailAddress +
                                    " in the e-mail addresses for the " +
                                    "certificates stored with this " +
                                    "EnvelopedData object.");
        } else {
            if (debug != null) {
                debug.exit(8192L, className, "getEmailAddress", vector);
            }
            return vector;
        }
    }

    /**
     * Returns a vector of e-mail addresses.
     *
     * @param emailAddress The e-mail address to check for in the certificates.
     */
    private Vector getEmailAddress(String emailAddress, byte[] smimeMessage)
                                                  throws PKCSException,
                                                    IOException {
        ContentInfo contentInfo = null;

        if (debug != null) {
            debug.entry(8192L, className, "getEmailAddress",
                        emailAddress, smimeMessage);
        }
        if (smimeMessage != null) {
            // The serialized message is parsed only to learn whether it is EnvelopedData, which
            // sets the address rule in the overloaded method.
            SMIMEMessage message = new SMIMEMessage(smimeMessage, provider);
            contentInfo = message.getContentInfo();
        }

        if (debug != null) {
            // This evaluates the address lookup a second time when debug is on. That repeats the
            // work, and any exception is thrown here instead of at the return.
            debug.exit(8192L, className, "getEmailAddress",
            getEmailAddress(emailAddress, contentInfo));
        }

        return getEmailAddress(emailAddress, contentInfo);
    }

    /**
     * Returns the e-mail addresses found in the certificate object.
     * By default, it finds the e-mail address used in the name, and if it
     * is not found there, we go into the extensions for
     * an RFC822Name extension.
     *
     * @param cert The X509Certificate.
     */
    private String getEmailAddress(Certificate cert)
                                                     throws PKCSException,
                                                     IOException {
        if (debug != null) {
            debug.entry(8192L, className, "getEmailAddress", cert);
        }
        String retvalue = null;

        if (cert == null) {
            if (debug != null) {
                debug.exit(8192L, className, "getEmailAddress_1",
                           retvalue);
            }
            return retvalue;
        }

        if (!(cert instanceof X509Certificate)) {
            if (debug != null) {
                debug.text(8192L, className, "getEmailAddress",
                           "cert must be of type X509Certificate");
            }
            throw new PKCSException("cert must be of type X509Certificate");
        }

        X509Certificate x509cert = (X509Certificate) cert;
        // The subject DN is checked first. The SubjectAltName extension is consulted only when the
        // DN has no email attribute.
        X500Name x500name = new X500Name(x509cert.getSubjectDN().getName());
        String email = x500name.getEmail();
        if (email != null) {
            if (debug != null) {
                debug.exit(8192L, className, "getEmailAddress_2", email);
            }
            return email;
        }
        byte[] altNameBytes = null;

        try {
            // SubjectAltName extension
            altNameBytes =
                ((X509CertImpl)cert).getExtensionValue("2.5.29.17");
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(8192L, className, "getEmailAddress", e);
            }
        }

        if (altNameBytes == null) {
            if (debug != null) {
                debug.exit(8192L, className, "getEmailAddress_3", email);
            }
            return email;
        }

        DerValue altNameDerValue = new DerValue(altNameBytes);
        GeneralNames gnames = null;
        try {
            gnames = new GeneralNames(altNameDerValue);
        } catch (GeneralNamesException gne) {
            if (debug != null) {
                debug.exception(8192L, className, "getEmailAddress", gne);
            }
        }

        if (gnames == null) {
            if (debug != null) {
                debug.exit(8192L, className, "getEmailAddress_4", email);
            }
            return email;
        }

        GeneralName gname = null;
        try {
            // rfc822Name
            gname = gnames.getGeneralName(GeneralNameInterface.NAME_RFC822);
        } catch (GeneralNamesException gne) {
            if (debug != null) {
                debug.exception(8192L, className, "getEmailAddress", gne);
            }
        }

        if (gname == null) {
            if (debug != null) {
                debug.exit(8192L, className,
                           "getEmailAddress_5", email);
            }
            return email;
        } else {
            if (debug != null) {
                debug.exit(8192L, className,
                           "getEmailAddress_6", gname.toString());
            }
            return gname.toString();
        }
    }

    /**
     * Identifies the S/MIME file name that can be associated with
     * this S/MIME enclosed message.
     */
    public String getFileName() {
        if (debug != null) {
            debug.entry(16384L, className, "getFileName");
        }
        String retvalue = null;
        if (certRequest != null) {
            retvalue = "smime.p10";
            if (debug != null) {
                debug.exit(16384L, className, "getFileName_1", retvalue);
            }
            return retvalue;
        } else if (contentInfo.isSignedData()) {
            SignedData sdata = (SignedData)contentInfo.getContent();
            if (!sdata.hasSignerInfos()) {
                retvalue = "smime.p7c";
                if (debug != null) {
                    debug.exit(16384L, className, "getFileName_2", retvalue);
                }
                return retvalue;
            } else if (!sdata.hasContent()) {
                retvalue = "smime.p7s";
                if (debug != null) {
                    debug.exit(16384L, className, "getFileName_3", retvalue);
                }
                return retvalue;
            }
            retvalue = "smime.p7m";
            if (debug != null) {
                debug.exit(16384L, className, "getFileName_4", retvalue);
            }
            return retvalue;
        } else if (contentInfo.isEnvelopedData()) {
            retvalue = "smime.p7m";
            if (debug != null) {
                debug.exit(16384L, className, "getFileName_5", retvalue);
            }
            return retvalue;
        }

        // Data and any other ContentInfo types fall through to smime.dat. This line is reached
        // with a null contentInfo only if no certRequest is set either.
        retvalue = "smime.dat";
        if (debug != null) {
            debug.exit(16384L, className, "getFileName_6", retvalue);
        }
        return retvalue;
    }

    private String getMailHeader(String from, String to, String subject) {
        if (debug != null) {
            Object args[] = { from, to, subject };
            debug.entry(8192L, className, "getMailHeader", args);
        }
        Date today = new Date();
        // The Date header uses the default locale and time zone of the JVM.
        SimpleDateFormat formatter =
            new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
        String date_string = formatter.format(today);
        String retvalue = new String();

        retvalue += "Date: " + date_string + "\r\n";
        retvalue += "From: <" + from + ">\r\n";
        retvalue += "X-Mailer: " + "IBM Security Software " +
                    "Development Kit SMIMESender\r\n";
        retvalue += "X-Accept-Language: en\r\n";
        retvalue += "MIME-Version: 1.0\r\n";
        retvalue += "To: <" + to + ">\r\n";
        if (subject != null) {
            retvalue += "Subject: " + subject + "\r\n";
        }

        if (debug != null) {
            debug.exit(8192L, className, "getMailHeader",retvalue);
        }
        return retvalue;
    }

    /**
     * Returns the optional mailhost that may be in use
     * for sending a mail
     */
    public String getMailhost() {
        if (debug != null) {
            debug.entry(16384L, className, "getMailhost");
            debug.exit(16384L, className, "getMailhost");
        }
        return mailhost;
    }

    /**
     * Returns whether the older x-pkcs content types are used.
     */
    public boolean getSMIMEContentType() {
        return oldTypes;
    }

    /**
     * Returns the S/MIME type designation for this S/MIME enclosed message.
     */
    public String getSMIMEType() {
        if (debug != null) {
            debug.entry(16384L, className, "getSMIMEType");
        }

        String retvalue;

        if (certRequest != null) {
            // A PKCS #10 request has no smime-type, and createMessageHeader never asks for one in
            // that case.
            retvalue = null;
            if (debug != null) {
                debug.exit(16384L, className, "getSMIMEType_1", retvalue);
            }
            return retvalue;
        } else if (contentInfo.isSignedData()) {
                SignedData sdata = (SignedData)contentInfo.getContent();
            // The ordering depends on hasCertificatesOnly, not on whether there are signer infos.
            // This can differ from the choice made in getFileName.
            if (sdata.hasCertificatesOnly()) {
                retvalue = "certs-only";
                if (debug != null) {
                    debug.exit(16384L, className, "getSMIMEType_2", retvalue);
                }
                return retvalue;
            } else {
                retvalue = "signed-data";
                if (debug != null) {
                    debug.exit(16384L, className, "getSMIMEType_3", retvalue);
                }
                return retvalue;
            }
        } else if (contentInfo.isEnvelopedData()) {
            retvalue = "enveloped-data";
            if (debug != null) {
                debug.exit(16384L, className, "getSMIMEType_4", retvalue);
            }
            return retvalue;
        }
        if (debug != null) {
            debug.text(16384L, className, "getSMIMEType",
                       "Unknown/Unsupported smime-type for ContentInfo of " +
                       "type " + contentInfo.getContentTypeString());
        }
        throw new IllegalArgumentException("Unknown/Unsupported smime-type for " +
                                           "ContentInfo of type " +
                                           contentInfo.getContentTypeString());
    }

    /**
     * Tells whether the recipientCerts field has been set.
     */
    public boolean hasRecipientCertificate() {
        if (debug != null) {
            debug.entry(16384L, className, "hasRecipientCertificate");
            debug.exit(16384L, className, "hasRecipientCertificate",
                           (recipientCerts != null) && (recipientCerts.length > 0));
        }
        return ((recipientCerts != null) && (recipientCerts.length > 0));
    }

    /**
     * Mails the message out depending on how the object
     * is set up.
     */
    public void mail(String senderAddress, String recipientAddress,
                     String subject) throws PKCSException, IOException {
        if (debug != null) {
            Object args[] = { senderAddress, recipientAddress, subject };
            debug.entry(16384L, className, "mail", args);
        }
        if (this.mailhost == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "mailhost must be specified.");
            }
            throw new PKCSException("mailhost must be specified.");
        } else if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "senderAddress must be specified.");
            }
            throw new IllegalArgumentException("senderAddress must be " +
                                               "specified.");
        } else if ((contentInfo == null) && (certRequest == null)) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "ContentInfo or CertificationRequest must be " +
                           "specified.");
            }
            throw new PKCSException("ContentInfo or CertificationRequest must be " +
                                    "specified.");
        } else if (!hasRecipientCertificate() && recipientAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                "recipientAddress or recipient certificates must be specified.");
            }
            throw new IllegalArgumentException("recipientAddress or recipient " +
                                               "certificates must be specified.");
        } else {
            byte[] cstring = getBase64Content();
            String filename = getFileName();
            // Every address in the result is sent its own SMTP session, with a new socket opened
            // for each recipient.
            Vector vector = getEmailAddress(recipientAddress, contentInfo);
            if (vector != null && !vector.isEmpty()) {
                Enumeration addresses = vector.elements();
                while (addresses.hasMoreElements()) {
                    String recipient = (String) addresses.nextElement();
                    Socket mailSocket = new Socket(mailhost, SMTP_PORT);
		    // SMTP lines end in CRLF (RFC 5321), not in the platform's line separator.
		    PrintWriter out = new PrintWriter(mailSocket.getOutputStream(),true) {
                        public void println() { write("\r\n"); flush(); } };
                    BufferedReader in = 
                        new BufferedReader(
                            new InputStreamReader(
                                mailSocket.getInputStream()));

                    // Each reply line is read to stay in step with the server, but reply codes are
                    // never checked. A rejected command does not stop the exchange.
                    checkSMTPReturn(in);
                    out.println("HELO " + mailhost);
                    checkSMTPReturn(in);
                    out.println("MAIL FROM:<" + senderAddress + ">");
                    checkSMTPReturn(in);
                    out.println("RCPT TO:<" + recipient + ">");
                    checkSMTPReturn(in);
                    out.println("DATA");
                    checkSMTPReturn(in);
                    out.print(getMailHeader(senderAddress, recipient, subject));
                    // The body is built fresh for each recipient, but the same base64 content is
                    // reused. A line holding only "." ends the DATA phase.
                    out.print(createMessageHeader(filename));
                    try {
                        // ISO 8859-1 maps each byte to one char, so the base64 bytes pass through
                        // the writer without change.
                        out.write(new String(cstring, "8859_1"));
                    } catch (UnsupportedEncodingException uee) {
                        if (debug != null) {
                            debug.exception(16384L, className, "mail", uee);
                        }
                        out.write(new String(cstring));
                    }
                    out.println();
                    out.println(".");
                    checkSMTPReturn(in);
                    out.println("QUIT");
                    checkSMTPReturn(in);
                    // The socket and reader are not closed here. If an exception happens partway
                    // through, the socket stays open.
                    out.close();
                }
                if (debug != null) {
                    debug.exit(16384L, className, "mail");
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "mail",
                               "No recipientAddresses found to mail.");
                }
                throw new PKCSException("No recipientAddresses found to mail.");
            }        
        }
    }

    /**
     * Mails the specified serialized message out depending on how the
     * object is set up.
     */
    public void mail(byte[] smimeMessage, String senderAddress,
                     String recipientAddress, String subject)
                                                           throws PKCSException,
                                                                  IOException {
        if (debug != null) {
            Object args[] = { smimeMessage, senderAddress, recipientAddress, subject };                                          
            debug.entry(16384L, className, "mail", args);
        }
        if (this.mailhost == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "mailhost must be specified.");
            }
            throw new PKCSException("mailhost must be specified.");
        } else if (smimeMessage == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "message must be specified.");
            }
            throw new IllegalArgumentException("message must be specified.");
        } else if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                           "senderAddress must be specified.");
            }
            throw new IllegalArgumentException("senderAddress must be " +
                                               "specified.");
        } else if (!hasRecipientCertificate() && recipientAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "mail",
                "recipientAddress or recipient certificates must be specified.");
            }
            throw new IllegalArgumentException("recipientAddress or recipient " +
                                               "certificates must be specified.");
        } else {
            Vector vector = getEmailAddress(recipientAddress, smimeMessage);
            if (vector != null && !vector.isEmpty()) {
                Enumeration addresses = vector.elements();
                while (addresses.hasMoreElements()) {
                    String recipient = (String) addresses.nextElement();
                    Socket mailSocket = new Socket(mailhost, SMTP_PORT);
		    // SMTP lines end in CRLF (RFC 5321), not in the platform's line separator.
		    PrintWriter out =
                        new PrintWriter(mailSocket.getOutputStream(), true) {
                            public void println() { write("\r\n"); flush(); } };
                    BufferedReader in = 
                        new BufferedReader(
                            new InputStreamReader(
                                mailSocket.getInputStream()));

                    checkSMTPReturn(in);
                    out.println("HELO " + mailhost);
                    checkSMTPReturn(in);
                    out.println("MAIL FROM:<" + senderAddress + ">");
                    checkSMTPReturn(in);
                    out.println("RCPT TO:<" + recipient + ">");
                    checkSMTPReturn(in);
                    out.println("DATA");
                    checkSMTPReturn(in);
                    // Here the serialized message already carries its own MIME headers, so only
                    // the mail headers are added before it.
                    out.print(getMailHeader(senderAddress, recipient, subject));
                    try {
                        // The serialized bytes are converted to chars with ISO 8859-1, so each
                        // byte maps to one char before the writer encodes them. A line that begins
                        // with "." gets a second one (RFC 5321 4.5.2), so it cannot end DATA.
                        out.write(("\n" + new String(smimeMessage, "8859_1")).replace("\n.", "\n..").substring(1));
                    } catch (UnsupportedEncodingException uee) {
                        if (debug != null) {
                            debug.exception(16384L, className, "mail", uee);
                        }
                        out.write(("\n" + new String(smimeMessage)).replace("\n.", "\n..").substring(1));
                    }
                    out.println();
                    out.println(".");
                    checkSMTPReturn(in);
                    out.println("QUIT");
                    checkSMTPReturn(in);
                    out.close();
                }
                if (debug != null) {
                    debug.exit(16384L, className, "mail");
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "mail",
                               "No recipientAddresses found to mail.");
                }
                throw new PKCSException("No recipientAddresses found to mail.");
            }        
        }
    }


    /**
     * Sets the state of the SMIMESender object so that a PKCS #7 certs-only
     * message will be created.
     *
     * @param cert the certificate to include
     *
     * @throws IOException if ASN.1 encoding errors occur
     *
     * @exception IllegalArgumentException if the cert parameter is nil
     */
    private void setCertificateOnly(Certificate cert) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, "setCertificateOnly", cert);
        }
        if (cert == null) {
            if (debug != null) {
                debug.text(8192L, className, "setCertificateOnly",
                           "Certificate not specified.");
            }
            throw new IllegalArgumentException("Certificate not specified.");
        }
        Certificate[] certs = new Certificate[1];
        certs[0] = cert;
        // A null signer list makes this SignedData certs-only. Calling this method overwrites any
        // existing contentInfo without checking it.
        SignedData sData = new SignedData(certs,null, provider);
        contentInfo = new ContentInfo(sData, provider);
        certRequest = null;
        if (debug != null) {
            debug.exit(8192L, className, "setCertificateOnly");
        }
    }

    /**
     * Sets the state of this SMIMESender object so that a PKCS #7 certs-only
     * message will be created.
     *
     * @param cert the certificates to include
     *
     * @throws IOException if ASN.1 encoding errors occur
     *
     * @exception PKCSException if a ContentInfo or CertificationRequest
     *            object had been previously set.
     *
     * @exception IllegalArgumentException if the cert parameter is nil
     *            or empty
     */
    public void setCertificateOnly(Certificate[] cert) 
    throws IOException, PKCSException {
        if (debug != null) {
            debug.entry(16384L, className, "setCertificateOnly", cert);
        }
        if ((cert == null) || (cert.length == 0)) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificateOnly",
                           "Certificates not specified.");
            }
            throw new IllegalArgumentException("Certificates not specified.");
        } else if (contentInfo != null) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificateOnly",
                           "ContentInfo value already set.");
            }
            throw new PKCSException("ContentInfo value already set.");
        } else if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificateOnly",
                           "CertificationRequest value already set.");
            }
            throw new PKCSException("CertificationRequest value already set.");
        }
        // Unlike the single-certificate overload, this method refuses to replace content that is
        // already set.
        SignedData sData = new SignedData(cert,null,this.provider);
        contentInfo = new ContentInfo(sData, provider);
        certRequest = null;
        if (debug != null) {
            debug.exit(16384L, className, "setCertificateOnly");
        }
    }


    /**
     * Sets the PKCS #10 object to be sent by this SMIMESender.
     *
     * @param certRequest the CertificationRequest object
     *
     * @exception PKCSException if the SMIMESender object is already
     *            associated with a contentInfo object or certRequest object
     *
     * @exception IllegalArgumentException if the CertificationRequest object
     *                                     is nil
     */
    public void setCertificationRequest(CertificationRequest certRequest)
                                                   throws PKCSException {
        if (debug != null) {
            debug.entry(16384L, className, "setCertificationRequest",
                        certRequest);
        }
        if (contentInfo != null) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificationRequest",
                           "ContentInfo value already set.");
            }
            throw new PKCSException("ContentInfo value already set.");
        } else if (this.certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificationRequest",
                           "CertificationRequest value already set.");
            }
            throw new PKCSException("CertificationRequest value already set.");
        } else if (certRequest == null) {
            if (debug != null) {
                debug.text(16384L, className, "setCertificationRequest",
                           "certRequest not specified.");
            }
            throw new IllegalArgumentException("certRequest not specified.");
        } else {
            // The argument is cloned, so later changes by the caller do not affect this sender.
            this.contentInfo = null;
            this.certRequest = (CertificationRequest)certRequest.clone();
        }
        if (debug != null) {
            debug.exit(16384L, className, "setCertificationRequest");
        }
    }

    /**
     * Sets the ContentInfo for this SMIMESender. In place of this method,
     * consider using a different constructor.
     *
     * @exception PKCSException if already set
     */
    public void setContentInfo(ContentInfo ci) throws PKCSException {
        if (debug != null) {
            debug.entry(16384L, className, "setContentInfo", ci);
        }

        if (contentInfo != null) {
            if (debug != null) {
                debug.text(16384L, className, "setContentInfo",
                           "ContentInfo value already set.");
            }
            throw new PKCSException("ContentInfo value already set.");
        } else if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "setContentInfo",
                           "CertificationRequest value already set.");
            }
            throw new PKCSException("CertificationRequest value already set.");
        } else if (ci == null) {
            if (debug != null) {
                debug.text(16384L, className, "setContentInfo",
                           "ContentInfo not specified.");
            }
            throw new IllegalArgumentException("ContentInfo not specified.");
        } else {
            this.contentInfo = (ContentInfo)ci.clone();
            this.certRequest = null;
        }

        if (debug != null) {
            debug.exit(16384L, className, "setContentInfo");
        }
    }


    /**
     * Sets the mailhost to be set to mail its sends to
     *
     * @param host the mailhost
     *
     */
    public void setMailhost(String host) {
        if (debug != null) {
	    debug.entry(16384L, className, "setMailhost",
                        host);
            debug.exit(16384L, className, "setMailhost");
        }
        this.mailhost = host;
    }


    /**
     * Sets the state of this SMIMESender object so that signing, or
     * encryption, can be performed on a text message plus a
     * header containing "Content-Type: text/plain; charset=\"us-ascii\"\r\n"
     * and a blank line.
     *
     * @param message the text message
     *
     * @throws PKCSException
     * @throws IllegalArgumentException if message is nil
     */
    public void setMessageWithHeader(String message) throws PKCSException {
        if (debug != null) {
            debug.entry(16384L, className, "setMessageWithHeader", message);
        }

        if (contentInfo != null) {
            if (debug != null) {
                debug.text(16384L, className, "setMessageWithHeader",
                           "ContentInfo value already set.");
            }
            throw new PKCSException("ContentInfo value already set.");
        } else if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "setMessageWithHeader",
                           "CertificationRequest value already set.");
            }
            throw new PKCSException("CertificationRequest value already set.");
        } else if (message == null) {
            if (debug != null) {
                debug.text(16384L, className, "setMessageWithHeader",
                           "Message not specified.");
            }
            throw new IllegalArgumentException ("Message not specified.");
        } else {
            // A text/plain MIME header and a blank line come before the message, so whatever is
            // signed or encrypted is a complete MIME entity.
            String text = "Content-Type: text/plain; " +
                          "charset=\"us-ascii\"\r\n\r\n" + message;
            Data tempData = new Data(this.provider);
            try {
                // Characters outside ISO 8859-1 are replaced during encoding, even though the
                // declared charset is us-ascii.
                tempData.setData(text.getBytes("8859_1"));
            } catch (UnsupportedEncodingException uee) {
                if (debug != null) {
                    debug.exception(16384L, className, "setMessageWithHeader",
                                    uee);
                }
                tempData.setData(text.getBytes());
            }
            contentInfo = new ContentInfo(tempData, this.provider);
        }
        if (debug != null) {
            debug.exit(16384L, className, "setMessageWithHeader");
        }
    }

    /**
     * Sets the certificate object for the recipient of the
     * EnvelopedData object.
     *
     * @param cert the certificate
     */
    private void setRecipientCertificate(Certificate cert) {
        if (debug != null) {
            debug.entry(8192L, className, "setRecipientCertificate",
                        cert);
        }
        if (cert == null) {
            // Passing null clears all recipient certificates.
            recipientCerts = null;
            if (debug != null) {
                debug.exit(8192L, className, "setRecipientCertificate_1");
            }
            return;
        }
        recipientCerts = null;
        addRecipientCertificate(cert);
        if (debug != null) {
            debug.exit(8192L, className, "setRecipientCertificate_2");
        }
    }

    /**
     * Sets the certificate objects for the recipients of the EnvelopedData
     * object. This method replaces any previous set certificates.
     *
     * @param cert the certificates
     */
    public void setRecipientCertificate(Certificate[] cert) {
        if (debug != null) {
            debug.entry(16384L, className, "setRecipientCertificate",
                        cert);
        }
        if (cert == null) {
            recipientCerts = null;
            if (debug != null) {
                debug.exit(16384L, className, "setRecipientCertificate_1");
            }
            return;
        }
        // The list is cleared first, so add works as a replace. An empty array leaves the list
        // null.
        recipientCerts = null;
        addRecipientCertificate(cert);
        if (debug != null) {
            debug.exit(16384L, className, "setRecipientCertificate_2");
        }
    }

    /**
     * Sets whether the older x-pkcs content types are used.
     *  @param useOldTypes true to use the older content types
     */
    public void setSMIMEContentType(boolean useOldTypes) {
        // The old x-pkcs types are the default.
        this.oldTypes = useOldTypes;
    }

    /**
     * Signs the content of the ContentInfo object using the specified
     * signing certificate, digest signature algorithm string, private
     * key, and provider for the produced digest and signature. This method
     * returns the message header followed by the base64-encoded
     * SignedData.
     *
     * @throws PKCSException
     * @throws NoSuchAlgorithmException if the algorithm specified by the
     *                                  digestSignatureAlgorithm parameter
     *                                  is not implemented by the specified
     *                                  provider
     * @throws IOException
     */
    public byte[] sign(Certificate signerCert,
                       String algorithm,
                       PrivateKey key)
            throws PKCSException, IOException, NoSuchAlgorithmException {

        if (debug != null) {
            Object[] arg = new Object[3];
            arg[0] = signerCert;
            arg[1] = algorithm;
            arg[2] = key;
            debug.entry(16384L, className, "sign", arg);
        }
        if (algorithm == null) {
            if (debug != null) {
                debug.text(16384L, className, "sign",
                                "digestSignatureAlgorithm not specified.");
            }
            throw new IllegalArgumentException("digestSignatureAlgorithm not specified.");
        }

        if (contentInfo == null) {
            if (debug != null) {
                                debug.text(16384L, className, "sign",
                                "ContentInfo must be specified.");
            }
                throw new PKCSException("ContentInfo must be specified.");
        } else if (certRequest != null) {
                if (debug != null) {
                                debug.text(16384L, className, "sign",
                                "CertificationRequest must not be specified.");
                        }
                throw new PKCSException("CertificationRequest must not be "
                                                        + "specified.");
        } else if (!contentInfo.isData()) {
            if (debug != null) {
                debug.text(16384L, className, "sign",
                                "ContentInfo must be of the Data type.  " +
                                        "Instead it is of type "
                                                + contentInfo.getContentTypeString() + ".");
            }
                        throw new PKCSException("ContentInfo must be of the Data type.  " +
                      "Instead it is of type " +
                      contentInfo.getContentTypeString() + ".");
        } else {

        // This replaces the Data ContentInfo with the signed result. After that the sender holds
        // SignedData, and a second sign or encrypt call fails the isData check.
        contentInfo = contentInfo.sign(signerCert, algorithm, key, false);
        }

        String filename = "smime.p7m";
        String submessage_header = createMessageHeader(filename);
        ByteArrayOutputStream output = null;
        byte[] submessage_header_bytes;

        try {
            submessage_header_bytes = submessage_header.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "sign", uee);
            }
            submessage_header_bytes = submessage_header.getBytes();
        }

        output = new ByteArrayOutputStream();
        output.write(submessage_header_bytes);
        byte[] b64cstring = getBase64Content();
        output.write(b64cstring);

        byte[] retbytes = output.toByteArray();
        if (debug != null) {
            debug.exit(16384L, className, "sign", retbytes);
        }
        return retbytes;
    }

    /**
     * Signs the content of the ContentInfo object and returns a
     * multipart/signed message containing the content and a detached
     * signature, preceded by an explanatory text line.
     *
     * @param signerCert the certificate of the signer
     *
     * @throws NoSuchAlgorithmException if the digestSignatureAlgorithm
     * parameter is not supported by the specified provider
     */
    public byte[] signSignatureOnly(Certificate signerCert,
                            String algorithm,
                            PrivateKey key)

            throws PKCSException, IOException, NoSuchAlgorithmException {
        return signSignatureOnly(signerCert, algorithm, key, true);
    }

    /**
     * Signs the content of the ContentInfo object and returns a
     * multipart/signed message containing the content and a detached
     * signature.
     *
     * @param signerCert the certificate of the signer
     * @param includeText whether to add an explanatory text line after
     *        the multipart header
     *
     * @throws NoSuchAlgorithmException if the digestSignatureAlgorithm
     * parameter is not supported by the specified provider
     *
     * @exception IllegalArgumentException if the algorithm is nil
     *
     * @exception PKCSException if no Data ContentInfo is set or if a
     *            CertificationRequest is set
     */
    public byte[] signSignatureOnly(Certificate signerCert,
                            String algorithm,
                            PrivateKey key,
                            boolean includeText)
            throws PKCSException, IOException, NoSuchAlgorithmException {
        if (debug != null) {
            Object[] arg = new Object[3];
            arg[0] = signerCert;
            arg[1] = algorithm;
            arg[2] = key;
            debug.entry(16384L, className, "signSignatureOnly", arg);
        }
        if (algorithm == null) {
            if (debug != null) {
                debug.text(16384L, className, "signSignatureOnly",
                    "digestSignatureAlgorithm must be specified.");
            }
            throw new IllegalArgumentException ("digestSignatureAlgorithm must " +
                "be specified.");
        } else if (contentInfo == null) {
            if (debug != null) {
                debug.text(16384L, className, "signSignatureOnly",
                        "ContentInfo must be specified.");
            }
            throw new PKCSException("ContentInfo must be specified.");
        } else if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L, className, "signSignatureOnly",
                        "CertificationRequest must not be specified.");
            }
            throw new PKCSException("CertificationRequest must not be " +
                                    "specified.");
        } else if (!contentInfo.isData()) {
            if (debug != null) {
                debug.text(16384L, className, "signSignatureOnly",
                        "ContentInfo must be of the Data type.  " +
                          "Instead it is of type " +
                          contentInfo.getContentTypeString() + ".");
            }
            throw new PKCSException("ContentInfo must be of the Data type.  " +
                      "Instead it is of type " +
                      contentInfo.getContentTypeString() + ".");
        }

        Data dataContent = (Data)contentInfo.getContent();

        // The SignedData is built over the whole Data ContentInfo and its content is then removed,
        // so the signature becomes detached. The plain data is captured in dataContent before this
        // point because contentInfo is replaced right after and no longer holds it.
        SignedData sData = new SignedData(signerCert, contentInfo,
                                          algorithm, key, false, provider);
        sData.removeContent();
        // From here on contentInfo holds the detached SignedData, so getBase64Content below
        // encodes only the signature. Calling this method a second time fails the isData check
        // above.
        contentInfo = new ContentInfo(sData, provider);

        String filename = "smime.p7s";
        byte[] content_header_bytes;
        String boundary = createBoundary();
        String mimecontent = "\r\n" + "--" + boundary + "\r\n";
        try {
            content_header_bytes = mimecontent.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "signSignatureOnly", uee);
            }
            content_header_bytes = mimecontent.getBytes();
        }

        String submessage_header =
            createMultipartMessageHeader(PKCS7.getDigestAlgorithm(algorithm),
                                         boundary);
        // The explanatory line is placed in the preamble, before the first boundary, where MIME
        // readers ignore it.
        if (includeText) {
            submessage_header += "This is a cryptographically signed " +
                                 "message in MIME format.\r\n";
        }
        ByteArrayOutputStream output = null;
        byte[] submessage_header_bytes;
        try {
            submessage_header_bytes = submessage_header.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "signSignatureOnly", uee);
            }
            submessage_header_bytes = submessage_header.getBytes();
        }

        String contenthdr =
            createMultipartMessageFileHeader(filename);
        byte[] contenthdr_bytes;
        try {
            contenthdr_bytes = contenthdr.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "signSignatureOnly", uee);
            }
            contenthdr_bytes = contenthdr.getBytes();
        }

        // This drops the trailing CRLF from mimecontent and appends "--" and CRLF to form the
        // closing delimiter. For example "\r\n--B\r\n" becomes "\r\n--B--\r\n".
        String lastboundary = mimecontent.substring(0, mimecontent.length() - 2);
        lastboundary += "--\r\n";
        byte[] lastboundary_bytes;
        try {
            lastboundary_bytes = lastboundary.getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            if (debug != null) {
                debug.exception(16384L, className, "signSignatureOnly", uee);
            }
            lastboundary_bytes = lastboundary.getBytes();
        }

        output = new ByteArrayOutputStream();
        output.write(submessage_header_bytes);

        // The layout written here is the multipart header, the opening delimiter, the raw content,
        // the delimiter again, the signature part headers, the base64 signature and the closing
        // delimiter. The same content_header_bytes serve as both the first and the second
        // delimiter.
        output.write(content_header_bytes);

        byte[] msgdigestcontent = null;
        // The content is written raw and is not base64 encoded. Its bytes must stay exactly as
        // they were signed, or the detached signature will not verify.
        msgdigestcontent = dataContent.getData();
        output.write(msgdigestcontent);
        output.write(content_header_bytes);

        output.write(contenthdr_bytes);
        byte[] b64cstring = getBase64Content();
        output.write(b64cstring); 
        output.write(lastboundary_bytes);

        byte[] retbytes = output.toByteArray();
        if (debug != null) {
            debug.exit(16384L, className, "signSignatureOnly", retbytes);
        }
        return retbytes;
    }


    /**
     * Returns a string representation of this SMIMESender
     */
    public String toString() {
        String retstring = "SMIMESender ";
        if (debug != null) {
            debug.entry(16384L, className, "toString");
        }
        if (certRequest != null) {
            retstring += "PKCS #10:\r\n" + certRequest;
        } else if (contentInfo != null) {
            retstring += "PKCS #7:\r\n" + contentInfo;
        } else {
            retstring += ": ContentInfo or CertificationRequest object not set.";
        }
        if (debug != null) {
            debug.exit(16384L, className, "toString",retstring);
        }
        return retstring;
    }

    /**
     * Writes an RFC822/MIME-compliant message to an smime.p7s, smime.p7m,
     * smime.p10, or smime.p7c file, depending upon the context of the
     * object. The specified recipientAddress may be null if the
     * recipient certificates were specified using the
     * addRecipientCertificate or setRecipientCertificate methods.
     *
     * @param filename the file to write which will contain the message
     * @param senderAddress the address of the sender (originator)
     * @param recipientAddress the address of the single recipient (or null
     *        if the recipient certificates were specified using the
     *        addRecipientCertificate or setRecipientCertificate methods
     * @param subject the e-mail's subject
     */
    public void writeMailToFile(String filename,
                                String senderAddress,
                                String recipientAddress, 
                                String subject)
                         throws PKCSException, IOException {
        if (debug != null) {
            Object args[] = {filename, senderAddress, recipientAddress, subject };
            debug.entry(16384L, className, "writeMailToFile", args);
        }
        if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "senderAddress must be specified.");
            }
            throw new IllegalArgumentException("senderAddress must be specified.");
        } else if (!hasRecipientCertificate() && recipientAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "recipientAddress or recipient certificates " +
                           "must be specified.");
            }
            throw new IllegalArgumentException("recipientAddress or recipient " +
                                               "certificates must be specified.");
        } else if (filename == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "filename must be specified.");
            }
            throw new IllegalArgumentException("filename must be specified.");
        } else if ((contentInfo == null) && (certRequest == null)) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "ContentInfo or CertificationRequest must be " +
                           "specified.");
            }
            throw new PKCSException("ContentInfo or CertificationRequest " +
                                    "must be specified.");
        }
        // The content is encoded once and written unchanged into every recipient's file.
        byte[] cstring = getBase64Content();
        String pfilename = getFileName();
        Vector vector = getEmailAddress(recipientAddress, contentInfo);
        if (vector != null && !vector.isEmpty()) {
            Enumeration addresses = vector.elements();
            int count = 0;
            while (addresses.hasMoreElements()) {
                String recipient = (String) addresses.nextElement();              
                String mailmessage =
                    getMailHeader(senderAddress, recipient, subject) +
                    createMessageHeader(pfilename);
                byte[] mailmessage_bytes;

                try {
                    mailmessage_bytes = mailmessage.getBytes("8859_1");
                } catch (UnsupportedEncodingException uee) {
                    if (debug != null) {
                        debug.exception(16384L, className, "writeMailToFile",
                                        uee);
                    }
                    mailmessage_bytes = mailmessage.getBytes();
                }
                FileOutputStream pOut = null;
                // When there is a single address, the file name is used as given. When there are
                // several, each file gets a suffix ".0", ".1" and so on, in address order.
                if (vector.size() == 1) {
                    // An existing file is overwritten. If a write fails, the stream is not closed.
                    pOut = new FileOutputStream(filename);
                } else {
                    pOut = new FileOutputStream(filename + "." +
                                                        count++);
                }

                pOut.write(mailmessage_bytes);
                pOut.write(cstring);
                pOut.close();
            }
            if (debug != null) {
                debug.exit(16384L, className, "writeMailToFile");
            }
        } else {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "No recipientAddresses found to mail.");
            }
            throw new PKCSException("No recipientAddresses found to mail.");
        }
    }


    /**
     * Writes an RFC822/MIME-compliant message to an smime.p7s, smime.p7m,
     * smime.p10 or smime.p7c file, depending upon the context of
     * the object. The specified recipientAddress may be null if the
     * recipient certificates were specified using the
     * addRecipientCertificate or setRecipientCertificate methods.
     *
     * @param smimeMessage a serialized S/MIME object
     * @param filename the file to write which will contain the message
     * @param senderAddress the address of the sender (originator)
     * @param recipientAddress the address of the single recipient (or null
     *        if the recipient certificates were specified using the
     *        addRecipientCertificate or setRecipientCertificate methods
     * @param subject the e-mail's subject
     */
    public void writeMailToFile(byte[] smimeMessage,
                                String filename,
                                String senderAddress,
                                String recipientAddress, 
                                String subject)
                         throws PKCSException, IOException {
        if (debug != null) {
            Object args[] =
                {smimeMessage, filename, senderAddress, recipientAddress, subject };
            debug.entry(16384L, className, "writeMailToFile", args);
        }
        if (smimeMessage == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "message must be specified.");
            }
            throw new IllegalArgumentException("message must be specified.");
        } else if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "senderAddress must be specified.");
            }
            throw new IllegalArgumentException("senderAddress must be specified.");
        } else if (!hasRecipientCertificate() && recipientAddress == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "recipientAddress or recipient certificates " +
                           "must be specified.");
            }
            throw new IllegalArgumentException("recipientAddress or recipient " +
                                               "certificates must be specified.");
        } else if (filename == null) {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "filename must be specified.");
            }
            throw new IllegalArgumentException("filename must be specified.");
        }

        Vector vector = getEmailAddress(recipientAddress, smimeMessage);
        if (vector != null && !vector.isEmpty()) {
            Enumeration addresses = vector.elements();
            int count = 0;
            while (addresses.hasMoreElements()) {
                String recipient = (String) addresses.nextElement();              
                String mailmessage =
                    getMailHeader(senderAddress, recipient, subject);
                byte[] mailmessage_bytes;

                try {
                    mailmessage_bytes = mailmessage.getBytes("8859_1");
                } catch (UnsupportedEncodingException uee) {
                    if (debug != null) {
                        debug.exception(16384L, className, "writeMailToFile",
                                        uee);
                    }
                    mailmessage_bytes = mailmessage.getBytes();
                }
                FileOutputStream pOut = null;
                if (vector.size() == 1) {
                    pOut = new FileOutputStream(filename);
                } else {
                    pOut = new FileOutputStream(filename + "." +
                                                        count++);
                }
                pOut.write(mailmessage_bytes);
                // The serialized message is appended after the mail headers exactly as given, with
                // no MIME headers added.
                pOut.write(smimeMessage);
                pOut.close();
            }
            if (debug != null) {
                debug.exit(16384L, className, "writeMailToFile");
            }
        } else {
            if (debug != null) {
                debug.text(16384L, className, "writeMailToFile",
                           "No recipientAddresses found to mail.");
            }
            throw new PKCSException("No recipientAddresses found to mail.");
        }
    }

}

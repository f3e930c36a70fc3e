/*
 * Reads one certificate file, either raw or Base64, then prints it and checks its dates and, if it
 * is self-signed, its signature. When a public key file name is given, the key's encoded bytes are
 * written there. If the file does not parse as one X.509 certificate, it is read again as PKCS#7
 * signed data, and each certificate inside goes through the same checks, with key files numbered
 * from 0. Options are parsed first, and the process exits with status 1 on a bad option or a
 * missing input file.
 */
package com.ibm.security.tools;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.x509.X509CertImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public class parseCert
{
    public static void main(
    String args[])
    {
        if (args.length < 1)
        {
            System.out.println( "Usage: parseCert -file=certificateFileName [-base64] [-publickey=extractedPublicKeyfile]" );
            System.exit( 1 );
        }

        String  inputFileName  = null;
        String  publicKeyFileName  = null;
        boolean inputIsBase64Format = false;

        for (int i = 0; i < args.length; i++)
        {
            // Option names are matched case-insensitively, but each value is cut from the original
            // argument, so "-FILE=Cert.der" yields "Cert.der" with its case kept.
            String argument = args[i].toLowerCase();
            boolean parsed = false;

            if (argument.startsWith("-file="))
            {
                inputFileName = args[i].substring("-file=".length());
                parsed = true;
            }
            if (argument.startsWith("-publickey="))
            {
                publicKeyFileName = args[i].substring("-publickey=".length());
                parsed = true;
            }
            // This is a prefix test, so any argument starting with "-base64" sets the flag; when
            // an option repeats, the last value wins.
            if (argument.startsWith("-base64"))
            {
                inputIsBase64Format = true;
                parsed = true;
            }

            // Any argument matching no prefix stops the run with status 1.
            if (!parsed)
            {
                System.out.println("ERROR:  Unknown parameter " + args[i] + ".");
                System.exit(1);
            }
        }

        if (inputFileName == null)
        {
            System.out.println("ERROR:  input file must be specified.");
            System.exit(1);
        }
        
        System.out.println("parseCert invoked with:");
        System.out.println("\tInput file = " + inputFileName);
        System.out.println("\tInput file in Base64 format = " + inputIsBase64Format);
        System.out.println("\tPublic key store file name = " + publicKeyFileName);

        X509CertImpl inputCertificate = null;

        try
        {
            FileInputStream fileInputStream = new FileInputStream(inputFileName);

            try
            {
                // In Base64 mode the whole stream is decoded to bytes first; otherwise the
                // certificate is parsed straight from the stream.
                if (inputIsBase64Format)
                {
                    BASE64Decoder base64Decoder = new BASE64Decoder();
                    byte[] certificate = base64Decoder.decodeBuffer(fileInputStream);
                    inputCertificate = new X509CertImpl(certificate);
                }
                else
                {
                    inputCertificate = new X509CertImpl(fileInputStream);
                }

                fileInputStream.close();
                System.out.println("*** Input Certificate =\r\n" + inputCertificate);
                // CertificateNotYetValidException is a CertificateException, so a not-yet-valid
                // certificate thrown here is also handled by the PKCS#7 branch below.
                verifyCert(inputCertificate);

                //if publicKeyFileName is not null, store the public key in that file
                storePublicKey(publicKeyFileName, inputCertificate);
            }
            catch(CertificateException e)
            {  
            	e.printStackTrace();

            	// A file that fails to parse as a single X.509 certificate is parsed again as
            	// PKCS#7, reading it from the file name rather than from the stream already used,
            	// in the same format (DER or Base64) as the certificate.
            	ContentInfo info = new ContentInfo(inputFileName, !inputIsBase64Format);
                // Input that is PKCS#7 but not signed data ends the run with status 1.
                if (!info.isSignedData()) {
                    System.out.println("Not pkcs#7 signed data");
                    System.exit(1);
                }
                Certificate[] cs = ((SignedData) info.getContent()).getCertificates();
                if(cs == null || cs.length == 0) {
                	System.out.println("No certificates in object");
                }
                else {
                	// i is advanced only when a key is stored, so with base name "pk" the keys go
                	// to "pk0", "pk1" and so on, in certificate order.
                	int i = 0;
                	for(int j=0; j < cs.length; j++) {
                		Certificate cert = cs[j];
                		System.out.println(cert);
                        // An exception from verifyCert here leaves the loop and is handled by the
                        // outer catch, so later certificates are skipped.
                        verifyCert(cert);
                	    if(publicKeyFileName != null)
                	        storePublicKey(publicKeyFileName + i++, cert);
                	}
                }                
            }
        }
        catch (Exception e)
        {
            System.out.println("\r\nERROR:  Exception");
            e.printStackTrace();
        }
    }
    
    static void storePublicKey(String publicKeyFileName, Certificate cert) throws IOException, FileNotFoundException {
        // A null name means no key file was requested, which lets callers invoke this
        // unconditionally.
        if (publicKeyFileName == null) return;
        // get public key
        X509CertImpl in = (X509CertImpl)cert;
        Key pkey = in.getPublicKey();
        System.out.println("*** Public key = " + pkey); 

        FileOutputStream fileOutputStream = null;
        System.out.println("*** Writing the PublicKey object to " + publicKeyFileName);
        // getEncoded returns the key in its standard encoding, usually X.509 SubjectPublicKeyInfo
        // for public keys; the bytes are written with no header.
        byte[] keyEncodedFormat = pkey.getEncoded();
        // An existing file of this name is overwritten.
        fileOutputStream = new FileOutputStream(publicKeyFileName);
        fileOutputStream.write(keyEncodedFormat);
        fileOutputStream.close();
    }
    
    /**
     * Expiry only prints a warning, while a not-yet-valid certificate is thrown to the caller. The
     * signature is checked only for self-signed certificates, and a failed check is printed rather
     * than thrown.
     */
    static void verifyCert(Certificate certificate) throws CertificateNotYetValidException {
        X509CertImpl cert = (X509CertImpl)certificate;
        try{
            cert.checkValidity();
        } catch(CertificateExpiredException e){
            System.out.println("Warning: Certificate expired!");
            System.out.println(e.getMessage());
        }

        PublicKey pkey= cert.getPublicKey();
        // A certificate is treated as self-signed when its subject and issuer names are equal;
        // only then can it be checked against the key it carries itself.
        if(!cert.getSubjectDN().equals(cert.getIssuerDN())){
            return;
        }else{
            System.out.println("It is self signed, verifying signature ...");
        }
        
        try{
            // Any failure here, such as a bad signature or an unsupported algorithm, is reported
            // and swallowed.
            cert.verify(pkey);
            System.out.println("The signature is verified.");
        } catch(Exception e){
            System.out.println("\tThe signature can't be verified.");
            e.printStackTrace();
        }
    return;
    }
}

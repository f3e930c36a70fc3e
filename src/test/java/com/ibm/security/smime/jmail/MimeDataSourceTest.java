package com.ibm.security.smime.jmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.TestKeys;
import com.ibm.security.pkcsutil.PKCSOID;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class MimeDataSourceTest {

    @Test
    void pkcs7PartsAreTypedBySignatureKind() throws Exception {
        ContentInfo data = new ContentInfo(PKCSOID.DATA_OID, "part".getBytes());
        ContentInfo signed = data.sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        ContentInfo detached = data.sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), true);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        signed.encode(der);

        // true marks the input as Base64. getInputStream must return the decoded DER.
        PKCS7MimeDataSource old = new PKCS7MimeDataSource(Base64.getMimeEncoder().encode(der.toByteArray()), true);
        assertEquals("application/x-pkcs7-mime", old.getContentType());
        assertArrayEquals(der.toByteArray(), old.getInputStream().readAllBytes());
        assertEquals("Signed Data", old.getName());
        // A detached signature makes the part a signature type. The older class uses the x-
        // prefixed types and the New class the unprefixed ones.
        assertEquals("application/x-pkcs7-signature", new PKCS7MimeDataSource(detached).getContentType());
        assertEquals("application/pkcs7-signature", new PKCS7NewMimeDataSource(detached).getContentType());
    }

    @Test
    void pkcs10PartCarriesTheRequest() throws Exception {
        // This is a real PKCS #10 request made by keytool, in DER.
        byte[] req = TestKeys.certificationRequest("signer");
        PKCS10NewMimeDataSource source = new PKCS10NewMimeDataSource(Base64.getMimeEncoder().encode(req), true);
        assertEquals("application/pkcs10", source.getContentType());
        assertArrayEquals(req, source.getInputStream().readAllBytes());
        // false marks raw DER input.
        assertEquals("application/x-pkcs10", new PKCS10MimeDataSource(req, false).getContentType());
    }
}

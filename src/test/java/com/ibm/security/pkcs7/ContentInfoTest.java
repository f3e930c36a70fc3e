/*
 * Exercises ContentInfo's PKCS #7 signing, sealing and file reading, mostly through the DER bytes
 * from der, so checks run on a decoded copy rather than the object just built. Keys and
 * certificates come from TestKeys: signer signs, recip receives sealed data, and other has no
 * role. The last boolean of sign and seal selects a detached signature, as the detached test shows
 * by finding no content.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentInfoTest {

    static final byte[] TEXT = "hello PKCS#7".getBytes(StandardCharsets.US_ASCII);
    static final String AES256 = "2.16.840.1.101.3.4.1.42";

    /**
     * Writes the whole ContentInfo in DER, and the tests read these bytes back with the byte-array
     * constructor.
     */
    static byte[] der(ContentInfo ci) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ci.encode(out);
        return out.toByteArray();
    }

    @Test
    void signsAndVerifiesThroughTheDerEncoding() throws Exception {
        ContentInfo signed = new ContentInfo(PKCSOID.DATA_OID, TEXT)
            .sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        byte[] der = der(signed);

        ContentInfo read = new ContentInfo(der);
        assertTrue(read.isSignedData());
        assertTrue(read.verify(TestKeys.cert("signer")));
        // A certificate whose key did not sign makes verify return false rather than throw.
        assertFalse(read.verify(TestKeys.cert("other")), "not a signer");
        SignedData sd = (SignedData) read.getContent();
        assertEquals(TestKeys.cert("signer"), sd.getCertificates()[0]);

        // the content changed after signing no longer matches the signed message digest
        int at = new String(der, StandardCharsets.ISO_8859_1).indexOf("hello");
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        // Turning the first 'h' into 'j' alters the content without changing any DER length.
        der[at] = 'j';
        assertFalse(new ContentInfo(der).verify(TestKeys.cert("signer")));
    }

    @Test
    void detachedSignatureHasNoContentToVerify() throws Exception {
        ContentInfo signed = new ContentInfo(PKCSOID.DATA_OID, TEXT)
            .sign(TestKeys.cert("signer"), "SHA1withRSA", TestKeys.key("signer"), true);
        SignedData sd = (SignedData) new ContentInfo(der(signed)).getContent();
        assertFalse(sd.hasContent());
        assertTrue(sd.hasSignerInfos());
        // With the content left out, verify throws a PKCSException instead of returning false.
        assertThrows(PKCSException.class, () -> sd.verify(TestKeys.cert("signer")));
    }

    @Test
    void printsAContentInfoThatHasOnlyItsType() throws Exception {
        // The content is null, so only the type survives encoding and decoding. toString still
        // names it and ends that line with CRLF.
        ContentInfo typeOnly = new ContentInfo(der(new ContentInfo(PKCSOID.DATA_OID, (byte[]) null)));
        assertTrue(typeOnly.toString().startsWith("PKCS7 ContentInfo:  Data\r\n"));
    }

    @Test
    void sealsForTheRecipientOnly() throws Exception {
        // The sealed message wraps data signed with signer's key and is encrypted for recip alone.
        // The 0 argument is passed as it stands.
        ContentInfo sealed = new ContentInfo(PKCSOID.DATA_OID, TEXT).seal(new Certificate[] {TestKeys.cert("recip")},
            AES256, 0, TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        ContentInfo read = new ContentInfo(der(sealed));
        assertTrue(read.isEnvelopedData());

        ContentInfo opened = read.unseal(TestKeys.cert("recip"), TestKeys.cert("signer"), TestKeys.key("recip"));
        assertTrue(opened.isSignedData());
        assertTrue(opened.verify(TestKeys.cert("signer")));
        // The plaintext appears in the unsealed DER, so the content survived encryption and
        // decryption.
        assertTrue(new String(der(opened), StandardCharsets.ISO_8859_1).contains("hello PKCS#7"));

        // another's certificate is not a recipient; the recipient's certificate with another's key fails
        assertThrows(PKCSException.class, () -> read.decrypt(TestKeys.key("other"), TestKeys.cert("other")));
        // Here the certificate names a real recipient, so the failure comes from the key not
        // matching it.
        assertThrows(PKCSException.class, () -> read.decrypt(TestKeys.key("other"), TestKeys.cert("recip")));
    }

    @Test
    void readsBinaryAndBase64Files(@TempDir Path dir) throws Exception {
        ContentInfo signed = new ContentInfo(PKCSOID.DATA_OID, TEXT)
            .sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        byte[] der = der(signed);
        Path bin = dir.resolve("s.p7");
        Files.write(bin, der);
        // true reads the file as binary DER, and false reads it as Base64 text, with or without
        // armor lines.
        assertEquals(signed, new ContentInfo(bin.toString(), true));

        String b64 = Base64.getMimeEncoder().encodeToString(der);
        Path plain = dir.resolve("s.b64");
        Files.writeString(plain, b64);
        assertEquals(signed, new ContentInfo(plain.toString(), false));
        Path armored = dir.resolve("s.pem");
        // The armor label says CERTIFICATE, yet the file is accepted as a ContentInfo, so the
        // label text is not required to match the content type.
        Files.writeString(armored, "-----BEGIN CERTIFICATE-----\r\n" + b64 + "\r\n-----END CERTIFICATE-----\r\n");
        assertEquals(signed, new ContentInfo(armored.toString(), false));

        Path open = dir.resolve("open.pem");
        Files.writeString(open, "-----BEGIN CERTIFICATE-----\r\n" + b64 + "\r\n");
        // A header without a matching footer gives an IOException whose message names the missing
        // footer.
        IOException e = assertThrows(IOException.class, () -> new ContentInfo(open.toString(), false));
        assertTrue(e.getMessage().contains("did not find the footer"));
    }
}

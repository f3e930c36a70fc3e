package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

    static byte[] der(ContentInfo ci) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ci.encode(out);
        return out.toByteArray();
    }

    static byte[] data(ContentInfo ci) {
        return ((Data) ci.getContent()).getData();
    }

    @Test
    void signsAndVerifiesThroughTheDerEncoding() throws Exception {
        ContentInfo signed = new ContentInfo(PKCSOID.DATA_OID, TEXT)
            .sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        byte[] der = der(signed);

        ContentInfo read = new ContentInfo(der);
        assertTrue(read.isSignedData());
        assertTrue(read.verify(TestKeys.cert("signer")));
        assertFalse(read.verify(TestKeys.cert("other")), "not a signer");
        SignedData sd = (SignedData) read.getContent();
        assertArrayEquals(TEXT, data(sd.getContentInfo()));
        assertEquals(TestKeys.cert("signer"), sd.getCertificates()[0]);

        // the content changed after signing no longer matches the signed message digest
        int at = new String(der, StandardCharsets.ISO_8859_1).indexOf("hello");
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
        assertThrows(PKCSException.class, () -> sd.verify(TestKeys.cert("signer")));
    }

    @Test
    void sealsForTheRecipientOnly() throws Exception {
        ContentInfo sealed = new ContentInfo(PKCSOID.DATA_OID, TEXT).seal(new Certificate[] {TestKeys.cert("recip")},
            AES256, 0, TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        ContentInfo read = new ContentInfo(der(sealed));
        assertTrue(read.isEnvelopedData());

        ContentInfo opened = read.unseal(TestKeys.cert("recip"), TestKeys.cert("signer"), TestKeys.key("recip"));
        assertTrue(opened.isSignedData());
        assertArrayEquals(TEXT, data(((SignedData) opened.getContent()).getContentInfo()));

        // another's certificate is not a recipient; the recipient's certificate with another's key fails
        assertThrows(PKCSException.class, () -> read.decrypt(TestKeys.key("other"), TestKeys.cert("other")));
        assertThrows(PKCSException.class, () -> read.decrypt(TestKeys.key("other"), TestKeys.cert("recip")));
    }

    @Test
    void encryptChecksTheKeySizeOfTheAlgorithm() throws Exception {
        ContentInfo data = new ContentInfo(PKCSOID.DATA_OID, TEXT);
        Certificate[] recip = {TestKeys.cert("recip")};
        ContentInfo des3 = new ContentInfo(der(data.encrypt(recip, "1.2.840.113549.3.7", 168)));
        assertArrayEquals(TEXT, data(des3.decrypt(TestKeys.key("recip"), TestKeys.cert("recip"))));
        assertThrows(PKCSException.class, () -> data.encrypt(recip, AES256, 128));
    }

    @Test
    void readsBinaryAndBase64Files(@TempDir Path dir) throws Exception {
        ContentInfo signed = new ContentInfo(PKCSOID.DATA_OID, TEXT)
            .sign(TestKeys.cert("signer"), "SHA256", TestKeys.key("signer"), false);
        byte[] der = der(signed);
        Path bin = dir.resolve("s.p7");
        Files.write(bin, der);
        assertEquals(signed, new ContentInfo(bin.toString(), true));

        String b64 = Base64.getMimeEncoder().encodeToString(der);
        Path plain = dir.resolve("s.b64");
        Files.writeString(plain, b64);
        assertEquals(signed, new ContentInfo(plain.toString(), false));
        Path armored = dir.resolve("s.pem");
        Files.writeString(armored, "-----BEGIN CERTIFICATE-----\r\n" + b64 + "\r\n-----END CERTIFICATE-----\r\n");
        assertEquals(signed, new ContentInfo(armored.toString(), false));

        Path open = dir.resolve("open.pem");
        Files.writeString(open, "-----BEGIN CERTIFICATE-----\r\n" + b64 + "\r\n");
        IOException e = assertThrows(IOException.class, () -> new ContentInfo(open.toString(), false));
        assertTrue(e.getMessage().contains("did not find the footer"));
    }
}

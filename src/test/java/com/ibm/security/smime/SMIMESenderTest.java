package com.ibm.security.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.TestKeys;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMIMESenderTest {

    /**
     * ISO-8859-1 turns each byte into one char, so the text keeps the exact bytes.
     */
    static String text(ContentInfo ci) {
        return new String(((Data) ci.getContent()).getData(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void signedMailArrivesAtTheSmtpServerAndVerifies() throws Exception {
        // SMIMESender speaks SMTP to port 25 of its mailhost
        GreenMail server = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            SMIMESender sender = new SMIMESender();
            sender.setMessageWithHeader("Meet at noon.");
            sender.sign(TestKeys.cert("signer"), "SHA256withRSA", TestKeys.key("signer"));
            sender.setMailhost("127.0.0.1");
            sender.mail("signer@example.com", "bob@example.com", "signed");

            // This waits up to 10000 ms for the server to have received one message.
            assertTrue(server.waitForIncomingEmail(10000, 1));
            MimeMessage mail = server.getReceivedMessages()[0];
            assertEquals("signed", mail.getSubject());
            String whole = GreenMailUtil.getWholeMessage(mail);
            assertTrue(whole.contains("smime-type=signed-data"), whole);

            // The whole received message is parsed back. ISO-8859-1 round-trips its bytes
            // unchanged.
            SMIMEMessage message = new SMIMEMessage(whole.getBytes(StandardCharsets.ISO_8859_1), null);
            assertTrue(message.getContentInfo().verify(TestKeys.cert("signer")));
            String signed = new String(message.getContentInfoBytes(), StandardCharsets.ISO_8859_1);
            // The signed content includes the header added by setMessageWithHeader, with CRLF line
            // ends before the body.
            assertTrue(signed.contains("Content-Type: text/plain; charset=\"us-ascii\"\r\n\r\nMeet at noon."), signed);

            // a serialized message with lines that begin with a period arrives whole
            SMIMESender clear = new SMIMESender();
            // In SMTP, a line holding only "." ends the message data, so both period lines must be
            // escaped in transit and restored on arrival.
            clear.setMessageWithHeader("Agenda:\r\n.NET port\r\n.\r\nMeet at noon.");
            byte[] serialized = clear.signSignatureOnly(TestKeys.cert("signer"), "SHA256withRSA", TestKeys.key("signer"));
            clear.setMailhost("127.0.0.1");
            clear.mail(serialized, "signer@example.com", "bob@example.com", "clear");
            // The count is 2 because the server still holds the first message.
            assertTrue(server.waitForIncomingEmail(10000, 2));
            String received = GreenMailUtil.getWholeMessage(server.getReceivedMessages()[1]);
            assertTrue(received.contains("Agenda:\r\n.NET port\r\n.\r\nMeet at noon."), received);
        } finally {
            server.stop();
        }
    }

    @Test
    void encryptedMailIsWrittenForTheCertificateAddress(@TempDir Path dir) throws Exception {
        SMIMESender sender = new SMIMESender();
        sender.setMessageWithHeader("secret");
        sender.setRecipientCertificate(new Certificate[] {TestKeys.cert("recip")});
        sender.encrypt(SMIME.AES128_CBC);
        Path file = dir.resolve("mail.txt");
        // With no recipient address given, the To header comes from the e-mail address in the
        // recipient certificate's subject.
        sender.writeMailToFile(file.toString(), "signer@example.com", null, "sealed");

        byte[] written = Files.readAllBytes(file);
        String mail = new String(written, StandardCharsets.ISO_8859_1);
        assertTrue(mail.contains("To: <recip@example.com>"), mail);
        assertTrue(mail.contains("smime-type=enveloped-data"), mail);
        ContentInfo ci = new SMIMEMessage(written, null).getContentInfo();
        // The body follows the blank line inside the encrypted data, so the added header is
        // encrypted too.
        assertTrue(text(ci.decrypt(TestKeys.key("recip"), TestKeys.cert("recip"))).endsWith("\r\n\r\nsecret"));
    }

    @Test
    void encryptsOnceWhenTracing() throws Exception {
        // debug is a static field. It is swapped in to force the tracing path and restored in
        // finally, so other tests see the original value.
        Field debug = SMIMESender.class.getDeclaredField("debug");
        debug.setAccessible(true);
        Object before = debug.get(null);
        // The property is set before Debug.getInstance so that the new instance is active.
        System.setProperty("java.security.debug", "ibmpkcs");
        try {
            debug.set(null, com.ibm.misc.Debug.getInstance("ibmpkcs"));
            SMIMESender sender = new SMIMESender();
            sender.setMessageWithHeader("secret");
            sender.setRecipientCertificate(new Certificate[] {TestKeys.cert("recip")});
            assertTrue(new String(sender.encrypt(SMIME.AES128_CBC), StandardCharsets.ISO_8859_1).contains("smime-type=enveloped-data"));
        } finally {
            debug.set(null, before);
            System.clearProperty("java.security.debug");
        }
    }

    @Test
    void encryptWithoutRecipientCertificateIsRefused() throws Exception {
        SMIMESender sender = new SMIMESender();
        sender.setMessageWithHeader("secret");
        // Encrypting with no recipient certificate is refused with this exact message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> sender.encrypt(SMIME.DES_EDE3_CBC));
        assertEquals("One or more recipient certificates must be specified.", e.getMessage());
    }
}

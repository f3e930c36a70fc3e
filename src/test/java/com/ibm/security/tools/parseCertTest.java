package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcs7.TestKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class parseCertTest {

    /**
     * System.out is captured for an in-process run and restored in finally, even when main throws.
     */
    static String run(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            parseCert.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    /**
     * The exit status is part of the result for bad arguments, so these runs use a separate JVM
     * with the same class path. Output is read before waitFor so a full pipe cannot stall it.
     */
    static String child(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.ibm.security.tools.parseCert";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + ":" + out;
    }

    @Test
    void singleCertificateDerAndBase64(@TempDir Path dir) throws Exception {
        byte[] der = TestKeys.cert("signer").getEncoded();
        Path cert = Files.write(dir.resolve("cert.der"), der);
        Path key = dir.resolve("key.der");
        // -publickey writes the encoded public key of the certificate to that path.
        String out = run("-file=" + cert, "-publickey=" + key);
        assertTrue(out.contains("It is self signed, verifying signature ..."), out);
        assertTrue(out.contains("The signature is verified."), out);
        assertArrayEquals(TestKeys.cert("signer").getPublicKey().getEncoded(), Files.readAllBytes(key));

        Path b64 = Files.writeString(dir.resolve("cert.b64"), Base64.getMimeEncoder().encodeToString(der));
        out = run("-file=" + b64, "-BASE64");
        assertTrue(out.contains("Input file in Base64 format = true"), out);
        assertTrue(out.contains("The signature is verified."), out);
    }

    @Test
    void pkcs7FileListsEachCertificateAndWritesEachKey(@TempDir Path dir) throws Exception {
        Certificate[] certs = {TestKeys.cert("signer"), TestKeys.cert("recip")};
        Path p7 = dir.resolve("chain.p7b");
        try (FileOutputStream f = new FileOutputStream(p7.toFile())) {
            // The signed data holds certificates only, with no content and no signer infos.
            new ContentInfo(new SignedData(certs, null, null)).encode(f);
        }
        // With several certificates, an index is appended to the -publickey name: OUT0, OUT1.
        String out = run("-file=" + p7, "-publickey=" + dir.resolve("OUT"));
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts
        // every occurrence, here 2.
        assertEquals(2, out.split("The signature is verified.", -1).length - 1, out);
        assertArrayEquals(certs[0].getPublicKey().getEncoded(), Files.readAllBytes(dir.resolve("OUT0")));
        assertArrayEquals(certs[1].getPublicKey().getEncoded(), Files.readAllBytes(dir.resolve("OUT1")));
    }

    @Test
    void badArgumentsEndTheProgram() throws Exception {
        // Output is trimmed and prefixed with the exit status, which is 1 for each error.
        assertEquals("1:ERROR:  Unknown parameter -verbose.", child("-file=x", "-verbose").trim());
        assertEquals("1:ERROR:  input file must be specified.", child("-base64").trim());
    }
}

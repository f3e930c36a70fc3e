package com.ibm.sslite;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * Key stores made with the JDK's keytool for the SSL tests: "server.p12"
 * holds the key entry "server" with its chain [server, ca], "trust.p12" the
 * certificate "ca", "other.p12" a self-signed key entry "other".
 */
public final class TestKeys {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static File dir;

    public static synchronized File dir() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("ssltest").toFile();
            keytool(d, "-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12");
            keytool(d, "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-keystore", "server.p12");
            keytool(d, "-genkeypair", "-keyalg", "RSA", "-alias", "other", "-dname", "CN=Other", "-keystore", "other.p12");
            keytool(d, "-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
            keytool(d, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile", "server.cer");
            keytool(d, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
            keytool(d, "-importcert", "-noprompt", "-alias", "ca", "-keystore", "server.p12", "-file", "ca.cer");
            keytool(d, "-importcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.cer");
            keytool(d, "-importcert", "-noprompt", "-alias", "ca", "-keystore", "trust.p12", "-file", "ca.cer");
            dir = d;
        }
        return dir;
    }

    private static void keytool(File d, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, cmd, args.length + 1, 4);
        Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd));
    }

    public static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir(), name))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}

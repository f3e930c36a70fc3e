/*
 * Builds one PKCS12 keystore on first use by running the running JDK's keytool once per alias,
 * then serves certificates and private keys from it. certificationRequest runs keytool again
 * against the same file. store and file are assigned together, and only after the keystore loads,
 * so a failed build leaves both null and the next call starts over in a new temporary directory.
 */
package com.ibm.security.pkcs7;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * RSA keys and self-signed certificates for the PKCS tests, made once with the JDK's keytool
 * in a temporary PKCS12 keystore: "signer", "recip" and "other", each with an e-mail address
 * NAME@example.com in its subject; and certification requests for them.
 */
public final class TestKeys {

    private static KeyStore store;
    private static File file;

    private TestKeys() {
    }

    /**
     * Synchronized so that concurrent callers build the keystore once. cert, key and
     * certificationRequest all go through this method.
     */
    private static synchronized KeyStore store() throws Exception {
        if (store == null) {
            File dir = Files.createTempDirectory("p4keys").toFile();
            File ks = new File(dir, "ks.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            for (String alias : new String[] {"signer", "recip", "other"}) {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=" + alias + ", EMAILADDRESS=" + alias + "@example.com",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-storetype", "PKCS12")
                    .redirectErrorStream(true).start();
                // Drains the merged output until keytool exits, so a full pipe cannot stall the
                // process before waitFor.
                p.getInputStream().readAllBytes();
                // A non-zero exit for any alias stops the build before store is set.
                if (p.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed for " + alias);
                }
            }
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) {
                k.load(in, "changeit".toCharArray());
            }
            store = k;
            file = ks;
        }
        return store;
    }

    /** A PKCS #10 certification request for the key, in DER, made with keytool -certreq. */
    public static byte[] certificationRequest(String alias) throws Exception {
        // Called for its effect of setting file, the keystore path that keytool needs below.
        store();
        File req = File.createTempFile("p4req", ".pem");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
            "-certreq", "-alias", alias, "-keystore", file.getPath(), "-storepass", "changeit", "-file", req.getPath())
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        p.waitFor();
        // Strips the BEGIN and END lines, and the MIME decoder then skips the line breaks left in
        // the Base64.
        String pem = Files.readString(req.toPath()).replaceAll("-----[A-Z ]+-----", "");
        req.delete();
        return java.util.Base64.getMimeDecoder().decode(pem);
    }

    public static X509Certificate cert(String alias) throws Exception {
        return (X509Certificate) store().getCertificate(alias);
    }

    public static PrivateKey key(String alias) throws Exception {
        // The key is read with the store password, the only password keytool was given.
        return (PrivateKey) store().getKey(alias, "changeit".toCharArray());
    }
}

package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolTest
{
    @Test
    void genkeypairWritesAnEntryToTheKeystore(@TempDir Path dir) throws Exception
    {
        String ks = dir.resolve("ks.p12").toString();
        // No -storetype is given, so the test relies on the keystore being written as PKCS12.
        keytool.main(new String[] { "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-dname", "CN=me",
                                    "-keystore", ks, "-storepass", "changeit" });

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks))
        {
            store.load(in, "changeit".toCharArray());
        }
        assertTrue(store.isKeyEntry("me"));
    }
}

package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Key material in a key store file opened with a password.
 */
public class PasswordKeyFile extends KeyProvider {
    private String fileName;

    public PasswordKeyFile(String fileName) {
        this.fileName = fileName;
    }

    public void open(String password) throws IOException {
        FileInputStream in = new FileInputStream(fileName);
        try {
            // Uses the key store's default type.
            EncryptedKeyMaterial.loadStore(this, in, password);
        } finally {
            // Closed whether or not loading succeeds.
            in.close();
        }
    }
}

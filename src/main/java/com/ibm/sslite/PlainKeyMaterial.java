package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Key material given as the bytes of a key store that takes no password.
 */
public class PlainKeyMaterial extends KeyProvider {

    public void load(byte[] data) throws IOException {
        // Goes to loadStore with a null password.
        EncryptedKeyMaterial.loadStore(this, new ByteArrayInputStream(data), null);
    }
}

package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * The content that a ContentInfo carries: Data, SignedData, EnvelopedData and the other PKCS #7
 * content types. Each one names its content type and writes its own DER encoding.
 *
 * @see ContentInfo
 */
public abstract class Content extends PKCSDerObject {

    protected Content() {
    }

    protected Content(String provider) {
        super(provider);
    }

    protected Content(byte[] encoding) throws IOException {
        super(encoding);
    }

    protected Content(byte[] encoding, String provider) throws IOException {
        super(encoding, provider);
    }

    /** Returns the object identifier of this content type. */
    public abstract ObjectIdentifier getObjectIdentifier();
}

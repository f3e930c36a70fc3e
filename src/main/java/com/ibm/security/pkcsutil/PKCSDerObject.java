package com.ibm.security.pkcsutil;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PKCS objects that are read from and written to their DER encoding: from a byte
 * array, from a binary file or from a file of Base64 text. A subclass decodes its own fields
 * from a DerValue and writes its own encoding.
 *
 * <p>The provider name, when set, names the security provider that the object uses for its
 * cryptographic work; null means the platform's default providers.
 */
public abstract class PKCSDerObject {

    /** The name of the security provider to use, or null for the default providers. */
    protected String provider;

    /** Constructs an empty object that uses the default providers. */
    protected PKCSDerObject() {
    }

    /**
     * Constructs an empty object that uses the named provider.
     *
     * @param provider the provider name, or null
     */
    protected PKCSDerObject(String provider) {
        this.provider = provider;
    }

    /**
     * Constructs the object from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not valid for this object
     */
    protected PKCSDerObject(byte[] encoding) throws IOException {
        // decode is abstract and runs before the subclass constructor body and field initializers,
        // so fields that a subclass sets in decode must have no initializers.
        decode(encoding);
    }

    /**
     * Constructs the object from its DER encoding, using the named provider.
     *
     * @param encoding the DER encoding
     * @param provider the provider name, or null
     * @exception IOException if the encoding is not valid for this object
     */
    protected PKCSDerObject(byte[] encoding, String provider) throws IOException {
        // The provider is set before decoding so that decode can already use it.
        this.provider = provider;
        decode(encoding);
    }

    /**
     * Constructs the object from a file.
     *
     * @param filename the name of the file to read
     * @param binary true if the file holds the DER encoding, false if it holds Base64 text
     * @exception IOException if the file cannot be read or decoded
     */
    protected PKCSDerObject(String filename, boolean binary) throws IOException {
        this(filename, binary, null);
    }

    /**
     * Constructs the object from a file, using the named provider.
     *
     * @param filename the name of the file to read
     * @param binary true if the file holds the DER encoding, false if it holds Base64 text
     * @param provider the provider name, or null
     * @exception IOException if the file cannot be read or decoded
     */
    protected PKCSDerObject(String filename, boolean binary, String provider) throws IOException {
        // As above, the provider is assigned before either decode path runs.
        this.provider = provider;
        if (binary) {
            // The whole file is read into memory and decoded as one DER value.
            decode(readFile(filename));
        } else {
            readBASE64(filename);
        }
    }

    /**
     * Decodes the object from its DER encoding.
     *
     * @param encoding the DER encoding
     * @exception IOException if the encoding is not valid for this object
     */
    public void decode(byte[] encoding) throws IOException {
        decode(new DerValue(encoding));
    }

    /**
     * Decodes the object from a DER value.
     *
     * @param derval the DER value holding the object
     * @exception IOException if the value is not valid for this object
     */
    protected abstract void decode(DerValue derval) throws IOException;

    /**
     * Writes the DER encoding of the object.
     *
     * @param out the stream to write to
     * @exception IOException if the object cannot be encoded
     */
    public abstract void encode(OutputStream out) throws IOException;

    /**
     * Reads the object from a file of Base64 text.
     *
     * @param filename the name of the file to read
     * @exception IOException if the file cannot be read or decoded
     */
    protected void readBASE64(String filename) throws IOException {
        // The file's bytes are Base64-decoded first, then decoded as DER like the binary path.
        byte[] text = readFile(filename);
        decode(new BASE64Decoder().decodeBuffer(new ByteArrayInputStream(text)));
    }

    /**
     * Reads the entire file; the stream is closed in finally, even when reading throws.
     */
    private static byte[] readFile(String filename) throws IOException {
        FileInputStream in = new FileInputStream(filename);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}

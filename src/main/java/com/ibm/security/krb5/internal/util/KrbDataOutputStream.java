package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the big-endian integers of the credentials cache and keytab files.
 */
public class KrbDataOutputStream extends BufferedOutputStream {

    /** The file format version, 0x0501 to 0x0504. */
    protected int version;

    public KrbDataOutputStream(OutputStream os) {
        super(os);
        // The default format is 0x0502. Bytes reach os only on flush or close, since the stream is
        // buffered.
        version = 0x0502;
    }

    public KrbDataOutputStream(OutputStream os, int version) {
        super(os);
        this.version = version;
    }

    /**
     * High byte first. For example, 0x01020304 is written as 01 02 03 04.
     */
    public void write32(int num) throws IOException {
        write((num >>> 24) & 0xff);
        write((num >>> 16) & 0xff);
        write((num >>> 8) & 0xff);
        write(num & 0xff);
    }

    /**
     * Only the low 16 bits are written. Higher bits are dropped without notice.
     */
    public void write16(int num) throws IOException {
        write((num >>> 8) & 0xff);
        write(num & 0xff);
    }

    public void write8(int num) throws IOException {
        write(num & 0xff);
    }

    public void writeVersion(int num) throws IOException {
        write16(num);
    }

    public void writeFileVersion(int num) throws IOException {
        write16(num);
    }

    public void writeNameType(int num) throws IOException {
        write32(num);
    }

    public void writeLength(int num) throws IOException {
        write32(num);
    }

    /** A 32-bit length and the bytes of the string. */
    public void writeString(String s) throws IOException {
        // The length counts UTF-8 bytes, not chars. An empty string writes four zero bytes.
        byte[] bytes = s.getBytes("UTF-8");
        write32(bytes.length);
        write(bytes, 0, bytes.length);
    }

    /** A 16-bit type field, such as an authorization data type. */
    public void writeType(int type) throws IOException {
        write16(type);
    }
}

/*
 * Walks a byte range as a run of DER values, each read as a one-byte tag, a definite length and
 * that many contents bytes. The position only moves forward, except through reset. DerValue uses
 * this class both to parse a whole encoding and as the reader over its own contents. The typed
 * getters read the next value and hand it to the matching DerValue accessor. The static getLength
 * decodes lengths the same way from an InputStream whose tag byte has already been taken.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads a buffer of DER-encoded values one after another.
 */
public class DerInputStream
{
    private final byte[] buf;
    /**
     * The next byte to read; it runs from start up to end, which bound the readable window inside
     * a buffer that may be larger.
     */
    private int pos;
    private final int start;
    private final int end;

    public DerInputStream(byte[] data)
    {
        this(data, 0, data.length);
    }

    public DerInputStream(byte[] data, int offset, int len)
    {
        buf = data;
        pos = offset;
        start = offset;
        end = offset + len;
    }

    /** Reads the next whole value: tag, length and contents. */
    public DerValue getDerValue() throws IOException
    {
        if (pos >= end)
            throw new IOException("DerInputStream: no more data");
        // The local start marks the tag byte, and the tag is taken as that single byte.
        int start = pos;
        pos++;
        int len = readLength();
        // Comparing against the bytes left makes a length larger than the window fail here rather
        // than in the copy; the DerValue gets its own copy of the contents.
        if (len > end - pos)
            throw new IOException("DerInputStream: short data, " + len + " bytes expected");
        DerValue value = new DerValue(buf[start], buf, pos, len);
        pos += len;
        return value;
    }

    private int readLength() throws IOException
    {
        if (pos >= end)
            throw new IOException("DerInputStream: no length");
        int first = buf[pos++] & 0xff;
        if (first < 0x80)
            return first;
        // In the long form the low seven bits count the length bytes, so 0x82 0x01 0x00 gives 256.
        // A count of zero (indefinite length) or over four is refused.
        int count = first & 0x7f;
        if (count == 0 || count > 4 || count > end - pos)
            throw new IOException("DerInputStream: bad length encoding");
        int len = 0;
        for (int i = 0; i < count; i++)
            len = (len << 8) | (buf[pos++] & 0xff);
        // Four length bytes can set the sign bit of the int, and that shows up here as a negative
        // length.
        if (len < 0)
            throw new IOException("DerInputStream: length too large");
        return len;
    }

    /** Reads a length in DER form from a stream, the tag having been read already. */
    public static int getLength(InputStream in) throws IOException
    {
        int first = in.read();
        if (first < 0)
            throw new IOException("DerInputStream: no length");
        if (first < 0x80)
            return first;
        int count = first & 0x7f;
        if (count == 0 || count > 4)
            throw new IOException("DerInputStream: bad length encoding");
        int len = 0;
        for (int i = 0; i < count; i++)
        {
            int b = in.read();
            if (b < 0)
                throw new IOException("DerInputStream: short length");
            len = (len << 8) | b;
        }
        if (len < 0)
            throw new IOException("DerInputStream: length too large");
        return len;
    }

    public int getInteger() throws IOException
    {
        return getDerValue().getInteger();
    }

    public BigInteger getBigInteger() throws IOException
    {
        return getDerValue().getBigInteger();
    }

    public byte[] getOctetString() throws IOException
    {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException
    {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException
    {
        return getDerValue().getOID();
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int startLen) throws IOException
    {
        DerValue value = getDerValue();
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("DerInputStream: sequence tag error");
        // This stream has already moved past the whole sequence, so the elements are read from the
        // value's own contents stream.
        return value.getData().readAll(startLen);
    }

    /** Reads a SET and returns its elements. */
    public DerValue[] getSet(int startLen) throws IOException
    {
        DerValue value = getDerValue();
        if (value.getTag() != DerValue.tag_Set)
            throw new IOException("DerInputStream: set tag error");
        return value.getData().readAll(startLen);
    }

    DerValue[] readAll(int startLen) throws IOException
    {
        // startLen only sizes the Vector; the result has as many entries as the contents hold, and
        // none for empty contents.
        Vector values = new Vector(Math.max(startLen, 1));
        while (available() > 0)
            values.addElement(getDerValue());
        DerValue[] result = new DerValue[values.size()];
        values.copyInto(result);
        return result;
    }

    /** The next byte, normally a tag, without consuming it. */
    public int peekByte() throws IOException
    {
        if (pos >= end)
            throw new IOException("DerInputStream: no more data");
        return buf[pos] & 0xff;
    }

    /** Back to the first byte. */
    public void reset()
    {
        // Rewinds to the window's offset, not to the start of the buffer.
        pos = start;
    }

    public int available()
    {
        return end - pos;
    }

    /** The bytes not yet read. */
    public byte[] toByteArray()
    {
        // Copies the unread bytes without moving the position, so reading can continue afterwards.
        byte[] rest = new byte[end - pos];
        System.arraycopy(buf, pos, rest, 0, rest.length);
        return rest;
    }
}

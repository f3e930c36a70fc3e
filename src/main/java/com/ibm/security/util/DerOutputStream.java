/*
 * Builds DER encodings in memory by appending complete tag-length-contents values to its own byte
 * buffer. A nested structure is made by filling a second stream and writing it as the contents of
 * a constructed tag. The put methods pick the tag and format the contents, and write(tag, ...)
 * emits the length in minimal definite form. As a DerEncoder, it copies everything collected so
 * far to another stream.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects DER-encoded values. Each put method writes one whole value: tag, length, contents.
 */
public class DerOutputStream extends ByteArrayOutputStream implements DerEncoder
{
    public DerOutputStream()
    {
    }

    /** Writes a value of the given tag whose contents are the bytes given. */
    public void write(byte tag, byte[] contents) throws IOException
    {
        write(tag);
        putLength(contents.length);
        write(contents, 0, contents.length);
    }

    /** Writes a value of the given tag whose contents are what the other stream holds. */
    public void write(byte tag, DerOutputStream contents) throws IOException
    {
        write(tag, contents.toByteArray());
    }

    private void putLength(int len) throws IOException
    {
        if (len < 0x80)
        {
            write(len);
            return;
        }
        // Uses the fewest length bytes: 300 needs two, written as 0x82 0x01 0x2C. Values under
        // 0x80 take the one-byte short form above.
        int count = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
        write(0x80 | count);
        // write(int) keeps only the low eight bits, so each shift yields one length byte, highest
        // first.
        for (int i = count - 1; i >= 0; i--)
            write(len >>> (8 * i));
    }

    public void putInteger(int value) throws IOException
    {
        putInteger(BigInteger.valueOf(value));
    }

    public void putInteger(BigInteger value) throws IOException
    {
        // BigInteger.toByteArray gives the shortest two's-complement form, so 128 is written as 02
        // 02 00 80 and -1 as 02 01 FF.
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putNull() throws IOException
    {
        write(DerValue.tag_Null, new byte[0]);
    }

    public void putOctetString(byte[] octets) throws IOException
    {
        write(DerValue.tag_OctetString, octets);
    }

    /** A BIT STRING of exactly the array's length, the unused bits of the last byte counted. */
    public void putUnalignedBitString(BitArray bits) throws IOException
    {
        byte[] repn = bits.toByteArray();
        byte[] contents = new byte[repn.length + 1];
        // The first contents byte counts the padding bits: for 10 bits in two bytes it is 16 - 10
        // = 6. BitArray keeps those bits zero.
        contents[0] = (byte) (repn.length * 8 - bits.length());
        System.arraycopy(repn, 0, contents, 1, repn.length);
        write(DerValue.tag_BitString, contents);
    }

    public void putOID(ObjectIdentifier oid) throws IOException
    {
        oid.encode(this);
    }

    public void putSequence(DerValue[] values) throws IOException
    {
        DerOutputStream contents = new DerOutputStream();
        for (int i = 0; i < values.length; i++)
            values[i].encode(contents);
        write(DerValue.tag_Sequence, contents);
    }

    /** A SET OF in DER order: the encodings of the elements sorted as unsigned octet strings. */
    public void putOrderedSetOf(byte tag, DerEncoder[] set) throws IOException
    {
        // Each element is encoded on its own, so the whole encodings, tags included, can be
        // compared.
        byte[][] encodings = new byte[set.length][];
        for (int i = 0; i < set.length; i++)
        {
            DerOutputStream one = new DerOutputStream();
            set[i].derEncode(one);
            encodings[i] = one.toByteArray();
        }
        // Sorting the complete encodings as unsigned byte strings gives the element order that DER
        // requires for a SET OF, whatever order the caller's array had.
        Arrays.sort(encodings, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return compareEncodings((byte[]) a, (byte[]) b);
            }
        });
        DerOutputStream contents = new DerOutputStream();
        for (int i = 0; i < encodings.length; i++)
            contents.write(encodings[i], 0, encodings[i].length);
        write(tag, contents);
    }

    static int compareEncodings(byte[] a, byte[] b)
    {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++)
        {
            // Bytes are compared unsigned, so 0x80 sorts after 0x7F; when one encoding is a prefix
            // of the other, the shorter one comes first.
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0)
                return diff;
        }
        return a.length - b.length;
    }

    public void putGeneralString(String s) throws IOException
    {
        write(DerValue.tag_GeneralString, s.getBytes("ISO-8859-1"));
    }

    /** GeneralizedTime in UTC to the second: YYYYMMDDhhmmssZ. */
    public void putGeneralizedTime(Date d) throws IOException
    {
        write(DerValue.tag_GeneralizedTime, format("yyyyMMddHHmmss'Z'", d));
    }

    /** UTCTime to the second: YYMMDDhhmmssZ. */
    public void putUTCTime(Date d) throws IOException
    {
        write(DerValue.tag_UtcTime, format("yyMMddHHmmss'Z'", d));
    }

    private static byte[] format(String pattern, Date d) throws IOException
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Formatting in GMT makes the text agree with the trailing Z, whatever the default time
        // zone is.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d).getBytes("ISO-8859-1");
    }

    public void derEncode(OutputStream out) throws IOException
    {
        out.write(toByteArray());
    }
}

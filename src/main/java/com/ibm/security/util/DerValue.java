/*
 * Holds one DER value as a tag byte and a private copy of its contents. The value is parsed from a
 * byte array, from an InputStream or from inside a DerInputStream, or it is built from a tag and
 * contents. The typed getters check the tag and turn the contents into Java values, and encode
 * writes the value back through DerOutputStream with a minimal length. The data field is a single
 * DerInputStream over the contents, shared by every caller of getData, so reading nested values
 * advances one position that later readers continue from.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER-encoded value: its tag and its contents. The contents can be read as a stream of
 * further values through {@link #getData()}.
 */
public class DerValue
{
    /**
     * These are the class bits of a tag byte: application is 01 and context-specific is 10 in the
     * top two bits.
     */
    public static final byte TAG_APPLICATION = 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Boolean = 0x01;
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0a;
    public static final byte tag_UTF8String = 0x0c;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_T61String = 0x14;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_UtcTime = 0x17;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1b;
    public static final byte tag_UniversalString = 0x1c;
    public static final byte tag_BMPString = 0x1e;
    public static final byte tag_Sequence = 0x30;
    /**
     * This has the same value as tag_Sequence, because a SEQUENCE OF is encoded with the SEQUENCE
     * tag.
     */
    public static final byte tag_SequenceOf = 0x30;
    public static final byte tag_Set = 0x31;

    /**
     * The tag is public and mutable, so an implicitly tagged value can be given its universal tag
     * back through resetTag before a typed getter checks it.
     */
    public byte tag;
    private final byte[] value;
    /**
     * This stream is created once over the contents, and its position is not reset between uses.
     */
    public final DerInputStream data;

    DerValue(byte tag, byte[] buf, int offset, int len)
    {
        this.tag = tag;
        // Copies the contents, so later changes to the source buffer do not reach this value.
        value = new byte[len];
        System.arraycopy(buf, offset, value, 0, len);
        data = new DerInputStream(value);
    }

    /** A value of the given tag with the given contents. */
    public DerValue(byte tag, byte[] contents)
    {
        this(tag, contents, 0, contents.length);
    }

    /** Parses one whole encoded value; bytes after it are an error. */
    public DerValue(byte[] encoding) throws IOException
    {
        this(new DerInputStream(encoding), true);
    }

    private DerValue(DerInputStream in, boolean whole) throws IOException
    {
        DerValue v = in.getDerValue();
        // With whole set, any bytes after the first value make the parse fail, so the byte array
        // must hold exactly one value.
        if (whole && in.available() != 0)
            throw new IOException("DerValue: extra data at the end of the encoding");
        tag = v.tag;
        // The inner value already owns a fresh copy of the contents, so this constructor takes it
        // over directly.
        value = v.value;
        data = new DerInputStream(value);
    }

    /** Reads one whole value from a stream. */
    public DerValue(InputStream in) throws IOException
    {
        int t = in.read();
        if (t < 0)
            throw new IOException("DerValue: end of stream");
        int len = DerInputStream.getLength(in);
        byte[] contents = new byte[len];
        int off = 0;
        // InputStream.read may return fewer bytes than asked for, so the loop runs until the
        // contents are full or the stream ends early.
        while (off < len)
        {
            int n = in.read(contents, off, len - off);
            if (n < 0)
                throw new IOException("DerValue: short data");
            off += n;
        }
        tag = (byte) t;
        value = contents;
        data = new DerInputStream(value);
    }

    public DerValue(byte stringTag, String s) throws IOException
    {
        this(stringTag, stringBytes(stringTag, s));
    }

    private static String charset(byte stringTag) throws IOException
    {
        switch (stringTag)
        {
        case tag_UTF8String:
            return "UTF-8";
        case tag_BMPString:
            return "UTF-16BE";
        case tag_UniversalString:
            return "UTF-32BE";
        // T61String is read and written as ISO-8859-1 here, like the other single-byte string
        // types.
        case tag_PrintableString:
        case tag_T61String:
        case tag_IA5String:
        case tag_GeneralString:
            return "ISO-8859-1";
        default:
            throw new IOException("DerValue: not a string tag: " + stringTag);
        }
    }

    private static byte[] stringBytes(byte stringTag, String s) throws IOException
    {
        return s.getBytes(charset(stringTag));
    }

    /** A tag byte from its class, constructed bit and number. */
    public static byte createTag(byte tagClass, boolean form, byte val)
    {
        // For example, class TAG_CONTEXT, constructed, number 0 gives 0x80 | 0x20 = 0xA0. The
        // number must fit in the low five bits.
        byte t = (byte) (tagClass | val);
        if (form)
            t |= 0x20;
        return t;
    }

    public byte getTag()
    {
        return tag;
    }

    public DerInputStream getData()
    {
        return data;
    }

    /** The contents octets. */
    public byte[] getDataBytes()
    {
        return value.clone();
    }

    public void resetTag(byte tag)
    {
        this.tag = tag;
    }

    public boolean isApplication()
    {
        return (tag & 0xc0) == TAG_APPLICATION;
    }

    public boolean isContextSpecific()
    {
        // The tag byte is signed and the masked result is an int, so it is compared against 0x80
        // as an int rather than against the negative byte.
        return (tag & 0xc0) == (TAG_CONTEXT & 0xff);
    }

    /** Context-specific with the given tag number. */
    public boolean isContextSpecific(byte number)
    {
        // The low five bits hold the tag number, so a constructed [1] (0xA1) matches number 1
        // whatever the constructed bit is.
        return isContextSpecific() && (tag & 0x1f) == number;
    }

    public boolean isConstructed()
    {
        return (tag & 0x20) == 0x20;
    }

    private void expect(byte expected, String what) throws IOException
    {
        if (tag != expected)
            throw new IOException("DerValue: not " + what + " (tag = " + tag + ")");
    }

    public boolean getBoolean() throws IOException
    {
        expect(tag_Boolean, "a BOOLEAN");
        if (value.length != 1)
            throw new IOException("DerValue: bad BOOLEAN length");
        return value[0] != 0;
    }

    public int getInteger() throws IOException
    {
        BigInteger i = getBigInteger();
        // A value of more than 31 bits cannot fit a signed int, so 2^31 is refused while -2^31
        // (bitLength 31) passes.
        if (i.bitLength() > 31)
            throw new IOException("DerValue: INTEGER too large for an int");
        return i.intValue();
    }

    public BigInteger getBigInteger() throws IOException
    {
        if (tag != tag_Integer && tag != tag_Enumerated)
            throw new IOException("DerValue: not an INTEGER (tag = " + tag + ")");
        // BigInteger does not take an empty array, so the empty case gets its own message. The
        // contents are read as signed two's complement.
        if (value.length == 0)
            throw new IOException("DerValue: empty INTEGER");
        return new BigInteger(value);
    }

    public int getEnumerated() throws IOException
    {
        expect(tag_Enumerated, "an ENUMERATED");
        // Unlike getInteger, there is no size check here: intValue keeps only the low 32 bits.
        return new BigInteger(value).intValue();
    }

    /** The octets of an OCTET STRING, primitive or constructed of segments. */
    public byte[] getOctetString() throws IOException
    {
        if (tag == tag_OctetString)
            return getDataBytes();
        // In the constructed form (0x24), the contents are nested OCTET STRINGs, each read
        // recursively, and their octets are joined in order.
        if (tag != (tag_OctetString | 0x20))
            throw new IOException("DerValue: not an OCTET STRING (tag = " + tag + ")");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DerInputStream in = new DerInputStream(value);
        while (in.available() > 0)
            all.write(in.getDerValue().getOctetString());
        return all.toByteArray();
    }

    /** The bytes of a BIT STRING; the bits unused in its last byte are dropped to zero. */
    public byte[] getBitString() throws IOException
    {
        expect(tag_BitString, "a BIT STRING");
        // The leading byte counts the unused bits and must be from 0 to 7.
        if (value.length == 0 || value[0] < 0 || value[0] > 7)
            throw new IOException("DerValue: bad BIT STRING");
        byte[] bits = Arrays.copyOfRange(value, 1, value.length);
        // Zeroes the unused bits: with a count of 3, the last byte is masked with 0xF8.
        if (bits.length > 0)
            bits[bits.length - 1] &= (byte) (0xff << value[0]);
        return bits;
    }

    /** A BIT STRING of any bit length. */
    public BitArray getUnalignedBitString() throws IOException
    {
        byte[] bits = getBitString();
        // The bit length is eight per contents byte, less the unused count: two bytes with 6
        // unused give 10 bits.
        return new BitArray(bits.length * 8 - value[0], bits);
    }

    public ObjectIdentifier getOID() throws IOException
    {
        expect(tag_ObjectId, "an OBJECT IDENTIFIER");
        return ObjectIdentifier.newInternal(ObjectIdentifier.decodeBody(value));
    }

    public String getGeneralString() throws IOException
    {
        expect(tag_GeneralString, "a GeneralString");
        return new String(value, "ISO-8859-1");
    }

    /** The text of any string type, or null if this is not a string. */
    public String getAsString() throws IOException
    {
        try
        {
            // charset throws for a tag that is not a string type, and the catch below turns that
            // into the null result.
            return new String(value, charset(tag));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public Date getGeneralizedTime() throws IOException
    {
        expect(tag_GeneralizedTime, "a GeneralizedTime");
        return parseTime(new String(value, "ISO-8859-1"), "yyyyMMddHHmmss");
    }

    public Date getUTCTime() throws IOException
    {
        expect(tag_UtcTime, "a UTCTime");
        return parseTime(new String(value, "ISO-8859-1"), "yyMMddHHmmss");
    }

    /** Times in UTC ending in Z; fractions of a second are dropped. */
    private static Date parseTime(String s, String pattern) throws IOException
    {
        // Only times ending in Z are accepted. A fraction after a dot is cut off before parsing,
        // so seconds written as ss.5Z parse as ss.
        int z = s.indexOf('Z');
        int dot = s.indexOf('.');
        if (z < 0)
            throw new IOException("DerValue: time not in UTC: " + s);
        String digits = s.substring(0, dot >= 0 ? dot : z);
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        f.setLenient(false);
        try
        {
            // The digit count must equal the pattern length, 14 for GeneralizedTime and 12 for
            // UTCTime, so digit runs that are too short or too long fail before parsing.
            if (digits.length() != pattern.length())
                throw new ParseException(s, 0);
            return f.parse(digits);
        }
        catch (ParseException e)
        {
            throw new IOException("DerValue: bad time: " + s);
        }
    }

    public void encode(DerOutputStream out) throws IOException
    {
        // Writes the length in DerOutputStream's minimal form, so toByteArray gives the short form
        // even when the input used a longer length form.
        out.write(tag, value);
    }

    public byte[] toByteArray() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof DerValue))
            return false;
        DerValue other = (DerValue) obj;
        // Equality covers the tag and the contents, not the position of the shared data stream.
        return tag == other.tag && Arrays.equals(value, other.value);
    }

    public int hashCode()
    {
        return Arrays.hashCode(value) ^ tag;
    }

    public String toString()
    {
        return "[DerValue, tag = " + tag + ", length = " + value.length + "]";
    }

    /** A BIT STRING of any bit length; with tagImplicit the tag is not checked. */
    public BitArray getUnalignedBitString(boolean tagImplicit) throws IOException
    {
        // Unlike getBitString, the implicit path below does not clear the padding bits itself; the
        // BitArray constructor masks them.
        if (!tagImplicit)
            return getUnalignedBitString();
        if (value.length == 0 || value[0] < 0 || value[0] > 7)
            throw new IOException("DerValue: bad BIT STRING");
        byte[] bits = Arrays.copyOfRange(value, 1, value.length);
        return new BitArray(bits.length * 8 - value[0], bits);
    }
}

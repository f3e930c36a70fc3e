/*
 * Holds an ASN.1 object identifier as an int array of components that has passed check when built
 * from dotted text or an int array. encode joins the first two components and writes every
 * component as base-128 digits; decodeBody turns DER contents back into a component array. equals,
 * hashCode and toString all work on the component array.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * An ASN.1 OBJECT IDENTIFIER: a sequence of non-negative integer components, encoded in DER
 * with the first two components joined and each component in base-128 digits.
 */
public final class ObjectIdentifier implements java.io.Serializable
{
    /**
     * Holds at least two components, none negative; the first is 0 to 2, and the second is at most
     * 39 when the first is 0 or 1.
     */
    private final int[] components;

    public ObjectIdentifier(String dotted) throws IOException
    {
        // StringTokenizer treats consecutive dots as one separator, so "1..2" yields the two
        // components 1 and 2.
        StringTokenizer st = new StringTokenizer(dotted, ".");
        int[] c = new int[st.countTokens()];
        try
        {
            for (int i = 0; i < c.length; i++)
                c[i] = Integer.parseInt(st.nextToken());
        }
        catch (NumberFormatException e)
        {
            // Raised for a non-numeric token or one beyond int range; a negative number parses
            // here and is rejected by check.
            throw new IOException("ObjectIdentifier() -- Invalid format: " + dotted);
        }
        components = check(c);
    }

    public ObjectIdentifier(int[] values) throws IOException
    {
        // Works on a clone, so later changes to the caller's array do not reach this object.
        components = check(values.clone());
    }

    /** For constants: the components are known to be valid. */
    public static ObjectIdentifier newInternal(int[] values)
    {
        try
        {
            return new ObjectIdentifier(values);
        }
        catch (IOException e)
        {
            // Turns the checked exception into an unchecked one, so constants can be built in
            // field initializers.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static int[] check(int[] c) throws IOException
    {
        // Encoding joins the first two components as first*40+second, so under 0 or 1 a second
        // above 39 would collide: 1.40 would give 80, which decodes as 2.0.
        if (c.length < 2 || c[0] < 0 || c[0] > 2 || (c[0] < 2 && c[1] > 39))
            throw new IOException("ObjectIdentifier() -- Invalid components");
        for (int i = 0; i < c.length; i++)
            if (c[i] < 0)
                throw new IOException("ObjectIdentifier() -- Invalid components");
        return c;
    }

    static int[] decodeBody(byte[] body) throws IOException
    {
        // A set high bit on the last byte means the final component is unterminated.
        if (body.length == 0 || (body[body.length - 1] & 0x80) != 0)
            throw new IOException("ObjectIdentifier() -- Invalid DER encoding");
        // Each byte ends at most one component and the first ends two, so body.length+1 slots are
        // enough.
        int[] tmp = new int[body.length + 1];
        int n = 0;
        long value = 0;
        for (int i = 0; i < body.length; i++)
        {
            // Accumulates seven bits per byte in a long, so the int range check can run before the
            // value is narrowed.
            value = (value << 7) | (body[i] & 0x7f);
            if (value > Integer.MAX_VALUE)
                throw new IOException("ObjectIdentifier() -- component too large");
            if ((body[i] & 0x80) == 0)
            {
                if (n == 0)
                {
                    // Below 80 the joined value splits by 40 (42 gives 1.2); from 80 up the first
                    // component is 2 and the rest is the second (100 gives 2.20).
                    int first = value < 80 ? (int) value / 40 : 2;
                    tmp[n++] = first;
                    tmp[n++] = (int) value - first * 40;
                }
                else
                    tmp[n++] = (int) value;
                // The reset starts the next component's accumulation.
                value = 0;
            }
        }
        return Arrays.copyOf(tmp, n);
    }

    public void encode(DerOutputStream out) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For 2.5 this writes the joined value 85 as a single byte.
        putComponent(body, components[0] * 40 + components[1]);
        for (int i = 2; i < components.length; i++)
            putComponent(body, components[i]);
        out.write(DerValue.tag_ObjectId, body.toByteArray());
    }

    private static void putComponent(ByteArrayOutputStream out, int value)
    {
        // An int holds five 7-bit groups, at shifts 28, 21, 14, 7 and 0.
        int shift = 28;
        // Skips leading zero groups but stops at shift 0, so zero is still written as one byte
        // 0x00.
        while (shift > 0 && (value >>> shift) == 0)
            shift -= 7;
        // Every group but the last carries the 0x80 continuation bit; 300 becomes 0x82 then 0x2C
        // (2*128+44).
        for (; shift > 0; shift -= 7)
            out.write(((value >>> shift) & 0x7f) | 0x80);
        out.write(value & 0x7f);
    }

    public boolean equals(Object obj)
    {
        // Two identifiers are equal when their component arrays match element by element, which
        // keeps equals consistent with hashCode.
        return obj instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier) obj).components);
    }

    public int hashCode()
    {
        return Arrays.hashCode(components);
    }

    public String toString()
    {
        // Builds the dotted form, such as 2.5.29.19.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < components.length; i++)
        {
            if (i > 0)
                sb.append('.');
            sb.append(components[i]);
        }
        return sb.toString();
    }
}

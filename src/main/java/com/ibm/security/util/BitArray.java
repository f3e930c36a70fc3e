/*
 * Stores a fixed number of bits packed eight to a byte, most significant bit first, which is the
 * layout a DER BIT STRING uses. DerValue builds one from a decoded BIT STRING, and DerOutputStream
 * writes one back with its unused-bit count. The bits past the length in the last byte are kept
 * zero, so byte-wise equality and hashing agree with bit-wise equality.
 */
package com.ibm.security.util;

/**
 * A fixed-length array of bits, bit 0 being the most significant bit of the first byte, as in
 * a DER BIT STRING.
 */
public class BitArray
{
    private final int length;
    private final byte[] repn;

    public BitArray(int length)
    {
        if (length < 0)
            throw new IllegalArgumentException("Negative length for BitArray");
        this.length = length;
        // Rounds up to whole bytes: 10 bits need (10 + 7) / 8 = 2 bytes, and 0 bits need none.
        repn = new byte[(length + 7) / 8];
    }

    public BitArray(int length, byte[] a)
    {
        this(length);
        if (a.length < repn.length)
            throw new IllegalArgumentException("Byte array too short to represent bit array of given length");
        System.arraycopy(a, 0, repn, 0, repn.length);
        // Clears any trailing bits the caller's array has set: for length 10, unused is 6 and the
        // last byte is masked with 0xC0, keeping only its two leading bits.
        int unused = repn.length * 8 - length;
        if (unused > 0)
            repn[repn.length - 1] &= (byte) (0xff << unused);
    }

    public BitArray(boolean[] bits)
    {
        this(bits.length);
        for (int i = 0; i < bits.length; i++)
            set(i, bits[i]);
    }

    public boolean get(int index)
    {
        check(index);
        // Bit 10, for example, lies in byte 10 / 8 = 1 under the mask 0x80 >>> 2 = 0x20.
        return (repn[index / 8] & (0x80 >>> (index % 8))) != 0;
    }

    public void set(int index, boolean value)
    {
        check(index);
        if (value)
            repn[index / 8] |= (byte) (0x80 >>> (index % 8));
        else
            repn[index / 8] &= (byte) ~(0x80 >>> (index % 8));
    }

    private void check(int index)
    {
        // An index at or past the length is refused even when it falls inside the last byte, so
        // the padding bits can never be set.
        if (index < 0 || index >= length)
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
    }

    public int length()
    {
        return length;
    }

    public byte[] toByteArray()
    {
        return repn.clone();
    }

    public boolean[] toBooleanArray()
    {
        boolean[] bits = new boolean[length];
        for (int i = 0; i < length; i++)
            bits[i] = get(i);
        return bits;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof BitArray))
            return false;
        BitArray other = (BitArray) obj;
        return length == other.length && java.util.Arrays.equals(repn, other.repn);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(repn) ^ length;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++)
            sb.append(get(i) ? '1' : '0');
        return sb.toString();
    }
}

/*
 * Holds a Kerberos flag set as a BitArray and hands each get, set, array conversion and string
 * form straight to it. The boolean-array constructor first pads the length up to whole bytes.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.util.BitArray;

/**
 * KerberosFlags ::= BIT STRING (SIZE (32..MAX))  (RFC 4120 5.2.8);
 * bit 0 is the most significant bit of the first byte.
 */
public class KerberosFlags {

    BitArray bits;

    protected static final int BITS_PER_UNIT = 8;

    public KerberosFlags(int length) throws IllegalArgumentException {
        bits = new BitArray(length);
    }

    public KerberosFlags(int length, byte[] data) throws IllegalArgumentException {
        bits = new BitArray(length, data);
    }

    public KerberosFlags(boolean[] bools) {
        // Rounds the bit count up to a multiple of 8 so the flags fill whole bytes: 5 booleans
        // give 5 + (8 - 5) = 8 bits, while 32 stay 32, and the padding bits are never set here.
        bits = new BitArray((bools.length % BITS_PER_UNIT == 0) ? bools.length
                : bools.length + (BITS_PER_UNIT - bools.length % BITS_PER_UNIT));
        for (int i = 0; i < bools.length; i++) {
            bits.set(i, bools[i]);
        }
    }

    public void set(int index, boolean value) {
        bits.set(index, value);
    }

    public boolean get(int index) {
        return bits.get(index);
    }

    public boolean[] toBooleanArray() {
        return bits.toBooleanArray();
    }

    public String toString() {
        return bits.toString();
    }
}

package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The integer fields inside the Kerberos mechanism's token bodies.
 */
class GssTokenTest {

    // RFC 1964 1.1.1: the authenticator checksum's Lgth, Flags, DlgOpt
    // and Dlgth fields are little-endian
    @Test
    void checksumFieldsAreLittleEndian() {
        // 16 is 0x10, lowest byte first.
        assertArrayEquals(new byte[] { 0x10, 0, 0, 0 }, GssToken.encodeInt(16));
        // 2|4|8|16|32 = 62 = 0x3e.
        assertArrayEquals(new byte[] { 0x3e, 0, 0, 0 }, GssToken.encodeInt(2 | 4 | 8 | 16 | 32));
        assertArrayEquals(new byte[] { 1, 0 }, GssToken.encodeIntOfLength(1, 2));
        // 456 = 0x01c8, so the low byte 0xc8 comes first.
        assertArrayEquals(new byte[] { (byte) 0xc8, 0x01 }, GssToken.encodeIntOfLength(456, 2));
        // Only four bytes are read. The trailing 0x7f is ignored.
        assertEquals(16, GssToken.decodeInt(new byte[] { 0x10, 0, 0, 0, 0x7f }));
        assertEquals(456, GssToken.decodeIntOfLength(new byte[] { (byte) 0xc8, 0x01 }, 2));
        // -2 round-trips, so all four bytes including the sign bits are kept.
        assertEquals(-2, GssToken.decodeInt(GssToken.encodeInt(-2)));
    }

    // RFC 1964 1.2.1.2: the sequence number takes the first four bytes of
    // SND_SEQ, least significant first, before the direction bytes
    @Test
    void sequenceNumberLeadsSndSeq() {
        byte[] sndSeq = { 9, 9, 9, 9, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
        // Only bytes 0 to 3 change. The direction bytes stay 0xff.
        GssToken.writeIntAt(0x01020304, sndSeq, 0);
        assertArrayEquals(new byte[] { 4, 3, 2, 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff },
                          sndSeq);
        assertEquals(0x01020304, GssToken.readInt(sndSeq));
    }

    // RFC 3961 5.3: the key usage of a derived key is big-endian, as
    // the sequence-number key of a triple DES context is made from usage 24
    @Test
    void keyUsageIsBigEndian() {
        byte[] constant = new byte[5];
        // Big-endian into the first four bytes; the fifth stays 0.
        GssToken.writeInt(24, constant);
        assertArrayEquals(new byte[] { 0, 0, 0, 24, 0 }, constant);
    }
}

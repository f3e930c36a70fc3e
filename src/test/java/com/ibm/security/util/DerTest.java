package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DerTest
{
    @Test
    void lengthsOver127BytesTakeTheLongForm() throws IOException
    {
        for (int len : new int[] { 127, 128, 255, 256, 70000 })
        {
            DerOutputStream out = new DerOutputStream();
            out.putOctetString(new byte[len]);
            byte[] enc = out.toByteArray();
            int header = len < 128 ? 2 : len < 256 ? 3 : len < 65536 ? 4 : 5;
            assertEquals(header + len, enc.length);
            if (len >= 128)
                assertEquals(0x80 | (header - 2), enc[1] & 0xff);
            assertEquals(len, new DerValue(enc).getOctetString().length);
        }
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 4, (byte) 0x82, 1 }));
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 4, 5, 1, 2 }));
    }

    @Test
    void tagsKeepTheirClassFormAndNumber() throws IOException
    {
        byte tag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3);
        assertEquals((byte) 0xa3, tag);
        DerOutputStream inner = new DerOutputStream();
        inner.putInteger(5);
        DerOutputStream out = new DerOutputStream();
        out.write(tag, inner);
        DerValue v = new DerValue(out.toByteArray());
        assertTrue(v.isContextSpecific((byte) 3));
        assertTrue(v.isConstructed());
        assertFalse(v.isApplication());
        assertEquals(5, v.getData().getDerValue().getInteger());

        DerValue app = new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 14), new byte[0]);
        assertTrue(app.isApplication());
        assertFalse(app.isContextSpecific());
        assertThrows(IOException.class, () -> app.getInteger());
    }

    @Test
    void objectIdentifiersEncodeInBase128() throws IOException
    {
        ObjectIdentifier oid = new ObjectIdentifier("1.2.840.113549.1.7.2");
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        assertArrayEquals(new byte[] { 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 7, 2 },
                          out.toByteArray());
        assertEquals(oid, new DerValue(out.toByteArray()).getOID());
        assertEquals("2.999.3", new DerInputStream(new byte[] { 6, 3, (byte) 0x88, 0x37, 3 }).getOID().toString());
        assertThrows(IOException.class, () -> new ObjectIdentifier("1.40.3"));
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 6, 2, 0x2a, (byte) 0x86 }).getOID());
    }

    @Test
    void integersBitStringsAndTimesRoundTrip() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(128);
        out.putInteger(-129);
        BitArray bits = new BitArray(new boolean[] { true, false, true, false, false, false, false, false, true });
        out.putUnalignedBitString(bits);
        Date when = new Date(1700000000000L);
        out.putGeneralizedTime(when);
        out.putUTCTime(when);
        DerInputStream in = new DerInputStream(out.toByteArray());
        DerValue i128 = in.getDerValue();
        assertEquals(2, i128.getDataBytes().length);
        assertEquals(128, i128.getInteger());
        assertEquals(BigInteger.valueOf(-129), in.getBigInteger());
        assertEquals(bits, in.getDerValue().getUnalignedBitString());
        assertEquals(when, in.getDerValue().getGeneralizedTime());
        assertEquals(when, in.getDerValue().getUTCTime());
        assertEquals(0, in.available());
    }
}

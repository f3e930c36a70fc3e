/*
 * Round-trips RFC 4120 ASN.1 structures through this package's DER classes. Each value is built,
 * encoded, decoded again and compared with the original or with hand-written DER bytes. A field
 * that sits under a context tag in its parent SEQUENCE is wrapped by tagged and read back with a
 * static parse(stream, tag, optional). The tests also pass a mismatched tag to check that an
 * optional field is then skipped and yields null.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.internal.ccache.CCacheReader;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** RFC 4120 messages encoded and decoded again. */
class MessagesTest {

    /**
     * Wraps the content in a constructed context-specific [tag], the form a field takes inside its
     * parent SEQUENCE, and opens the result as a stream for the parse methods.
     */
    private static DerInputStream tagged(int tag, byte[] content) throws Exception {
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag), content);
        return new DerInputStream(out.toByteArray());
    }

    @Test
    void messagesEncodeAndDecode() throws Exception {
        // EncryptedData: SEQUENCE { etype [0] 3, kvno [1] 2, cipher [2] 01 02 03 }
        byte[] enc = {0x30, 0x11, (byte) 0xa0, 0x03, 0x02, 0x01, 0x03, (byte) 0xa1, 0x03, 0x02, 0x01, 0x02,
                (byte) 0xa2, 0x05, 0x04, 0x03, 1, 2, 3};
        // The outer length 0x11 is 17: five bytes each for etype and kvno, and seven for the
        // three-byte cipher.
        APRep rep = new APRep(new EncryptedData(new DerValue(enc)));
        APRep back = new APRep(rep.asn1Encode());
        // 15 is the AP-REP message type in RFC 4120. The re-encoded EncryptedData must equal the
        // input bytes exactly.
        assertEquals(15, back.msgType);
        assertEquals(3, back.encPart.getEType());
        assertArrayEquals(enc, back.encPart.asn1Encode());
        assertArrayEquals(new byte[] {1, 2, 3}, back.encPart.getBytes());

        boolean[] bits = new boolean[32];
        bits[1] = true;
        bits[8] = true;
        // Bits 1 and 8 fall in the first and second bytes of the 32-bit flag string, so both bytes
        // are exercised. Parse tag 0 matches the wrapper.
        TicketFlags flags = TicketFlags.parse(tagged(0, new TicketFlags(bits).asn1Encode()), (byte) 0, false);
        assertArrayEquals(bits, flags.toBooleanArray());

        TransitedEncoding te = TransitedEncoding.parse(
                tagged(4, new TransitedEncoding(1, "EDU,MIT.".getBytes()).asn1Encode()), (byte) 4, false);
        assertEquals(1, te.getType());
        assertArrayEquals("EDU,MIT.".getBytes(), te.getEncoding());

        AuthorizationData ad = new AuthorizationData(new AuthorizationDataEntry(1, new byte[] {9, 8}));
        AuthorizationData adBack = AuthorizationData.parse(tagged(10, ad.asn1Encode()), (byte) 10, false);
        assertEquals(1, adBack.entry[0].adType);
        assertArrayEquals(new byte[] {9, 8}, adBack.entry[0].adData);

        // ETYPE-INFO: SEQUENCE OF { etype [0] 16, salt [1] "SALT" }
        byte[] info = {0x30, 0x0f, 0x30, 0x0d, (byte) 0xa0, 0x03, 0x02, 0x01, 0x10,
                (byte) 0xa1, 0x06, 0x04, 0x04, 'S', 'A', 'L', 'T'};
        // The outer SEQUENCE OF has length 15 and holds one entry of length 13: five bytes of
        // etype and eight of salt.
        ETypeInfo eti = new ETypeInfo(new DerValue(info));
        assertEquals(16, eti.entry[0].eType);
        assertArrayEquals(info, eti.asn1Encode());
    }

    @Test
    void decodingRejectsWrongTagsAndMessageTypes() throws Exception {
        // no kvno: SEQUENCE { etype [0] 3, cipher [2] 01 }
        byte[] rep = new APRep(new EncryptedData(new DerValue(new byte[] {0x30, 0x0a, (byte) 0xa0, 0x03, 0x02, 0x01, 0x03,
                (byte) 0xa2, 0x03, 0x04, 0x01, 1}))).asn1Encode();
        // Without kvno the body is 10 bytes. Re-encoding gives the same bytes, so an absent
        // optional field stays absent.
        assertArrayEquals(rep, new APRep(rep).asn1Encode());
        // 0x6e is 0x60 | 14, one below AP-REP's 0x6f, so the decoder must reject the message by
        // its application tag.
        rep[0] = 0x6e; // [APPLICATION 14], an AP-REQ tag
        assertThrows(Asn1Exception.class, () -> new APRep(rep));

        // 33 flags are more than a TicketFlags holds
        Asn1Exception e = assertThrows(Asn1Exception.class, () -> new TicketFlags(new boolean[33]));
        // The exception is checked for return code 502, not only for its type.
        assertEquals(502, e.returnCode());
        // Tag 3 does not match the expected 0 and the field is optional, so parse returns null
        // instead of throwing.
        assertTrue(TicketFlags.parse(tagged(3, new TicketFlags().asn1Encode()), (byte) 0, true) == null);
    }

    @Test
    void ticketPartFieldsEncodeAndDecode() throws Exception {
        KerberosTime t = new KerberosTime(1234567890000L);
        // 1234567890000 ms is exactly 1234567890 seconds, a whole-second value, because
        // KerberosTime carries no fraction.
        KerberosTime tBack = KerberosTime.parse(tagged(5, t.asn1Encode()), (byte) 5, false);
        assertEquals(1234567890000L, tBack.getTime());

        EncryptionKey key = EncryptionKey.parse(tagged(1, new EncryptionKey(new byte[] {7, 7}, 16, null).asn1Encode()), (byte) 1, false);
        assertEquals(16, key.getEType());
        assertArrayEquals(new byte[] {7, 7}, key.getBytes());

        // In RFC 4120, address type 2 is IPv4, with four address bytes.
        HostAddresses addrs = new HostAddresses(new HostAddress[] {new HostAddress(2, new byte[] {127, 0, 0, 1})});
        HostAddresses addrsBack = HostAddresses.parse(tagged(9, addrs.asn1Encode()), (byte) 9, true);
        assertArrayEquals(addrs.asn1Encode(), addrsBack.asn1Encode());
        // The value is wrapped in [10] but expected at [9] and optional, so parse yields null.
        assertNull(HostAddresses.parse(tagged(10, addrs.asn1Encode()), (byte) 9, true));
    }

    @Test
    void eTypeInfoEntryWithoutSaltDecodes() throws Exception {
        // ETYPE-INFO: SEQUENCE OF { etype [0] 16 }, the optional salt left out
        byte[] info = {0x30, 0x07, 0x30, 0x05, (byte) 0xa0, 0x03, 0x02, 0x01, 0x10};
        // The absent salt reads back as null and stays out of the re-encoding, which gives the
        // same nine bytes.
        ETypeInfo eti = new ETypeInfo(new DerValue(info));
        assertEquals(16, eti.entry[0].eType);
        assertNull(eti.entry[0].salt);
        assertArrayEquals(info, eti.asn1Encode());
    }

    @Test
    void ccacheHeaderIsWrittenAsRead() throws Exception {
        // 0x0504 header: length 12, tag 1 (KDC time offset), 8 bytes: 5 seconds, 256 microseconds
        byte[] header = {0, 12, 0, 1, 0, 8, 0, 0, 0, 5, 0, 0, 1, 0};
        // The 14 bytes break down as a two-byte length of 12 followed by the tag, the tag length
        // and the eight-byte value. The microseconds 0 0 1 0 give 256. The header that is read
        // must write out unchanged.
        assertArrayEquals(header, new CCacheReader(new ByteArrayInputStream(header)).readHeader().toByteArray());
    }
}

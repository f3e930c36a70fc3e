/*
 * Checks that PKCSAttribute keeps its value across a DER round trip for the PKCS #9 types it
 * understands. It also checks that any other identifier's value is held as its raw encoded SET.
 * roundTrip encodes an attribute and decodes the bytes with the byte-array constructor, and a
 * decoded copy must equal its original and hash the same.
 */
package com.ibm.security.pkcsutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class PKCSAttributeTest {

    static PKCSAttribute roundTrip(PKCSAttribute attribute) throws IOException {
        DerOutputStream out = new DerOutputStream();
        attribute.encode(out);
        return new PKCSAttribute(out.toByteArray());
    }

    @Test
    void signedContentAttributesSurviveEncoding() throws Exception {
        byte[] digest = {1, 2, 3, 4, (byte) 0xff};
        PKCSAttribute md = roundTrip(new PKCSAttribute(PKCS9.MESSAGE_DIGEST_OID, digest));
        assertArrayEquals(digest, (byte[]) md.getAttributeValue());
        // toString adds the attribute's name in parentheses.
        assertTrue(md.toString().contains("(MessageDigest)"));

        PKCSAttribute type = roundTrip(new PKCSAttribute(PKCS9.CONTENT_TYPE_OID, PKCSOID.DATA_OID));
        assertEquals(PKCSOID.DATA_OID, type.getAttributeValue());

        Date time = new Date(1700000000000L);
        PKCSAttribute signingTime = new PKCSAttribute(PKCS9.SIGNING_TIME_OID, time);
        assertEquals(time, roundTrip(signingTime).getAttributeValue());
        assertEquals(signingTime, roundTrip(signingTime));
        // The set holds one element only if equals and hashCode agree for the decoded copy.
        assertEquals(1, new HashSet<>(List.of(signingTime, roundTrip(signingTime))).size());
    }

    @Test
    void unknownAttributesStayOpaqueSets() throws Exception {
        ObjectIdentifier caps = new ObjectIdentifier("1.2.840.113549.1.9.15");
        // A DER SET (0x31) of length 3 holding INTEGER 5. For an unknown identifier the value must
        // be a whole SET, and it comes back as these same bytes.
        byte[] set = {0x31, 0x03, 0x02, 0x01, 0x05};
        PKCSAttribute read = roundTrip(new PKCSAttribute(caps, set));
        assertEquals(caps, read.getAttributeId());
        assertArrayEquals(set, (byte[]) read.getAttributeValue());

        // The same INTEGER without its SET wrapper is refused, as is a non-byte value. A signing
        // time given a String fails with IllegalArgumentException instead.
        assertThrows(IOException.class, () -> new PKCSAttribute(caps, new byte[] {0x02, 0x01, 0x05}));
        assertThrows(IOException.class, () -> new PKCSAttribute(caps, "not bytes"));
        assertThrows(IllegalArgumentException.class, () -> new PKCSAttribute(PKCS9.SIGNING_TIME_OID, "yesterday"));
    }

    @Test
    void rejectsAnAttributeThatIsNotAPair() {
        // A SEQUENCE of length 11 whose only element is an OID (tag 0x06, nine bytes), with no
        // value set after it.
        byte[] oidOnly = {0x30, 0x0b, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x04};
        IOException e = assertThrows(IOException.class, () -> new PKCSAttribute(oidOnly));
        assertEquals("PKCS Attribute doesn't have two components", e.getMessage());
    }
}

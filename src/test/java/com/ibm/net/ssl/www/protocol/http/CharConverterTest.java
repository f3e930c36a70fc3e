/*
 * Checks that CharConverter turns chars into bytes for a named charset. The cases cover replacing
 * unmappable chars when that is enabled, the exceptions for unmappable, malformed and too-long
 * input, and a surrogate pair split across two calls. The converter keeps state between calls, so
 * reset is called between cases.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.Test;

class CharConverterTest {

    @Test
    void unmappableCharactersAreReplacedOnlyWhenEnabled() throws Exception {
        CharConverter c = CharConverter.forName("US-ASCII");
        // é has no US-ASCII byte; replacement is on right after forName, so it becomes '?'.
        assertArrayEquals("caf? ok".getBytes("US-ASCII"), c.convertAll("caf\u00e9 ok".toCharArray()));
        c.reset();
        c.setEnabled(false);
        assertFalse(c.canConvert('\u00e9'));
        assertTrue(c.canConvert('e'));
        byte[] out = new byte[8];
        assertThrows(UnknownCharacterException.class, () -> c.convertChars("ab\u00e9".toCharArray(), 0, 3, out, 0, 8));
        // The exception leaves both indexes at the failing char: "ab" was written, so each index
        // is 2.
        assertEquals(2, c.getCharIndex());
        assertEquals(2, c.getByteIndex());
    }

    @Test
    void malformedInputAndFullBuffers() throws Exception {
        CharConverter c = CharConverter.forName("UTF-8");
        byte[] out = new byte[8];
        char[] in = {'a', '\udc00', 'b'};
        assertThrows(MalformedInputException.class, () -> c.convertChars(in, 0, 3, out, 0, 8));
        c.reset();
        c.setReplacement(new byte[]{'#'});
        // With '#' as the replacement, the lone low surrogate becomes one byte, so the output is
        // the 3 bytes "a#b".
        assertEquals(3, c.convertCharsWithReplacement(in, 0, 3, out, 0, 8));
        assertEquals("a#b", new String(out, 0, 3, "UTF-8"));
        c.reset();
        // Each euro sign takes 3 bytes in UTF-8, so two of them need 6 bytes and overflow room for
        // 4.
        assertThrows(ConversionBufferFullException.class, () -> c.convertChars("\u20ac\u20ac".toCharArray(), 0, 2, out, 0, 4));
        assertThrows(IllegalArgumentException.class, () -> c.setReplacement(new byte[4]));
    }

    @Test
    void surrogatePairSplitAcrossCallsAndLeftAtTheEnd() throws Exception {
        CharConverter c = CharConverter.forName("UTF-8");
        char[] pair = "\ud83d\ude00".toCharArray();
        byte[] out = new byte[8];
        // A high surrogate on its own yields no bytes and is held back; the next call, given the
        // low surrogate, writes all 4 bytes of the pair.
        assertEquals(0, c.convertChars(pair, 0, 1, out, 0, 8));
        assertEquals(4, c.convertChars(pair, 1, 2, out, 0, 8));
        assertArrayEquals("\ud83d\ude00".getBytes("UTF-8"), java.util.Arrays.copyOf(out, 4));
        c.convertChars(pair, 0, 1, out, 0, 8);
        // A high surrogate still held when convertBytes is called is reported as malformed input.
        assertThrows(MalformedInputException.class, () -> c.convertBytes(out, 0, 8));
        assertThrows(UnsupportedEncodingException.class, () -> CharConverter.forName("no-such-charset"));
    }
}

/*
 * Checks HeaderParser on Digest challenge headers. The leading scheme is key 0 and has no value,
 * keys are matched without regard to case, and values may be quoted strings with escapes, bare
 * tokens, or tokens with spaces around '='.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HeaderParserTest {

    @Test
    void digestChallengeOfRfc2617() {
        HeaderParser p = new HeaderParser("Digest realm=\"testrealm@host.com\",\r\n qop=\"auth,auth-int\","
                + " nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        assertEquals("Digest", p.findKey(0));
        assertNull(p.findValue("Digest"));
        // "REALM" finds the key realm, so lookup ignores case.
        assertEquals("testrealm@host.com", p.findValue("REALM"));
        assertEquals("auth,auth-int", p.findValue("qop"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", p.findValue("opaque"));
        assertNull(p.findValue("stale"));
    }

    @Test
    void tokensEscapesAndSpacing() {
        HeaderParser p = new HeaderParser("Digest algorithm = MD5-sess,stale=true , realm=\"a \\\"b\\\", c\"");
        assertEquals("MD5-sess", p.findValue("algorithm"));
        assertEquals("true", p.findValue("stale"));
        // The backslash escapes keep the quotes, and the comma inside the quoted string does not
        // split the value.
        assertEquals("a \"b\", c", p.findValue("realm"));
        // Keys 0 to 3 are Digest, algorithm, stale and realm; index 4 is past the end and gives
        // null.
        assertNull(p.findKey(4));
    }
}

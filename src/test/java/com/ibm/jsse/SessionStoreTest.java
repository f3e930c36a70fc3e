/*
 * Checks that SessionStore returns one session per connection state until that session is
 * invalidated or outlives the timeout, and that a session notifies SSLSessionBindingListener
 * values when they are bound and unbound.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;

import org.junit.jupiter.api.Test;

import com.ibm.sslite.CertChain;

class SessionStoreTest {

    @Test
    void sessionsAreKeptByIdUntilInvalidatedOrExpired() {
        SessionStore store = new SessionStore();
        CertChain chain = new CertChain();
        JsseSession s = store.lookup(chain, null);
        // The same CertChain gives the same session, and that session can also be found by the
        // chain's session ID.
        assertSame(s, store.lookup(chain, null));
        assertSame(s, store.getSession(chain.getSessionId()));
        assertTrue(s.isValid());
        assertNotSame(s, store.lookup(new CertChain(), null), "a new connection state makes a new session");

        JsseSession t = store.lookup(chain, null);
        // Moves the creation time back one second past the timeout, which is in seconds (hence the
        // factor of 1000), so the next lookup by ID treats the session as expired.
        t.creationTime -= (store.getSessionTimeout() + 1) * 1000L;
        assertNull(store.getSession(chain.getSessionId()), "expired");
        assertFalse(t.isValid());

        JsseSession u = store.lookup(chain, null);
        u.invalidate();
        // The test expects no ID to be left in the store once the session is invalidated.
        assertFalse(store.getIds().hasMoreElements());
    }

    @Test
    void boundValuesAreToldWhenReplaced() {
        JsseSession s = new SessionStore().lookup(new CertChain(), null);
        StringBuilder log = new StringBuilder();
        SSLSessionBindingListener l = new SSLSessionBindingListener() {
            public void valueBound(SSLSessionBindingEvent e) { log.append("+").append(e.getName()); }
            public void valueUnbound(SSLSessionBindingEvent e) { log.append("-").append(e.getName()); }
        };
        s.putValue("a", l);
        // Replacing the listener with a String unbinds the listener, so the log reads "+a-a"; the
        // String is not a listener and logs nothing.
        s.putValue("a", "x");
        assertEquals("+a-a", log.toString());
        assertEquals("x", s.getValue("a"));
        assertArrayEquals(new String[] {"a"}, s.getValueNames());
        s.removeValue("a");
        assertNull(s.getValue("a"));
    }
}

/*
 * Caches SSL sessions keyed by session id bytes. The ids are wrapped in ByteBuffer so that two
 * arrays with equal content find the same entry. lookup creates or refreshes a session and, when a
 * size limit is set, evicts the least recently accessed one. getSession applies the timeout,
 * counted from creation, when a session is read.
 */
package com.ibm.jsse;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.CertChain;

/**
 * The sessions of one side (mode 0: server, 1: client) of an SSL context,
 * by session id.
 */
final class SessionStore implements SSLSessionContext {
    private Hashtable sessions = new Hashtable();
    private int mode;
    /**
     * Timeout in seconds; 86400 is one day. Zero turns off expiry in getSession.
     */
    private int timeout = 86400;
    private int cacheSize;

    void setMode(int mode) {
        this.mode = mode;
    }

    /** The session of a connection's state, stored as a new one on first sight. */
    synchronized JsseSession lookup(CertChain chain, SslContextImpl context) {
        ByteBuffer id = ByteBuffer.wrap(chain.getSessionId());
        JsseSession session = (JsseSession) sessions.get(id);
        // An entry under the same id that belongs to another connection object is replaced by a
        // new session.
        if (session == null || session.connection != chain) {
            // Example: with a limit of 2 and two stored sessions, a third id first drops the
            // session with the smallest lastAccessedTime.
            if (cacheSize > 0 && sessions.size() >= cacheSize)
                remove(oldest());
            session = new JsseSession(chain, this, context);
            sessions.put(id, session);
        }
        session.lastAccessedTime = System.currentTimeMillis();
        return session;
    }

    private JsseSession oldest() {
        JsseSession oldest = null;
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            JsseSession s = (JsseSession) e.nextElement();
            if (oldest == null || s.lastAccessedTime < oldest.lastAccessedTime)
                oldest = s;
        }
        return oldest;
    }

    synchronized void remove(JsseSession session) {
        sessions.remove(ByteBuffer.wrap(session.getId()));
    }

    public synchronized SSLSession getSession(byte[] id) {
        JsseSession session = (JsseSession) sessions.get(ByteBuffer.wrap(id));
        // 1000L keeps the product in a long: 3,000,000 seconds is 3e9 ms, which is past the range
        // of int.
        if (session != null && timeout > 0 && session.creationTime + timeout * 1000L < System.currentTimeMillis()) {
            remove(session);
            return null;
        }
        return session;
    }

    public synchronized Enumeration getIds() {
        Vector ids = new Vector();
        for (Enumeration e = sessions.keys(); e.hasMoreElements();)
            ids.addElement(((ByteBuffer) e.nextElement()).array());
        return ids.elements();
    }

    public void setSessionTimeout(int seconds) {
        if (seconds < 0)
            throw new IllegalArgumentException();
        timeout = seconds;
    }

    public int getSessionTimeout() {
        return timeout;
    }

    public void setSessionCacheSize(int size) {
        if (size < 0)
            throw new IllegalArgumentException();
        cacheSize = size;
    }

    public int getSessionCacheSize() {
        return cacheSize;
    }
}

package com.ibm.jsse;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

final class JsseSession implements SSLSession {

  private SessionStore context;
  private Hashtable values = new Hashtable();
  com.ibm.sslite.CertChain connection;
  SslContextImpl sslContext;
  long lastAccessedTime;
  long creationTime;

  JsseSession(com.ibm.sslite.CertChain connection, SessionStore context, SslContextImpl sslContext) {
    this.context = context;
    this.creationTime = this.lastAccessedTime = System.currentTimeMillis();
    this.connection = connection;
    this.sslContext = sslContext;
  }

  JsseSession parentSession;
  byte sessionId[];

  public byte[] getId() {
    return connection.getSessionId();
  }

  public SSLSessionContext getSessionContext() {
    return context;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  public String getProtocol() {
    String result = null;
    int v = connection.getProtocolVersion();

    if (v == 769)
      result = decode("");
    else if (v == 768)
      result = decode("");
    else if (v == 512)
      result = decode("");
    else
      throw new RuntimeException(decode("") + v);
    return result;
  }

  public void invalidate() {
    context.remove(this);
  }

  /** requires name/object not be null or else IllegalArgumentException */
  public void putValue(String name, Object object) {
    if (name == null || object == null)
      throw new IllegalArgumentException(decode(""));

    ValueKey keyTag = new ValueKey(name);
    Object obj = values.put(keyTag, object);
    SSLSessionBindingEvent event;

    if (obj instanceof SSLSessionBindingListener) {
      event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener) obj).valueUnbound(event);
    }
    if (object instanceof SSLSessionBindingListener) {
      event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener) object).valueBound(event);
    }
  }

  public Object getValue(String name) {
    if (name == null)
      throw new IllegalArgumentException(decode(""));

    ValueKey keyTag = new ValueKey(name);
    return values.get(keyTag);
  }

  public void removeValue(String name) {
    if (name == null)
      throw new IllegalArgumentException(decode(""));

    ValueKey keyTag = new ValueKey(name);
    Object obj = values.remove(keyTag);

    if (obj instanceof SSLSessionBindingListener) {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener) obj).valueUnbound(event);
    }
  }

  public String[] getValueNames() {
    Vector names = new Vector();
    Object tag = ValueKey.currentContext();

    for (Enumeration em = values.keys(); em.hasMoreElements();) {
      ValueKey keyTag = (ValueKey) em.nextElement();
      if (tag.equals(keyTag.getContext()))
        names.addElement(keyTag.getName());
    }
    String values[] = new String[names.size()];
    names.copyInto(values);
    return values;
  }

  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
    Certificate certs[];
    if ((certs = SslContextImpl.toCertificates(connection.getPeerCertificates())) == null)
      throw new SSLPeerUnverifiedException(decode(""));
    return certs;
  }

  public Certificate[] getLocalCertificates() {
    return SslContextImpl.toCertificates(connection.getLocalCertificates());
  }

  public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
    X509Certificate certs[];
    if ((certs = SslContextImpl.toX509Certificates(connection.getPeerCertificates())) == null)
      throw new SSLPeerUnverifiedException(decode(""));

    return certs;
  }

  public String getCipherSuite() {
    return connection.getCipherSuite();
  }

  public String getPeerHost() {
    return connection.getPeerAddress().getHostName();
  }

  public boolean isValid() {
    return context.getSession(getId()) == this;
  }

  public int getPacketBufferSize() {
    return 18437;
  }

  public int getApplicationBufferSize() {
    return 16384;
  }

  public int getPeerPort() {
    return -1;
  }

  public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
    return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
  }

  public java.security.Principal getLocalPrincipal() {
    Certificate[] certs = getLocalCertificates();
    return certs == null ? null : ((java.security.cert.X509Certificate) certs[0]).getSubjectX500Principal();
  }

  public String toString() {
    return (new StringBuffer()).append(decode("")).append(getPeerHost()).append(decode("")).append(getCipherSuite()).append("").toString();
  }

  // XORs each character with a key that repeats every five positions
  private static String decode(String input) {
    // Convert the input string to a character array
    char[] data = input.toCharArray();
    // Get the length of the input string
    int length = data.length;
    int pos = 0;
    int checkEnd = length <= 1 ? 0 : 1;
    while (true) {
      if (checkEnd != 0) {
        if (pos >= length) {
          // Return the decoded string
          return new String(data);
        }
        checkEnd = 0;
        continue;
      }
      char[] target = data;
      int currentPos = pos;
      while (true) {
        // Get the current character
        char currentChar = target[currentPos];
        char key;
        switch (pos % 5) {
        case 0:
          key = 'Z';
          break;
        case 1:
          key = '=';
          break;
        case 2:
          key = 'J';
          break;
        case 3:
          key = '\u0006';
          break;
        default:
          key = ',';
        }
        // Decrypt the current character
        target[currentPos] = (char) (currentChar ^ key);
        pos++;
        if (length != 0) {
          checkEnd = 1;
          break;
        }
        target = data;
        currentPos = length;
      }
    }
  }
}

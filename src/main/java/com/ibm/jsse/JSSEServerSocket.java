/*
 * Server socket that accepts plain TCP connections and wraps each accepted socket in an
 * SslSocketWrapper, handing it the SslContextImpl given at construction plus this socket's
 * client-mode and session-creation flags. The cipher suite, protocol and client-auth accessors all
 * delegate to that config object, so they change the object passed in, not state held here. The
 * two flags are kept locally and read on each accept, so changing them affects only connections
 * accepted afterwards.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

final public class JSSEServerSocket extends SSLServerSocket {
  private SslContextImpl config;
  private boolean useClientMode;
  /**
   * Defaults to true, so accepted connections may create new sessions unless this is turned off
   * before accept.
   */
  private boolean enableSessionCreation = true;
  
  JSSEServerSocket(int port, int backlog, SslContextImpl config)
                   throws IOException {
    super(port, backlog);
    this.config = config;
  }

  JSSEServerSocket(int port, int backlog, InetAddress address,
                    SslContextImpl config)
                    throws IOException {
    super(port, backlog, address);
    this.config = config;
  }

  public Socket accept() throws IOException {
    Socket sock = super.accept();
    // The flags are read at this moment, so a connection keeps the values in force when it was
    // accepted even if they change later.
    return new SslSocketWrapper(sock, config, useClientMode,
                                enableSessionCreation);
  }

  public String[] getEnabledCipherSuites() {
    return config.getCipherSuites();
  }

  public void setEnabledCipherSuites(String[] suites) throws IllegalArgumentException {
    // A null array is rejected here rather than passed to the config; a non-null array replaces
    // the config's list as given.
    if (suites != null) {
      config.setCipherSuites(suites);
    } else {
      throw new IllegalArgumentException(decodeString(""));
    }
  }

  /**
   * Returns the same config value as the enabled list, so supported and enabled suites always
   * match; the same holds for protocols below.
   */
  public String[] getSupportedCipherSuites() {
    return config.getCipherSuites();
  }

  public String[] getSupportedProtocols() {
    return config.getProtocols();
  }
  
  public String[] getEnabledProtocols() {
    return config.getProtocols();
  }

  public void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
    if (protocols != null) {
      config.setProtocols(protocols);
    } else {
        throw new IllegalArgumentException(decodeString(""));
    }
  }

  public void setNeedClientAuth(boolean need) {
    config.setNeedClientAuth(need);
  }
  
  public boolean getNeedClientAuth() {
    return config.getNeedClientAuth();
  }

  public void setWantClientAuth(boolean want) {
    config.setWantClientAuth(want);
  }

  public boolean getWantClientAuth() {
    return config.getWantClientAuth();
  }

  public void setUseClientMode(boolean mode) {
    this.useClientMode = mode;
  }
  
  public boolean getUseClientMode() {
    return useClientMode;
  }

  public void setEnableSessionCreation(boolean create) {
    this.enableSessionCreation = create;
  }

  public boolean getEnableSessionCreation() {
    return enableSessionCreation;
  }
  
  // Reverses the XOR obfuscation applied to string literals (five-character repeating key).
  private static String decodeString(String str) {
    char[] ca = str.toCharArray();
    int len = ca.length;
    int pos = 0;
    boolean checkEnd = len > 1;
    while (true) {
      if (checkEnd) {
        if (pos >= len)
          return new String(ca);
        checkEnd = false;
        continue;
      }
      char[] buf = ca;
      int idx = pos;
      while (true) {
        char c = buf[idx];
        switch (pos % 5) {
          case 0
          : c ^= '{';
            break;
          case 1
          : c ^= '}';
            break;
          case 2
          : c ^= '#';
            break;
          case 3
          : c ^= 'l';
            break;
          default
          : c ^= 'Z';
        }
        buf[idx] = c;
        pos++;
        if (len != 0) {
          checkEnd = true;
          break;
        }
        buf = ca;
        idx = len;
      }
    }
  } 
}

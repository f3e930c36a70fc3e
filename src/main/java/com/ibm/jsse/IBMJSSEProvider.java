package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

final public class IBMJSSEProvider extends Provider {
  private static boolean initialized = false;  

  public IBMJSSEProvider() {
    super(decodeString(""), 1.41, decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    put(decodeString(""), decodeString(""));
    initialized = true;
  }

  public synchronized static void install() {
    if (!initialized) {
      Security.insertProviderAt(new IBMJSSEProvider(), 1);
    }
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
          : c ^= '\u000b';
            break;
          case 1
          : c ^= '\u0038';
            break;
          case 2
          : c ^= ':';
            break;
          case 3
          : c ^= '\u001e';
            break;
          default
          : c ^= 'h';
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

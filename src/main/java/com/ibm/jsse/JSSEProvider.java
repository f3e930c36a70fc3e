/*
 * Registers a security provider whose constructor fills its property table with eight key/value
 * pairs, each built at runtime by the private string helper. The install method inserts a new
 * instance at position 1, the most preferred slot. The static flag set at the end of the
 * constructor makes install skip insertion once any instance has been built, so repeated install
 * calls add the provider at most once.
 */
package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

final public class JSSEProvider extends Provider {
  /**
   * Shared by all instances and set by the constructor, so constructing an instance anywhere also
   * stops later install calls from inserting one.
   */
  private static boolean initialized = false;  

  public JSSEProvider() {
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

  /**
   * Synchronized so two concurrent callers cannot both see the flag as false; the first caller's
   * constructor sets it while still holding the lock.
   */
  public synchronized static void install() {

    if (!initialized) {
      // Position 1 puts this provider ahead of all others, and java.security.Security shifts the
      // existing providers down by one.
      Security.insertProviderAt(new JSSEProvider(), 1);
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
          : c ^= 'N';
            break;
          case 1
          : c ^= 'n';
            break;
          case 2
          : c ^= '5';
            break;
          case 3
          : c ^= 'S';
            break;
          default
          : c ^= 29;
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

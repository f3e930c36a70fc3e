package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the value of an authentication header (RFC 2617 section 1.2) into
 * its parts: the scheme, which has no value, then each auth-param, whose
 * value is a token or a quoted-string (with backslash escapes). Parts are
 * separated by commas or white space; keys are found without regard to case.
 */
public class HeaderParser {
   private final List keys = new ArrayList();
   private final List values = new ArrayList();

   public HeaderParser(String raw) {
      // A null header parses as having no parts.
      int len = raw == null ? 0 : raw.length();
      int i = 0;
      while (i < len) {
         char c = raw.charAt(i);
         if (c == ',' || Character.isWhitespace(c)) {
            i++;
            continue;
         }
         int start = i;
         // A key ends at '=', a comma or a blank; a part with no '=' gets a null value, as the
         // scheme does.
         while (i < len && "=, \t".indexOf(raw.charAt(i)) < 0) {
            i++;
         }
         String key = raw.substring(start, i);
         int j = i;
         while (j < len && Character.isWhitespace(raw.charAt(j))) {
            j++;
         }
         String value = null;
         if (j < len && raw.charAt(j) == '=') {
            i = j + 1;
            while (i < len && Character.isWhitespace(raw.charAt(i))) {
               i++;
            }
            StringBuffer sb = new StringBuffer();
            if (i < len && raw.charAt(i) == '"') {
               for (i++; i < len && raw.charAt(i) != '"'; i++) {
                  // A backslash takes the next char literally; a backslash as the very last char
                  // is kept.
                  if (raw.charAt(i) == '\\' && i + 1 < len) {
                     i++;
                  }
                  sb.append(raw.charAt(i));
               }
               // Steps over the closing quote; an unterminated string runs to the end.
               i++;
            } else {
               // An unquoted value ends at a comma or white space.
               for (; i < len && raw.charAt(i) != ',' && !Character.isWhitespace(raw.charAt(i)); i++) {
                  sb.append(raw.charAt(i));
               }
            }
            value = sb.toString();
         }
         keys.add(key);
         values.add(value);
      }
   }

   /** Returns the value of the first part named key, or null. */
   public String findValue(String key) {
      // With duplicate keys, the first one wins.
      for (int i = 0; i < keys.size(); i++) {
         if (key.equalsIgnoreCase((String) keys.get(i))) {
            return (String) values.get(i);
         }
      }
      return null;
   }

   /** Returns the name of the n-th part (the scheme is part 0), or null. */
   public String findKey(int n) {
      return n < keys.size() ? (String) keys.get(n) : null;
   }
}

package com.ibm.net.ssl.www.protocol.http;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP/1.1 request (RFC 2616 section 5): the method, the URL and the
 * header fields in the order they were set.
 */
public class HttpRequest {
   private final String method;
   private final URL url;
   private final List names = new ArrayList();
   private final List values = new ArrayList();

   public HttpRequest(String method, URL url) {
      this.method = method;
      this.url = url;
   }

   public String getMethod() {
      return method;
   }

   public URL getURL() {
      return url;
   }

   /** Sets a header field, replacing a field of the same name (any case). */
   public void setRequestHeader(String name, String value) {
      // Names match regardless of case, as HTTP field names do; only the first match is replaced.
      for (int i = 0; i < names.size(); i++) {
         if (name.equalsIgnoreCase((String) names.get(i))) {
            values.set(i, value);
            return;
         }
      }
      addRequestHeader(name, value);
   }

   /** Adds a header field, keeping any other of the same name. */
   public void addRequestHeader(String name, String value) {
      names.add(name);
      values.add(value);
   }

   /** Writes the request line and header fields, ending with the empty line. */
   void writeTo(PrintStream out) {
      String file = url.getFile();
      // An empty path is sent as "/"; getFile keeps the query, as in "/a?b=1".
      out.print(method + " " + (file.length() == 0 ? "/" : file) + " HTTP/1.1\r\n");
      for (int i = 0; i < names.size(); i++) {
         out.print(names.get(i) + ": " + values.get(i) + "\r\n");
      }
      out.print("\r\n");
   }
}

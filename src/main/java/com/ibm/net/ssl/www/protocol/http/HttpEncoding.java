package com.ibm.net.ssl.www.protocol.http;

/**
 * Character encoding of HTTP request lines and header fields: RFC 2616
 * (section 2.2) defines them as octets, read and written here as ISO-8859-1.
 */
public final class HttpEncoding {
   /**
    * ISO-8859-1 maps each byte to one char and back, so no octet is lost.
    */
   public static final String charset = "ISO-8859-1";

   private HttpEncoding() {
   }
}

/*
 * Runs one HTTP exchange at a time over the socket held in the public fields. sendRequest calls
 * exchange, which writes the request, skips 1xx responses and keeps the status line and header
 * fields in the parallel keys and values lists, then picks a Body that frames what follows. On a
 * 401 with a Digest challenge, sendRequest drains that body, reopens the socket if it will not
 * stay alive, and repeats the exchange once after DigestAuthentication.addAuthorization succeeds.
 * When a Body reaches its end, finish either hands the client to the shared static cache or closes
 * the socket.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An HTTP/1.1 client connection (RFC 2616): opens the socket, writes a
 * request, reads the status line and header fields of the response and hands
 * out its body, framed by Content-Length, chunked transfer coding or the end
 * of the connection. A server that asks for digest authentication (RFC 2617)
 * is answered once with credentials from the default Authenticator.
 * Connections kept alive wait in the cache for the next request to the same
 * server. Subclasses layer the socket (createSocket, connect).
 */
public class HttpClient {
   /**
    * Shared by every client in the JVM; Body.finish puts a client here under its URL with a null
    * factory.
    */
   public static final KeepAliveCache cache = new KeepAliveCache();
   public URL url;
   public Socket serverSocket;
   public PrintStream serverOutput;
   public InputStream serverInput;
   protected String serverHost;
   protected int serverPort;
   protected boolean secure;
   protected boolean fromCache;
   /**
    * Parallel lists for the last response: index 0 holds a null key and the status line, later
    * indexes the header fields in arrival order.
    */
   private final List keys = new ArrayList();
   private final List values = new ArrayList();
   /**
    * Set by exchange for each response and read by Body.finish to choose between caching and
    * closing.
    */
   private boolean keepAlive;
   /**
    * True only while sendRequest drains a 401 body, so that finish does not cache a client that is
    * about to send again.
    */
   private boolean resending;
   private InputStream body;

   protected HttpClient() {
   }

   protected int getDefaultPort() {
      return 80;
   }

   protected Socket createSocket(String host, int port) throws IOException {
      return new Socket(host, port);
   }

   /** Completes the connection once the socket is open; plain HTTP has nothing to add. */
   public void connect() throws IOException {
   }

   /**
    * The socket comes from createSocket and is then completed by connect, so a subclass can layer
    * it before the streams are taken.
    */
   protected void openServer() throws IOException {
      serverSocket = createSocket(serverHost, serverPort);
      connect();
      // An existing output stream is kept; sendRequest sets it to null before reopening, so a new
      // socket always gets its own stream.
      if (serverOutput == null) {
         // Auto-flush is off, so exchange flushes once after the request line, the header fields
         // and the body.
         serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, HttpEncoding.charset);
      }
      serverInput = new BufferedInputStream(serverSocket.getInputStream());
   }

   public boolean isCachedConnection() {
      return fromCache;
   }

   protected void returnToCache() {
      cache.put(url, null, this);
   }

   /**
    * Failures on close are ignored, so this also serves on a socket that is already broken.
    */
   public void closeServer() {
      try {
         serverSocket.close();
      } catch (Exception e) {
      }
   }

   /**
    * Sends the request with its body (or null) and reads the response head.
    * @return the status code
    */
   public int sendRequest(HttpRequest req, byte[] content) throws IOException {
      // The first try goes out without credentials; the 401 check below decides whether a second
      // try follows.
      int code = exchange(req, content);
      String challenge = getHeaderField("WWW-Authenticate");
      if (code != 401 || challenge == null) {
         return code;
      }
      // Part 0 of the challenge is its scheme, so "Digest realm=\"r\", nonce=\"n\"" gives scheme
      // "Digest" and realm "r".
      HeaderParser parser = new HeaderParser(challenge);
      String scheme = parser.findKey(0);
      String realm = parser.findValue("realm");
      if (!"Digest".equalsIgnoreCase(scheme)) {
         return code;
      }
      URL u = req.getURL();
      // A URL without an explicit port falls back to its protocol's default port before the
      // Authenticator is asked.
      PasswordAuthentication pw = Authenticator.requestPasswordAuthentication(u.getHost(), null, u.getPort() == -1 ? u.getDefaultPort() : u.getPort(), u.getProtocol(), realm, scheme, u, Authenticator.RequestorType.SERVER);
      if (pw == null) {
         return code;
      }
      // Each challenge gets new DigestParameters, so no nonce or count carries over between calls
      // to sendRequest.
      DigestAuthentication auth = new DigestAuthentication(false, u, realm, scheme, pw, new DigestParameters());
      if (!auth.addAuthorization(req, parser)) {
         return code;
      }
      // The 401 body has to be read to its end before the connection can carry the next request.
      resending = true;
      readAll(body);
      resending = false;
      if (!keepAlive) {
         closeServer();
         serverOutput = null;
         openServer();
      }
      // Only one retry is made; if the server answers 401 again, that code is returned to the
      // caller.
      code = exchange(req, content);
      String info = getHeaderField("Authentication-Info");
      // The server's Authentication-Info is checked only on a 2xx response that carries it.
      if (code / 100 == 2 && info != null) {
         auth.verifyResponse(info, req.getMethod(), u);
      }
      return code;
   }

   private int exchange(HttpRequest req, byte[] content) throws IOException {
      req.writeTo(serverOutput);
      if (content != null) {
         serverOutput.write(content);
      }
      serverOutput.flush();
      int code;
      String version;
      // Interim 1xx responses such as 100 are read and thrown away, each one clearing the header
      // lists, until a final status arrives.
      do {
         keys.clear();
         values.clear();
         String statusLine = readLine(serverInput);
         if (statusLine == null) {
            throw new IOException("Unexpected end of file from server");
         }
         keys.add(null);
         values.add(statusLine);
         for (String line; (line = readLine(serverInput)) != null && line.length() > 0; ) {
            int last = values.size() - 1;
            // A line starting with a space or tab continues the previous field and is joined with
            // one space; it never joins the status line, because last must be above 0.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last > 0) {
               values.set(last, values.get(last) + " " + line.trim());
            } else {
               int colon = line.indexOf(':');
               // A line without a colon is kept whole as its key, with an empty value.
               keys.add(colon < 0 ? line : line.substring(0, colon).trim());
               values.add(colon < 0 ? "" : line.substring(colon + 1).trim());
            }
         }
         // "HTTP/1.1 200 OK" gives version "HTTP/1.1" and code 200; a line lacking either token,
         // or with a code that is not a number, becomes an IOException.
         StringTokenizer st = new StringTokenizer(statusLine, " ");
         try {
            version = st.nextToken();
            code = Integer.parseInt(st.nextToken());
         } catch (RuntimeException e) {
            throw new IOException("Invalid Http response: " + statusLine);
         }
      } while (code >= 100 && code < 200);
      String connection = getHeaderField("Connection");
      // HTTP/1.1 stays open unless Connection is close; any other version stays open only with
      // Connection: keep-alive, so an HTTP/1.0 reply without that header is closed.
      keepAlive = version.equals("HTTP/1.1") ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);
      String coding = getHeaderField("Transfer-Encoding");
      String length = getHeaderField("Content-Length");
      // HEAD responses and the codes 204 and 304 carry no body, whatever their header fields say.
      if (req.getMethod().equals("HEAD") || code == 204 || code == 304) {
         body = new Body(0, false);
      } else if (coding != null && coding.toLowerCase().indexOf("chunked") >= 0) {
         body = new Body(0, true);
      } else if (length != null) {
         body = new Body(Long.parseLong(length.trim()), false);
      } else {
         // Without any framing the body ends only at end of stream, so the connection cannot be
         // reused.
         keepAlive = false;
         body = new Body(-1, false);
      }
      return code;
   }

   /** Returns the last header field of the response with this name (any case), or null. */
   public String getHeaderField(String name) {
      // The scan runs backwards and stops before index 0, so the status line never matches and a
      // repeated field yields its last value.
      for (int i = keys.size() - 1; i > 0; i--) {
         if (name.equalsIgnoreCase((String) keys.get(i))) {
            return (String) values.get(i);
         }
      }
      return null;
   }

   /** Returns the n-th header field of the response; field 0 is the status line. */
   public String getHeaderField(int n) {
      return n >= 0 && n < values.size() ? (String) values.get(n) : null;
   }

   public String getHeaderFieldKey(int n) {
      return n >= 0 && n < keys.size() ? (String) keys.get(n) : null;
   }

   public InputStream getInputStream() {
      return body;
   }

   /** Reads a line ended by LF (a CR before it is dropped); null at the end of the stream. */
   public static String readLine(InputStream in) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      // Bytes are read one at a time, so nothing past the line ending is consumed from the stream.
      while ((c = in.read()) != -1 && c != '\n') {
         line.write(c);
      }
      // Null is returned only when end of stream comes before any byte; a final line without LF is
      // still returned.
      if (c == -1 && line.size() == 0) {
         return null;
      }
      String s = line.toString(HttpEncoding.charset);
      return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
   }

   /**
    * Reading to -1 through a Body makes it call finish.
    */
   private static void readAll(InputStream in) throws IOException {
      byte[] buf = new byte[4096];
      while (in.read(buf) != -1) {
      }
   }

   /** The body of a response; once read to its end the connection goes back to the cache. */
   private class Body extends InputStream {
      /**
       * Bytes left in the current body or chunk; -1 means read until end of stream, and 0 on a
       * chunked body means the next size line is due.
       */
      private long remaining;
      private final boolean chunked;
      /**
       * Every chunk after the first is followed by a CRLF that must be skipped before the next
       * size line.
       */
      private boolean firstChunk = true;
      private boolean done;

      Body(long length, boolean chunked) {
         this.remaining = length;
         this.chunked = chunked;
      }

      public int read() throws IOException {
         byte[] b = new byte[1];
         return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException {
         if (done) {
            return -1;
         }
         if (!chunked && remaining == 0) {
            finish();
            return -1;
         }
         if (chunked && remaining == 0) {
            // Drops the CRLF that ends the data of the previous chunk.
            if (!firstChunk) {
               readLine(serverInput);
            }
            firstChunk = false;
            String line = readLine(serverInput);
            // Chunk extensions after ';' are dropped, so "1a;x=y" gives a size of 26.
            int semi = line == null ? -1 : line.indexOf(';');
            try {
               remaining = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            } catch (RuntimeException e) {
               throw new IOException("Bad chunk size: " + line);
            }
            // A zero-size chunk is the last; its trailer lines are skipped up to the empty line so
            // that the next response starts cleanly.
            if (remaining == 0) {
               for (String t; (t = readLine(serverInput)) != null && t.length() > 0; ) {
               }
               finish();
               return -1;
            }
         }
         // The read is capped at what is left of the body or chunk, so it never takes bytes of the
         // next response; the cast is safe because the cap is at most len.
         int n = serverInput.read(b, off, remaining < 0 ? len : (int) Math.min(len, remaining));
         if (n == -1) {
            // End of stream with bytes still expected fails; with remaining at -1 it is the normal
            // end of a body read to close.
            if (remaining > 0) {
               throw new IOException("Premature end of response body");
            }
            done = true;
            closeServer();
            return -1;
         }
         if (remaining > 0) {
            remaining -= n;
            // A fixed-length body finishes on its last byte, handing the connection back without
            // another read; a chunked body waits for the next size line.
            if (remaining == 0 && !chunked) {
               finish();
            }
         }
         return n;
      }

      public void close() {
         // Closing before the end drops the socket, so a partly read body never returns its
         // connection to the cache.
         if (!done) {
            done = true;
            closeServer();
         }
      }

      private void finish() {
         done = true;
         if (keepAlive) {
            if (!resending) {
               returnToCache();
            }
         } else {
            closeServer();
         }
      }
   }

   /** Idle connections kept alive, one per server and socket factory. */
   public static class KeepAliveCache {
      private final Hashtable clients = new Hashtable();

      /** Takes the idle connection to this URL's server out of the cache, or returns null. */
      public synchronized Object get(URL url, Object factory) {
         // The entry is removed, so each idle connection goes to only one caller.
         return clients.remove(key(url, factory));
      }

      public synchronized void put(URL url, Object factory, HttpClient client) {
         // A client already stored under the same key is closed once it is replaced.
         HttpClient old = (HttpClient) clients.put(key(url, factory), client);
         if (old != null && old != client) {
            old.closeServer();
         }
      }

      private static List key(URL url, Object factory) {
         int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
         return Arrays.asList(new Object[]{url.getProtocol(), url.getHost().toLowerCase(), new Integer(port), factory == null ? "" : factory});
      }
   }
}

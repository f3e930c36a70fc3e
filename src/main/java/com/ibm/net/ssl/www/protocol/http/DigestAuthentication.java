/*
 * Performs HTTP Digest authentication for a server or proxy, keeping the credentials and a
 * DigestParameters object that holds nonce, qop, opaque, cnonce, algorithm and nonce count.
 * addAuthorization copies the challenge fields into the parameters, normalises the scheme name,
 * picks the algorithm and calls buildHeaderValue, which gets a hex digest from computeDigest and
 * hash. verifyResponse computes the expected digest with isRequest false and compares it with the
 * value the server sent. Both verifyResponse and parseAuthInfo store a new nonce when the server
 * supplies one.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestAuthentication extends AuthenticationInfo {
   static final char DIGEST_TYPE = 'D';
   PasswordAuthentication credentials;
   private String schemeName;
   DigestParameters parameters;
   /**
    * Lowercase digits that hash uses to print each digest byte as two characters.
    */
   private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
   // Padding prefixes indexed by the length of the hex nonce count
   private static final String[] ZEROS = new String[]{decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), ""};

   public DigestAuthentication(boolean proxy, URL url, String realm, String scheme, PasswordAuthentication credentials, DigestParameters params) {
      // 'p' marks a proxy and 's' a server; getHeaderName picks the header name from this type.
      super(proxy ? 'p' : 's', DIGEST_TYPE, url, realm);
      this.schemeName = scheme;
      this.credentials = credentials;
      this.parameters = params;
   }

   public DigestAuthentication(boolean proxy, String host, int port, String realm, String scheme, PasswordAuthentication credentials, DigestParameters params) {
      super(proxy ? 'p' : 's', DIGEST_TYPE, host, port, realm);
      this.schemeName = scheme;
      this.credentials = credentials;
      this.parameters = params;
   }

   boolean isPreemptive() {
      return true;
   }

   String getHeaderName() {
      return this.type == 's' ? decryptString("") : decryptString("");
   }

   String buildHeader(URL requestURL, String method) {
      // Uses getFile, which keeps the query string, unlike the URI that addAuthorization builds.
      return this.buildHeaderValue(requestURL.getFile(), method);
   }

   /**
    * Returns true, and stores the new nonce, only when the scheme field matches and a non-empty
    * nonce is present; otherwise the parameters are left unchanged.
    */
   boolean parseAuthInfo(String authHeaderValue) {
      HeaderParser parser = new HeaderParser(authHeaderValue);
      String scheme = parser.findValue(decryptString(""));
      if (scheme != null && scheme.equals(decryptString(""))) {
         String newNonce = parser.findValue(decryptString(""));
         if (newNonce != null && !"".equals(newNonce)) {
            this.parameters.setNonce(newNonce);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Drops the fragment first, then everything from the last '?'; for example, "/a?b=1#x" becomes
    * "/a?b=1" and then "/a".
    */
   private String stripQuery(String s) {
      int fragmentIndex = s.indexOf('#');
      if (fragmentIndex >= 0) {
         s = s.substring(0, fragmentIndex);
      }

      int queryIndex = s.lastIndexOf('?');
      return queryIndex != -1 ? s.substring(0, queryIndex) : s;
   }

   boolean addAuthorization(HttpRequest req, HeaderParser parser) {
      // Values from the challenge overwrite the earlier nonce, qop and opaque, with null when a
      // field is absent.
      this.parameters.setNonce(parser.findValue(decryptString("")));
      this.parameters.setQop(parser.findValue(decryptString("")));
      this.parameters.setOpaque(parser.findValue(decryptString("")));
      String header = null;
      String uri;
      // Compares a system property with a threshold as strings, not numbers. At or above the
      // threshold the URI is the path alone; below it the query and fragment are stripped from
      // getFile.
      if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0) {
         uri = req.getURL().getPath();
      } else {
         uri = this.stripQuery(req.getURL().getFile());
      }

      // Without a nonce, scheme, credentials and realm, no header is set and the method returns
      // false.
      if (DigestParameters.nonceOf(this.parameters) != null && this.schemeName != null && this.credentials != null && this.realm != null) {
         if (this.schemeName.length() >= 1) {
            // Normalises the case, so "DIGEST" becomes "Digest".
            this.schemeName = (new StringBuffer()).append(Character.toUpperCase(this.schemeName.charAt(0))).append(this.schemeName.substring(1).toLowerCase()).toString();
         }

         String algorithm = parser.findValue(decryptString(""));
         if (algorithm == null || "".equals(algorithm)) {
            algorithm = decryptString("");
         }

         this.parameters.setAlgorithm(algorithm);
         // A fresh cnonce is made only when qop auth is in effect.
         if (this.parameters.isQopAuth()) {
            this.parameters.updateCnonce();
         }

         header = this.buildHeaderValue(uri, req.getMethod());
         if (header != null) {
            req.setRequestHeader(this.getHeaderName(), header);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Computes the digest first, then joins the fields into the header value; it returns null when
    * the digest algorithm is unavailable.
    */
   private String buildHeaderValue(String uri, String methodName) {
      char[] password = this.credentials.getPassword();
      boolean qopAuth = this.parameters.isQopAuth();
      String opaque = this.parameters.getOpaque();
      String ourCnonce = this.parameters.getCnonce();
      String nonceString = this.parameters.getNonce();
      String algorithm = this.parameters.getAlgorithm();
      String ncS = null;
      int nonceCount = this.parameters.getNonceCount();
      String response = null;
      // A nonce count of -1 means no count. Otherwise the count becomes uppercase hex with a
      // prefix chosen by its length; for example, 26 becomes "1A", which takes ZEROS[2], and
      // lengths of 8 or more get no prefix.
      if (nonceCount != -1) {
         ncS = Integer.toHexString(nonceCount).toUpperCase();
         int needZeros = ncS.length();
         if (needZeros < 8) {
            ncS = (new StringBuffer()).append(ZEROS[needZeros]).append(ncS).toString();
         }
      }

      try {
         response = this.computeDigest(true, this.credentials.getUserName(), password, this.realm, methodName, uri, nonceString, ourCnonce, ncS);
      } catch (NoSuchAlgorithmException e) {
         return null;
      }

      response = (new StringBuffer()).append(this.schemeName).append(decryptString("")).append(this.credentials.getUserName()).append(decryptString("")).append(this.realm).append(decryptString("")).append(nonceString).append(decryptString("")).append(uri).append(decryptString("")).append(response).append(decryptString("")).append(algorithm).toString();
      if (opaque != null) {
         response = (new StringBuffer()).append(response).append(decryptString("")).append(opaque).toString();
      }

      // The cnonce and the nonce count are sent together and only when a cnonce exists.
      if (ourCnonce != null) {
         response = (new StringBuffer()).append(response).append(decryptString("")).append(ourCnonce).toString();
         response = (new StringBuffer()).append(response).append(decryptString("")).append(ncS).toString();
      }

      if (qopAuth) {
         response = (new StringBuffer()).append(response).append(decryptString("")).toString();
      }

      response = (new StringBuffer()).append(response).append("").toString();
      return response;
   }

   /**
    * Uses getFile, query included, as the URI. A missing header, a missing response value, a
    * mismatch or an unavailable algorithm each throw ProtocolException. On a match, a non-empty
    * next nonce replaces the current one.
    */
   public void verifyResponse(String preparsed, String method, URL requestURL) throws IOException {
      String uri = requestURL.getFile();
      char[] password = this.credentials.getPassword();
      String userName = this.credentials.getUserName();
      boolean qopAuth = this.parameters.isQopAuth();
      String opaque = this.parameters.getOpaque();
      String ourCnonce = DigestParameters.cnonceOf(this.parameters);
      String nonceString = this.parameters.getNonce();
      String algorithm = this.parameters.getAlgorithm();
      int nonceCount = this.parameters.getNonceCount();
      String response = null;
      if (preparsed == null) {
         throw new ProtocolException(decryptString(""));
      } else {
         String ncS = null;
         if (nonceCount != -1) {
            ncS = Integer.toHexString(nonceCount).toUpperCase();
            int needZeros = ncS.length();
            if (needZeros < 8) {
               ncS = (new StringBuffer()).append(ZEROS[needZeros]).append(ncS).toString();
            }
         }

         try {
            String expected = this.computeDigest(false, userName, password, this.realm, method, uri, nonceString, ourCnonce, ncS);
            HeaderParser parser = new HeaderParser(preparsed);
            response = parser.findValue(decryptString(""));
            if (response == null) {
               throw new ProtocolException(decryptString(""));
            } else if (!response.equals(expected)) {
               throw new ProtocolException(decryptString(""));
            } else {
               String nextnonce = parser.findValue(decryptString(""));
               if (nextnonce != null && !"".equals(nextnonce)) {
                  this.parameters.setNonce(nextnonce);
               }

            }
         } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(decryptString(""));
         }
      }
   }

   private String computeDigest(boolean isRequest, String userName, char[] password, String realm, String connMethod, String requestURI, String nonceString, String ourCnonce, String nonceCountParam) throws NoSuchAlgorithmException {
      String algorithm = this.parameters.getAlgorithm();
      // The session variant passes a fixed digest name to MessageDigest; otherwise the algorithm
      // name goes straight to getInstance, whose NoSuchAlgorithmException reaches the caller.
      boolean md5sess = algorithm.equalsIgnoreCase(decryptString(""));
      String ha1A2Hash = null;
      String digester = null;
      if (md5sess) {
         digester = decryptString("");
      } else {
         digester = algorithm;
      }

      MessageDigest md = MessageDigest.getInstance(digester);
      String sHashA1;
      if (md5sess) {
         // The session hash is computed once and cached in the parameters
         sHashA1 = this.parameters.getCachedHA1();
         if (sHashA1 == null) {
            String a1 = (new StringBuffer()).append(userName).append("").append(realm).append("").toString();
            String ha1 = this.hash(a1, password, md);
            ha1A2Hash = (new StringBuffer()).append(ha1).append("").append(nonceString).append("").append(ourCnonce).toString();
            sHashA1 = this.hash(ha1A2Hash, null, md);
            this.parameters.setCachedHA1(sHashA1);
         }
      } else {
         String a1 = (new StringBuffer()).append(userName).append("").append(realm).append("").toString();
         sHashA1 = this.hash(a1, password, md);
      }

      // Only requests put the method into the second hashed value; verifyResponse hashes the URI
      // alone.
      if (isRequest) {
         ha1A2Hash = (new StringBuffer()).append(connMethod).append("").append(requestURI).toString();
      } else {
         ha1A2Hash = (new StringBuffer()).append("").append(requestURI).toString();
      }

      String hashA2 = this.hash(ha1A2Hash, null, md);
      // Under qop auth the final input also carries the nonce count, cnonce and a qop segment
      // between the nonce and the second hash.
      if (this.parameters.isQopAuth()) {
         ha1A2Hash = (new StringBuffer()).append(sHashA1).append("").append(nonceString).append("").append(nonceCountParam).append("").append(ourCnonce).append(decryptString("")).append(hashA2).toString();
      } else {
         ha1A2Hash = (new StringBuffer()).append(sHashA1).append("").append(nonceString).append("").append(hashA2).toString();
      }

      return this.hash(ha1A2Hash, null, md);
   }

   /**
    * Feeds the payload bytes in a named charset and falls back to the platform default on any
    * exception. Each password char is cast to a byte, which keeps only its low 8 bits, and the
    * temporary copy is zeroed after use. md.digest() resets the digest, so computeDigest can reuse
    * one instance for several hashes.
    */
   private String hash(String payload, char[] password, MessageDigest md) {
      try {
         md.update(payload.getBytes(decryptString("")));
      } catch (Exception e) {
         md.update(payload.getBytes());
      }

      byte[] digest;
      if (password != null) {
         digest = new byte[password.length];

         for(int i = 0; i < password.length; ++i) {
            digest[i] = (byte)password[i];
         }

         md.update(digest);
         Arrays.fill(digest, (byte)0);
      }

      digest = md.digest();
      StringBuffer digestHex = new StringBuffer(2 * digest.length);

      for(int i = 0; i < digest.length; ++i) {
         // Masking after the shift removes sign extension: the byte 0xA7 is -89, and (-89 >>> 4) &
         // 15 gives 10 ('a') while -89 & 15 gives 7, so it prints "a7".
         int digestNybble = (digest[i] >>> 4) & 15;
         digestHex.append(HEX_DIGITS[digestNybble]);
         digestNybble = digest[i] & 15;
         digestHex.append(HEX_DIGITS[digestNybble]);
      }

      return digestHex.toString();
   }

   // XORs each character with a repeating five-value key
   private static String decryptString(String str) {
      char[] chars = str.toCharArray();
      int length = chars.length;
      int i = 0;

      do {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 10);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 74);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 123);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 65);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 87);
         }

         ++i;
      } while(i < length);

      return new String(chars);
   }
}

package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * The state of one digest authentication (RFC 2617 section 3.2): the server's
 * nonce, opaque value, algorithm and qop, and the client nonce with its count.
 * getCnonce() takes the client nonce for a new request and counts it;
 * cnonceOf() and getNonceCount() read them without counting.
 */
public class DigestParameters {
   private static final SecureRandom random = new SecureRandom();
   private String nonce;
   private String opaque;
   private String algorithm;
   private boolean qopAuth;
   private String cnonce;
   private int nonceCount;
   private String cachedHA1;

   static String nonceOf(DigestParameters p) {
      return p.nonce;
   }

   static String cnonceOf(DigestParameters p) {
      return p.qopAuth ? p.cnonce : null;
   }

   synchronized void setNonce(String s) {
      // A new nonce restarts the count and drops the cached HA1, which may depend on it; a null or
      // unchanged nonce changes nothing.
      if (s != null && !s.equals(nonce)) {
         nonce = s;
         nonceCount = 0;
         cachedHA1 = null;
      }
   }

   synchronized String getNonce() {
      return nonce;
   }

   /** Notes whether the server's qop-options offer "auth". */
   synchronized void setQop(String qop) {
      // Cleared first so that a challenge without qop drops the flag from an earlier one.
      qopAuth = false;
      if (qop != null) {
         for (StringTokenizer st = new StringTokenizer(qop, ", \t"); st.hasMoreTokens(); ) {
            if (st.nextToken().equalsIgnoreCase("auth")) {
               qopAuth = true;
            }
         }
      }
   }

   synchronized boolean isQopAuth() {
      return qopAuth;
   }

   synchronized void setOpaque(String s) {
      opaque = s;
   }

   synchronized String getOpaque() {
      return opaque;
   }

   synchronized void setAlgorithm(String s) {
      algorithm = s;
   }

   synchronized String getAlgorithm() {
      return algorithm;
   }

   /** Makes a new client nonce; the nonce count starts again. */
   synchronized void updateCnonce() {
      byte[] b = new byte[8];
      random.nextBytes(b);
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < b.length; i++) {
         // OR-ing 0x100 and dropping the first digit gives two hex digits per byte: 0x0a gives
         // "10a", then "0a". Eight bytes make 16 digits.
         sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
      }
      cnonce = sb.toString();
      nonceCount = 0;
      cachedHA1 = null;
   }

   synchronized String getCnonce() {
      // Without qop "auth" no cnonce is sent and the count does not advance.
      if (!qopAuth) {
         return null;
      }
      if (cnonce == null) {
         updateCnonce();
      }
      // The count advances before use, so the first request carries 1.
      nonceCount++;
      return cnonce;
   }

   /** The count of requests sent with this nonce, or -1 where no qop is used. */
   synchronized int getNonceCount() {
      return qopAuth ? nonceCount : -1;
   }

   synchronized String getCachedHA1() {
      return cachedHA1;
   }

   synchronized void setCachedHA1(String s) {
      cachedHA1 = s;
   }
}

/*
 * Sends an encoded Kerberos request to a realm's master KDC over UDP and keeps the raw reply. A
 * static initializer reads a debug switch from a system property and a configured default timeout,
 * falling back to 30000 ms. send resolves the realm, taking the configured default when none is
 * given, and looks up the realm's master KDC entry. It splits that entry into a host and an
 * optional port, picks a per-realm timeout through getTimeout, then sends and receives through
 * UDPClient. Subclasses must fill request before calling send, and afterwards response holds the
 * reply.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.StringTokenizer;

/**
 * Base class for requests that are sent to the KDC over UDP.
 */
abstract class KrbRequest
{
   public static final int DEFAULT_PORT = 88;
   /**
    * Shared default timeout in milliseconds, set once at class load; getTimeout falls back to it
    * whenever no positive per-realm value is configured.
    */
   public static int timeout;
   private static boolean debug;
   protected byte[] request;
   protected byte[] response;

   static 
   {
      debug = Boolean.getBoolean(xorText(""));
      int timeoutVal = -1;
      try
      {
         timeoutVal = parseIntSafe(Config.getInstance().getDefault(xorText(""), xorText("")));
      }
      catch(final Exception ex)
      {
      }
      // parseIntSafe returns -1 for missing or bad text, and a config exception leaves -1, so any
      // value of 0 or below means unset; a configured "0" also gives 30000.
      timeout = (timeoutVal > 0) ? timeoutVal : 30000;
   }

   /**
    * Sends the KDC request represented by request to the master KDC of the realm.
    *
    * @throws KrbException if there is no request, no realm or no KDC
    */
   public void send(String realm) throws IOException, KrbException 
   {
      if (request == null) 
      {
         throw new KrbException(60, xorText(""));
      }
      int port = DEFAULT_PORT;
      String kdc = null;
      final Config cfg = Config.getInstance();
      if (realm == null) 
      {
         realm = cfg.getDefaultRealm();
         if (realm == null) 
         {
            throw new KrbException(60, xorText(""));
         }
         kdc = cfg.getMasterKDC(realm);
      } else 
      {
         kdc = cfg.getMasterKDC(realm);
      }
      if (kdc == null) 
      {
         throw new KrbException(60, xorText("") + realm);
      }
      // The first token is the KDC host; a second token, if present, replaces port 88 only when it
      // parses to a positive number, so "0" or non-numeric text keeps 88.
      final StringTokenizer st = new StringTokenizer(kdc, "");
      kdc = st.nextToken();
      int timeoutMilliseconds;
      if (st.hasMoreTokens()) 
      {
         int portVal;
         portVal = parseIntSafe(st.nextToken());
         port = ((portVal > 0) ? portVal : port);
         timeoutMilliseconds = getTimeout(realm);
      } else 
      {
         timeoutMilliseconds = getTimeout(realm);
      }
      final UDPClient udp = new UDPClient(kdc, port, timeoutMilliseconds);
      if (KrbRequest.debug) 
      {
         System.out.println(xorText("") + kdc + xorText("") + port + xorText("") + timeoutMilliseconds + xorText("") + request.length);
      }
      udp.send(request);
      try 
      {
         response = udp.receive();
      } catch (InterruptedIOException ioException) 
      {
         // Clears any reply left by an earlier send on this object before the timeout is rethrown
         // to the caller.
         response = null;
         if (KrbRequest.debug) 
         {
            System.out.println(xorText(""));
         }
         throw ioException;
      }
      if (KrbRequest.debug) 
      {
         System.out.println(xorText("") + ((response == null) ? 0 : response.length));
      }
   }

   /**
    * Returns the realm's own configured timeout when it is positive, otherwise the shared timeout;
    * a null realm, a missing or non-positive value, or a config exception all give the shared
    * value.
    */
   private int getTimeout(final String realm) 
   {
      if (realm == null) 
      {
         return KrbRequest.timeout;
      }
      int retval = -1;
      try 
      {
         retval = parseIntSafe(Config.getInstance().getDefault(xorText(""), realm));
      } catch (final Exception e) 
      {
      }
      return (retval > 0) ? retval : KrbRequest.timeout;
   }

   /**
    * Maps null, non-numeric or negative input to -1 so callers can treat any result of 0 or below
    * as unset; for example "-5" gives -1 and "0" gives 0.
    */
   private static int parseIntSafe(final String str) {
      if (str == null) 
      {
         return -1;
      }
      int value;
      try {
         value = Integer.parseInt(str);
      } catch (final Exception e) {
         return -1;
      }
      return (value >= 0) ? value : -1;
   }

   // Decodes the class's obfuscated string constants.
   private static String xorText(final String text) 
   {
      final char[] key = { 'a', 'd', 'p', '\u001b', 'k' };
      final char[] data = text.toCharArray();
      final int len = data.length;
      for (int i = 0; i < len; ++i) 
      {
         // The key repeats every five characters, so index 6 uses key[1]; applying the same XOR
         // twice returns the input unchanged.
         data[i] ^= key[i % 5];
      }
      return new String(data);
   }
}

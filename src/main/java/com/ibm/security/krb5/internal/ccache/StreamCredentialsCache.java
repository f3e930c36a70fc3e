/*
 * Holds one principal's Kerberos credentials in memory, filled from an input stream and written
 * out to an output stream. The input constructors call load, which reads the version, a header for
 * version 1284 only, the principal, and then credentials until the reader reports nothing
 * available. save needs the writer that the output constructors create. addCredential replaces
 * entries for the same service that do not expire after the new one, and the lookups scan the list
 * front to back, except getCredentialsEntry, which scans back to front.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class StreamCredentialsCache extends CredentialsCache {
   /**
    * Kept in insertion order: loaded entries first, then appended ones.
    */
   private Vector credentials;
   private PrincipalName principal;
   private Realm realm;
   private CacheHeader header;
   /**
    * Starts at 1283 and is overwritten with the version read by load.
    */
   private int fileVersion;
   private boolean debug;
   private CCacheReader inputReader;
   private CredentialsCacheWriter outputWriter;

   /**
    * Reads the whole stream before returning; name may be null, and load then decides the
    * principal.
    */
   public StreamCredentialsCache(PrincipalName name, InputStream input) throws IOException, KrbException {
      super();
      this.credentials = new Vector();
      this.fileVersion = CacheVersions.FILE_VERSION_1283;
      // Boolean.getBoolean is true only when the named system property equals "true", ignoring
      // case.
      this.debug = Boolean.getBoolean(xorDecode(""));
      this.inputReader = null;
      this.outputWriter = null;
      if (input == null) {
         throw new IllegalArgumentException(xorDecode(""));
      } else {
         this.inputReader = new CCacheReader(input);
         this.principal = name;
         this.load();
      }
   }

   /**
    * Write-only cache: nothing is loaded and the list starts empty, so the principal must be
    * supplied here.
    */
   public StreamCredentialsCache(PrincipalName name, OutputStream output) {
      super();
      this.credentials = new Vector();
      this.fileVersion = CacheVersions.FILE_VERSION_1283;
      this.debug = Boolean.getBoolean(xorDecode(""));
      this.inputReader = null;
      this.outputWriter = null;
      if (output == null) {
         throw new IllegalArgumentException(xorDecode(""));
      } else {
         this.outputWriter = new CredentialsCacheWriter(output);
         if (name == null) {
            throw new IllegalArgumentException(xorDecode(""));
         } else {
            this.principal = name;
         }
      }
   }

   /**
    * this(name, input) loads everything first, so a null output is rejected only after the input
    * stream has been consumed.
    */
   public StreamCredentialsCache(PrincipalName name, InputStream input, OutputStream output) throws IOException, KrbException {
      this(name, input);
      if (output == null) {
         throw new IllegalArgumentException(xorDecode(""));
      } else {
         this.outputWriter = new CredentialsCacheWriter(output);
      }
   }

   private synchronized void load() throws KrbException, IOException {
      // The version comes first because it decides whether a header record follows.
      this.fileVersion = this.inputReader.readVersion();
      if (this.fileVersion != CacheVersions.FILE_VERSION_1283 && this.fileVersion != CacheVersions.FILE_VERSION_1284
            && this.fileVersion != CacheVersions.FILE_VERSION_1281 && this.fileVersion != CacheVersions.FILE_VERSION_1282) {
         throw new IOException(xorDecode("") + Integer.toHexString(this.fileVersion));
      }

      // only version 1284 carries a header
      if (this.fileVersion == CacheVersions.FILE_VERSION_1284) {
         this.header = this.inputReader.readHeader();
      } else {
         this.header = null;
      }

      // A null principal adopts the cached one; a supplied principal must match it or loading
      // fails.
      PrincipalName cachePrincipal = this.inputReader.readPrincipal();
      if (this.principal == null) {
         this.principal = cachePrincipal;
      } else if (!this.principal.match(cachePrincipal)) {
         throw new IOException(xorDecode(""));
      }

      // The realm is taken from the principal, whether it was given or read.
      this.realm = this.principal.getRealm();

      // The stream's end, not a stored count, bounds how many credentials are read.
      while (this.inputReader.available() > 0) {
         this.credentials.addElement(this.inputReader.readCredential());
      }
   }

   /**
    * An empty list simply gets the entry appended. Otherwise each entry whose server name
    * components and realm match, ignoring case, is compared by end time: one ending at or before
    * the new entry is removed, and one ending later is kept. The new entry is dropped only when
    * something matched and nothing was removed. Example: an existing end time of 1000 and a new
    * one of 2000 removes the old entry and appends the new one; a new end time of 500 leaves the
    * list unchanged.
    */
   public void addCredential(CredentialsEntry entry) {
      if (entry == null) {
         throw new IllegalArgumentException(xorDecode(""));
      } else if (!this.credentials.isEmpty()) {
         CredentialsEntry existing = null;
         boolean found = false;
         boolean replaced = false;

         for (int index = 0; index < this.credentials.size(); ++index) {
            existing = (CredentialsEntry) this.credentials.elementAt(index);
            if (!this.namesMatch(entry.server.getNameStrings(), existing.server.getNameStrings())) {
               continue;
            }

            if (!entry.server.getRealmString().equalsIgnoreCase(existing.server.getRealmString())) {
               continue;
            }

            found = true;
            long newTime = entry.endTime.getTime();
            long oldTime = existing.endTime.getTime();
            int order = newTime < oldTime ? -1 : (newTime == oldTime ? 0 : 1);
            // an entry for the same service is replaced unless the new one expires earlier
            if (order >= 0) {
               if (this.debug) {
                  System.out.println(xorDecode(""));
               }

               // The index-- makes the loop look at this slot again, which now holds the element
               // that followed the removed one.
               this.credentials.removeElementAt(index--);
               replaced = true;
            }
         }

         if (found && !replaced) {
            return;
         }

         if (this.debug) {
            System.out.println(xorDecode(""));
         }

         this.credentials.addElement(entry);
         return;
      }

      this.credentials.addElement(entry);
   }

   public PrincipalName getPrincipal() {
      return this.principal;
   }

   /**
    * Writes the principal, then each credential in list order; with no credentials getCredentials
    * returns null and only the principal is written. It fails when the cache was built without an
    * output stream.
    */
   public synchronized void save() throws IOException, KrbException {
      if (this.outputWriter == null) {
         throw new IOException(xorDecode(""));
      } else {
         this.outputWriter.writePrincipal(this.principal);
         CredentialsEntry[] entries = this.getCredentials();
         if (entries != null) {
            for (int index = 0; index < entries.length; ++index) {
               this.outputWriter.writeCredential(entries[index]);
            }
         }
      }
   }

   /**
    * Compares names component by component, ignoring case; arrays of different lengths never
    * match. For example, {a, B} matches {A, b} but not {A}.
    */
   boolean namesMatch(String[] first, String[] second) {
      if (first.length != second.length) {
         return false;
      }

      for (int index = 0; index < first.length; ++index) {
         if (!first[index].equalsIgnoreCase(second[index])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns null rather than an empty array when there are no credentials; otherwise a new array
    * holding the same entry references in list order.
    */
   public CredentialsEntry[] getCredentials() {
      if (this.credentials.isEmpty()) {
         return null;
      }

      int count = this.credentials.size();
      CredentialsEntry[] entries = new CredentialsEntry[count];

      for (int index = 0; index < this.credentials.size(); ++index) {
         entries[index] = (CredentialsEntry) this.credentials.elementAt(index);
      }

      return entries;
   }

   /**
    * Null options delegate to findCredential. Otherwise returns the first entry in list order
    * whose server matches, whose realm string equals serviceRealm's exactly (case included, unlike
    * addCredential), and whose ticket flags match the options, or null.
    */
   public CredentialsEntry acquireCredential(LoginOptions options, PrincipalName service, Realm serviceRealm) {
      if (options == null) {
         return this.findCredential(service, serviceRealm);
      } else {
         CredentialsEntry[] entries = this.getCredentials();
         if (entries == null) {
            return null;
         }

         for (int index = 0; index < entries.length; ++index) {
            if (service.match(entries[index].server)
                  && serviceRealm.toString().equals(entries[index].serverRealm.toString())
                  && entries[index].ticketFlags.match(options)) {
               return entries[index];
            }
         }

         return null;
      }
   }

   /**
    * Same search without the flag test: the first entry whose server and realm string match, or
    * null.
    */
   public CredentialsEntry findCredential(PrincipalName service, Realm serviceRealm) {
      CredentialsEntry[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      }

      for (int index = 0; index < entries.length; ++index) {
         if (service.match(entries[index].server)
               && serviceRealm.toString().equals(entries[index].serverRealm.toString())) {
            return entries[index];
         }
      }

      return null;
   }

   /**
    * Returns the last entry whose server name starts with a fixed decoded prefix, which after
    * addCredential's appends is the most recently added one; null when none match or the cache is
    * empty.
    */
   public CredentialsEntry getCredentialsEntry() {
      CredentialsEntry[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      }

      // searched from the newest entry backwards
      for (int index = entries.length - 1; index >= 0; --index) {
         if (entries[index].server.toString().startsWith(xorDecode(""))) {
            return entries[index];
         }
      }

      return null;
   }

   /**
    * Drops the references to the credentials, principal, realm, reader and writer.
    */
   public void destroy() {
      this.credentials = null;
      this.principal = null;
      this.realm = null;
      this.inputReader = null;
      this.outputWriter = null;
   }

   /**
    * XORs each character of a copy of the input with a key picked by position modulo 5 from 16,
    * 102, 48, 29, 33; for example, index 7 uses key 48. Applying it twice restores the input.
    */
   private static String xorDecode(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 16;
            break;
         case 1:
            key = 102;
            break;
         case 2:
            key = 48;
            break;
         case 3:
            key = 29;
            break;
         default:
            key = 33;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      } while (index < length);

      return new String(chars);
   }
}

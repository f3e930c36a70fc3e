package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmPathResolver;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * Kerberos credentials: a ticket with its session key, times and flags, as the
 * KDC issued it (or as a credentials cache or a login Subject holds it), and
 * for a service the keys from its key table.
 */
public class Credentials
{
   Ticket ticket;
   PrincipalName client;
   PrincipalName server;
   EncryptionKey sessionKey;
   TicketFlags flags;
   KerberosTime authTime;
   KerberosTime startTime;
   KerberosTime endTime;
   KerberosTime renewTill;
   HostAddresses cAddr;
   /**
    * Set only for service credentials; the ticket fields then stay null.
    */
   private EncryptionKey[] serviceKeys;

   public Credentials(final Ticket ticket, final PrincipalName client, final PrincipalName server,
                      final EncryptionKey sessionKey, final TicketFlags flags,
                      final KerberosTime authTime, final KerberosTime startTime,
                      final KerberosTime endTime, final KerberosTime renewTill,
                      final HostAddresses cAddr) {
      this.ticket = ticket;
      this.client = client;
      this.server = server;
      this.sessionKey = sessionKey;
      this.flags = flags;
      this.authTime = authTime;
      this.startTime = startTime;
      this.endTime = endTime;
      this.renewTill = renewTill;
      this.cAddr = cAddr;
   }

   /**
    * Makes credentials from the parts of a ticket held outside this package
    * (a javax.security.auth.kerberos.KerberosTicket).
    */
   public Credentials(final byte[] encoding, final String client, final String server,
                      final byte[] keyBytes, final int keyType, final boolean[] flags,
                      final Date authTime, final Date startTime, final Date endTime,
                      final Date renewTill, final InetAddress[] cAddrs)
      throws KrbException, IOException {
      // Null flags and times stay null; the addresses are set afterwards because the call to
      // this() must come first.
      this(new Ticket(encoding), new PrincipalName(client), new PrincipalName(server),
           new EncryptionKey(keyBytes, keyType, null),
           (flags == null) ? null : new TicketFlags(flags),
           (authTime == null) ? null : new KerberosTime(authTime.getTime()),
           (startTime == null) ? null : new KerberosTime(startTime.getTime()),
           (endTime == null) ? null : new KerberosTime(endTime.getTime()),
           (renewTill == null) ? null : new KerberosTime(renewTill.getTime()),
           null);
      // A null cAddrs leaves cAddr null.
      if (cAddrs != null) {
         final HostAddress[] addresses = new HostAddress[cAddrs.length];
         for (int i = 0; i < cAddrs.length; i++) {
            addresses[i] = new HostAddress(cAddrs[i]);
         }
         cAddr = new HostAddresses(addresses);
      }
   }

   /**
    * Makes the credentials of a service: its name and its secret keys.
    */
   public Credentials(final String principal, final EncryptionKey[] keys) throws KrbException {
      // Only the name and keys are set: ticket, session key, server and times stay null.
      client = new PrincipalName(principal);
      serviceKeys = keys;
   }

   public PrincipalName getClient() {
      return client;
   }

   public PrincipalName getServer() {
      return server;
   }

   public EncryptionKey getSessionKey() {
      return sessionKey;
   }

   public Ticket getTicket() {
      return ticket;
   }

   public Date getEndTime() {
      return (endTime == null) ? null : endTime.toDate();
   }

   public EncryptionKey[] getServiceKeys() {
      return serviceKeys;
   }

   public void setServiceKeys(final EncryptionKey[] keys) {
      serviceKeys = keys;
   }

   /**
    * Returns the first of the service keys, or null.
    */
   public EncryptionKey getServiceKey() {
      return (serviceKeys == null || serviceKeys.length == 0) ? null : serviceKeys[0];
   }

   /**
    * Reads the keys of a service from a key table.
    *
    * @param princ the service principal; null for the first one in the table
    * @param keytab the key table file; null for the default one
    * @return the service's credentials, or null if the table holds no key for it
    */
   public static Credentials getServiceCreds(final String princ, final File keytab)
      throws KrbException, IOException {
      // A null table gives null credentials, not an exception.
      final KeyTab kt = (keytab == null) ? KeyTab.getInstance() : KeyTab.getInstance(keytab.getPath());
      if (kt == null) {
         return null;
      }
      PrincipalName name;
      if (princ != null) {
         name = new PrincipalName(princ);
      } else {
         final KeyTabEntry[] entries = kt.getEntries();
         if (entries == null || entries.length == 0) {
            return null;
         }
         // Without a principal, the service of the first table entry is used.
         name = entries[0].getService();
      }
      // A name without a realm gets the configured default realm before the keys are looked up by
      // it.
      if (name.getRealm() == null) {
         name.setRealm(Config.getInstance().getDefaultRealm());
      }
      final EncryptionKey[] keys = kt.getKeys(name);
      if (keys == null || keys.length == 0) {
         return null;
      }
      return new Credentials(name.toString(), keys);
   }

   /**
    * Reads the ticket-granting ticket from the default credentials cache.
    */
   public static Credentials acquireDefaultCreds() {
      return fromCache(CredentialsCache.getDefaultCache());
   }

   /**
    * Reads the ticket-granting ticket of a principal from a credentials cache.
    *
    * @param cacheName the cache; null for the principal's default cache
    */
   public static Credentials acquireCreds(final String principal, final String cacheName)
      throws KrbException {
      final PrincipalName name = new PrincipalName(principal);
      if (name.getRealm() == null) {
         name.setRealm(Config.getInstance().getDefaultRealm());
      }
      // A null cacheName picks the principal's own cache; otherwise the named cache is read for
      // that principal.
      return fromCache((cacheName == null) ? CredentialsCache.getCache(name)
                          : CredentialsCache.getCacheByNameForPrincipal(name, cacheName));
   }

   private static Credentials fromCache(final CredentialsCache cache) {
      if (cache == null) {
         return null;
      }
      final CredentialsEntry entry = cache.getCredentialsEntry();
      // A missing cache or one with no entry gives null.
      return (entry == null) ? null : entry.toCredentials();
   }

   /**
    * Asks the KDC for a ticket for a service with a ticket-granting ticket,
    * through the realms between the client's and the service's.
    *
    * @param service the service principal; without a realm, the client's realm
    * @param ccreds the ticket-granting ticket
    */
   public static Credentials acquireServiceCreds(final String service, final Credentials ccreds)
      throws KrbException, IOException {
      final PrincipalName sname = new PrincipalName(service);
      if (sname.getRealm() == null) {
         sname.setRealm(ccreds.client.getRealm());
      }
      final String[] realms = RealmPathResolver.findRealmPaths(ccreds.client.getRealmString(),
                                                               sname.getRealmString());
      Credentials tgt = ccreds;
      // The loop takes realms[0] as the realm of ccreds: step i uses the previous ticket to ask
      // realms[i - 1] for a TGS_DEFAULT_SRV_NAME/realms[i] ticket. For realms A, B, C that is
      // TGS_DEFAULT_SRV_NAME/B@A, then TGS_DEFAULT_SRV_NAME/C@B, then the service from C. A null
      // path or a path of one realm asks for the service directly.
      for (int i = 1; realms != null && i < realms.length; i++) {
         final PrincipalName next = new PrincipalName(new String[] { PrincipalName.TGS_DEFAULT_SRV_NAME, realms[i] },
                                                      PrincipalName.KRB_NT_SRV_INST);
         next.setRealm(realms[i - 1]);
         tgt = serviceCreds(tgt, next);
      }
      return serviceCreds(tgt, sname);
   }

   private static Credentials serviceCreds(final Credentials tgt, final PrincipalName sname)
      throws KrbException, IOException {
      // One TGS exchange: the reply is read with the ticket-granting ticket the request was sent
      // with.
      final KrbTgsReq req = new KrbTgsReq(tgt, sname, KrbRequest.timeout);
      req.send();
      return req.getReply(tgt).getCreds();
   }
}

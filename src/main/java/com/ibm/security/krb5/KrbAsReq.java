package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.CbcCipher;
import com.ibm.security.krb5.internal.crypto.Des3CbcHmacSha1;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * This class encapsulates a KRB_AS_REQ message that is sent to the
 * Key Distribution Center to ask for a ticket-granting ticket, with the
 * client's key from a key table or with a key made from its password.
 * @see KrbAsRep
 */
public class KrbAsReq extends KrbRequest
{
   private ASReq asReq;
   private PrincipalName client;

   /**
    * Builds the request for a client whose key is known (a keytab entry).
    */
   public KrbAsReq(final EncryptionKey key, final KDCOptions options, final PrincipalName cname,
                   final PrincipalName sname, final KerberosTime from, final KerberosTime till,
                   final KerberosTime rtime, final int[] eTypes, final HostAddresses addresses,
                   final Ticket[] additionalTickets) throws KrbException, IOException {
      // Without eTypes, only the key's own type is offered, and key must be non-null.
      this(options, cname, sname, from, till, rtime,
           (eTypes != null) ? eTypes : new int[] { key.getEType() }, addresses, additionalTickets);
   }

   /**
    * Builds the request for a client that gives its password; the key is made
    * from it when the reply names the encryption type.
    */
   public KrbAsReq(final StringBuffer password, final KDCOptions options, final PrincipalName cname,
                   final PrincipalName sname, final KerberosTime from, final KerberosTime till,
                   final KerberosTime rtime, final int[] eTypes, final HostAddresses addresses,
                   final Ticket[] additionalTickets) throws KrbException, IOException {
      this(options, cname, sname, from, till, rtime,
           (eTypes != null) ? eTypes : defaultEtypes(), addresses, additionalTickets);
   }

   private KrbAsReq(final KDCOptions options, final PrincipalName cname, final PrincipalName sname,
                    final KerberosTime from, final KerberosTime till, final KerberosTime rtime,
                    final int[] eTypes, final HostAddresses addresses,
                    final Ticket[] additionalTickets) throws KrbException, IOException {
      client = cname;
      // The client's realm is used as the request realm, so cname must be non-null. The nonce is
      // drawn once here and checked against the reply's nonce by checkReply.
      final KDCReqBody body = new KDCReqBody(options, cname, cname.getRealm(), sname, from,
            (till != null) ? till : new KerberosTime(), rtime, Nonce.value(), eTypes,
            addresses, null, additionalTickets);
      // padata is null, so the request is sent without pre-authentication.
      asReq = new ASReq(null, body);
      // Encoded once here. getReply later parses the inherited response against this same request.
      request = asReq.asn1Encode();
   }

   /**
    * Reads the KDC's reply with the client's key.
    */
   public KrbAsRep getReply(final EncryptionKey key) throws KrbException, IOException {
      return new KrbAsRep(response, key, this);
   }

   /**
    * Reads the KDC's reply with a key made from the password for the
    * encryption type that the reply names.
    */
   public KrbAsRep getReply(final StringBuffer password) throws KrbException, IOException {
      return new KrbAsRep(response, password, this);
   }

   ASReq getASReq() {
      return asReq;
   }

   PrincipalName getClient() {
      return client;
   }

   /**
    * Makes the client's key of the given type from its password and the
    * principal's default salt (RFC 3961 string-to-key).
    */
   static EncryptionKey passwordKey(final StringBuffer password, final PrincipalName cname,
                                    final int eType) throws KrbException {
      // The salt is the realm followed by the name components, as PrincipalName.getSalt builds it.
      final String salt = cname.getSalt();
      switch (eType) {
      case EncryptedData.ETYPE_DES_CBC_CRC:
      case EncryptedData.ETYPE_DES_CBC_MD5:
         // The DES types append the salt to the password; DES3 takes the salt and the password
         // separately.
         return new EncryptionKey(CbcCipher.stringToKey(password.toString() + salt), eType, null);
      case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
         return new EncryptionKey(Des3CbcHmacSha1.saltedStringToKey(salt, password.toString()), eType, null);
      default:
         // Any other type fails with code 14, "KDC has no support for encryption type".
         throw new KrbException(14);
      }
   }

   private static int[] defaultEtypes() {
      try {
         // If the configuration gives no default_tkt_enctypes, the fixed list is used, with DES3
         // first.
         return Config.getInstance().defaultEtype("default_tkt_enctypes");
      } catch (KrbException e) {
         return new int[] { EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, EncryptedData.ETYPE_DES_CBC_MD5,
                         EncryptedData.ETYPE_DES_CBC_CRC };
      }
   }
}

package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.IOException;

/**
 * This class builds a KRB_AP_REQ message (RFC 4120 3.2.2): the ticket and an
 * authenticator encrypted in the ticket's session key. The TGS request carries
 * one as its PA-TGS-REQ pre-authentication data.
 */
public class KrbApReq
{
   private byte[] obuf;

   /**
    * @param usage the key usage of the authenticator's encryption (7 in a TGS request)
    */
   KrbApReq(final APOptions options, final Ticket ticket, final EncryptionKey key,
            final Realm crealm, final PrincipalName cname, final Checksum cksum,
            final KerberosTime ctime, final EncryptionKey subKey, final Integer seqNumber,
            final AuthorizationData authorizationData, final int usage)
      throws KrbException, IOException {
      // The microsecond field and the time both come from ctime, so the authenticator names one
      // instant.
      final Authenticator authenticator = new Authenticator(crealm, cname, cksum,
            ctime.getMicroSeconds(), ctime, subKey, seqNumber, authorizationData);
      // key is the ticket's session key. usage must equal the usage the receiver decrypts with, or
      // its integrity check fails.
      final EncryptedData encAuthenticator = new EncryptedData(key, authenticator.asn1Encode(), usage);
      // The message is encoded once here; getMessage returns this same array on every call.
      obuf = new APReq(options, ticket, encAuthenticator).asn1Encode();
   }

   /**
    * Returns the encoded KRB_AP_REQ message.
    */
   public byte[] getMessage() {
      return obuf;
   }
}

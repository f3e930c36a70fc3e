/*
 * Holds the fields of a KDC request body and writes them as a DER SEQUENCE for KDCReq.asn1Encode,
 * which supplies the message type. Fields are stored as given, except the two arrays, which are
 * copied. asn1Encode writes each field under its context tag in ascending order and leaves out
 * optional fields that are null. kdcOptions, crealm, till and eType are written unconditionally,
 * so they must be set before encoding. getClient and getNonce return the stored values unchanged.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * KDC-REQ-BODY ::= SEQUENCE {
 *     kdc-options             [0] KDCOptions,
 *     cname                   [1] PrincipalName OPTIONAL -- Used only in AS-REQ --,
 *     realm                   [2] Realm,
 *     sname                   [3] PrincipalName OPTIONAL,
 *     from                    [4] KerberosTime OPTIONAL,
 *     till                    [5] KerberosTime,
 *     rtime                   [6] KerberosTime OPTIONAL,
 *     nonce                   [7] UInt32,
 *     etype                   [8] SEQUENCE OF Int32,
 *     addresses               [9] HostAddresses OPTIONAL,
 *     enc-authorization-data  [10] EncryptedData OPTIONAL,
 *     additional-tickets      [11] SEQUENCE OF Ticket OPTIONAL }  (RFC 4120 5.4.1)
 */
public class KDCReqBody
{
   public PrincipalName sname;
   private KDCOptions kdcOptions;
   private PrincipalName cname;
   private Realm crealm;
   private KerberosTime from;
   private KerberosTime till;
   private KerberosTime rtime;
   private HostAddresses addresses;
   /**
    * The nonce is stored as a signed int, and the encoder treats it as an unsigned 32-bit value.
    */
   private int nonce;
   private int[] eType;
   private EncryptedData encAuthorizationData;
   private Ticket[] additionalTickets;

   public KDCReqBody(final KDCOptions options, final PrincipalName cname, final Realm crealm,
                     final PrincipalName sname, final KerberosTime from, final KerberosTime till,
                     final KerberosTime rtime, final int nonce, final int[] eType,
                     final HostAddresses addresses, final EncryptedData encAuthorizationData,
                     final Ticket[] additionalTickets) {
      kdcOptions = options;
      this.cname = cname;
      this.crealm = crealm;
      this.sname = sname;
      this.from = from;
      this.till = till;
      this.rtime = rtime;
      this.nonce = nonce;
      // A null eType stays null, but asn1Encode reads its length, so encoding needs a non-null
      // array.
      if (eType != null) {
         this.eType = eType.clone();
      }
      this.addresses = addresses;
      this.encAuthorizationData = encAuthorizationData;
      // The clone is shallow, so the caller keeps sharing the Ticket objects themselves.
      if (additionalTickets != null) {
         this.additionalTickets = additionalTickets.clone();
      }
   }

   /**
    * Encodes the body; the client name goes only into an AS-REQ (message type 10).
    */
   public byte[] asn1Encode(final int msgType) throws Asn1Exception, IOException {
      final DerOutputStream bytes = new DerOutputStream();
      DerOutputStream temp;
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), kdcOptions.asn1Encode());
      // cname is written only for message type 10 with a name set; for any other type it is
      // dropped even when present.
      if (msgType == 10 && cname != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), cname.asn1Encode());
      }
      // crealm fills tag [2], the body's realm field.
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), crealm.asn1Encode());
      if (sname != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), sname.asn1Encode());
      }
      if (from != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)4), from.asn1Encode());
      }
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)5), till.asn1Encode());
      if (rtime != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)6), rtime.asn1Encode());
      }
      temp = new DerOutputStream();
      // Masking widens the int to its unsigned value so the UInt32 range is kept: a nonce of -1
      // becomes 4294967295 and is encoded as that positive INTEGER.
      temp.putInteger(BigInteger.valueOf(nonce & 0xFFFFFFFFL));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)7), temp);
      temp = new DerOutputStream();
      // Each encryption type becomes an INTEGER in a SEQUENCE OF under [8], kept in array order.
      // An empty array writes an empty sequence rather than leaving out the field.
      for (int i = 0; i < eType.length; i++) {
         temp.putInteger(BigInteger.valueOf(eType[i]));
      }
      final DerOutputStream eTypes = new DerOutputStream();
      eTypes.write(DerValue.tag_SequenceOf, temp);
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)8), eTypes);
      if (addresses != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)9), addresses.asn1Encode());
      }
      if (encAuthorizationData != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)10), encAuthorizationData.asn1Encode());
      }
      // As with padata, a null or empty tickets array leaves out [11] rather than writing an empty
      // sequence.
      if (additionalTickets != null && additionalTickets.length > 0) {
         temp = new DerOutputStream();
         for (int i = 0; i < additionalTickets.length; i++) {
            temp.write(additionalTickets[i].asn1Encode());
         }
         final DerOutputStream tickets = new DerOutputStream();
         tickets.write(DerValue.tag_SequenceOf, temp);
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)11), tickets);
      }
      // The body gets only a universal SEQUENCE; the enclosing request adds the application tag.
      temp = new DerOutputStream();
      temp.write(DerValue.tag_Sequence, bytes);
      return temp.toByteArray();
   }

   public PrincipalName getClient() {
      return cname;
   }

   public int getNonce() {
      return nonce;
   }
}

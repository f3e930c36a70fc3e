/*
 * Decodes the decrypted enc-part of a KDC reply into public fields that callers read directly. The
 * constructor walks the inner SEQUENCE in tag order, with one getDerValue call or one helper parse
 * per field, so each read consumes the next element and depends on the position the previous read
 * left. Fields the ASN.1 marks OPTIONAL are parsed with a final true argument. The subclasses only
 * fix which application tag is accepted.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncKDCRepPart ::= SEQUENCE {
 *     key             [0] EncryptionKey,
 *     last-req        [1] LastReq,
 *     nonce           [2] UInt32,
 *     key-expiration  [3] KerberosTime OPTIONAL,
 *     flags           [4] TicketFlags,
 *     authtime        [5] KerberosTime,
 *     starttime       [6] KerberosTime OPTIONAL,
 *     endtime         [7] KerberosTime,
 *     renew-till      [8] KerberosTime OPTIONAL,
 *     srealm          [9] Realm,
 *     sname           [10] PrincipalName,
 *     caddr           [11] HostAddresses OPTIONAL }  (RFC 4120 5.4.2)
 * received as [APPLICATION 25] (AS) or [APPLICATION 26] (TGS).
 */
public class EncKDCRepPart
{
   public EncryptionKey key;
   public int nonce;
   public TicketFlags flags;
   public KerberosTime authtime;
   public KerberosTime starttime;
   public KerberosTime endtime;
   public KerberosTime renewTill;
   public Realm srealm;
   public PrincipalName sname;
   public HostAddresses caddr;
   private KerberosTime keyExpiration;

   public EncKDCRepPart(final DerValue encoding, final int repType) throws Asn1Exception, IOException, RealmException {
      // Only the low five tag bits are compared with repType, so 25 or 26 is matched as a number
      // while the application and constructed bits are checked separately.
      if ((encoding.getTag() & 0x1F) != repType || !encoding.isApplication() || !encoding.isConstructed()) {
         throw new Asn1Exception(906);
      }
      final DerValue subEncoding = encoding.getData().getDerValue();
      if (subEncoding.getTag() != DerValue.tag_Sequence) {
         throw new Asn1Exception(906);
      }
      // The key [0] is read first, and every later read relies on the stream position this leaves.
      key = EncryptionKey.parse(subEncoding.getData(), (byte)0, false);
      // last-req [1] is read past; nothing here uses it
      DerValue der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 2) {
         throw new Asn1Exception(906);
      }
      // intValue keeps the low 32 bits, so a UInt32 nonce round-trips with the signed int the
      // request encoder masks: 4294967295 on the wire comes back as -1.
      nonce = der.getData().getBigInteger().intValue();
      keyExpiration = KerberosTime.parse(subEncoding.getData(), (byte)3, true);
      flags = TicketFlags.parse(subEncoding.getData(), (byte)4, false);
      authtime = KerberosTime.parse(subEncoding.getData(), (byte)5, false);
      starttime = KerberosTime.parse(subEncoding.getData(), (byte)6, true);
      endtime = KerberosTime.parse(subEncoding.getData(), (byte)7, false);
      renewTill = KerberosTime.parse(subEncoding.getData(), (byte)8, true);
      srealm = Realm.parse(subEncoding.getData(), (byte)9, false);
      sname = PrincipalName.parse(subEncoding.getData(), (byte)10, false);
      // caddr is the last field, so it is parsed only when the sequence still has bytes left.
      if (subEncoding.getData().available() > 0) {
         caddr = HostAddresses.parse(subEncoding.getData(), (byte)11, true);
      }
   }
}

package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * KDC-REP ::= SEQUENCE {
 *     pvno     [0] INTEGER (5),
 *     msg-type [1] INTEGER (11 -- AS -- | 13 -- TGS --),
 *     padata   [2] SEQUENCE OF PA-DATA OPTIONAL,
 *     crealm   [3] Realm,
 *     cname    [4] PrincipalName,
 *     ticket   [5] Ticket,
 *     enc-part [6] EncryptedData }  (RFC 4120 5.4.2)
 * received as [APPLICATION msg-type]; encKDCRepPart holds the decrypted enc-part.
 */
public class KDCRep
{
   public Realm crealm;
   public PrincipalName cname;
   public Ticket ticket;
   public EncryptedData encPart;
   public EncKDCRepPart encKDCRepPart;
   private int pvno;
   private int msgType;
   private PAData[] pAData;

   /**
    * Decodes a reply of the given message type.
    * @exception Asn1Exception if the encoding is not a reply of that type (a KRB-ERROR, for one)
    */
   public KDCRep(final DerValue encoding, final int reqType) throws Asn1Exception, IOException, RealmException, KrbApErrException {
      // reqType, 11 or 13, must match both the application tag and the msg-type field below.
      if ((encoding.getTag() & 0x1F) != reqType || !encoding.isApplication() || !encoding.isConstructed()) {
         throw new Asn1Exception(906);
      }
      final DerValue subEncoding = encoding.getData().getDerValue();
      if (subEncoding.getTag() != DerValue.tag_Sequence) {
         throw new Asn1Exception(906);
      }
      DerValue der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 0) {
         throw new Asn1Exception(906);
      }
      pvno = der.getData().getBigInteger().intValue();
      // A wrong version or message type throws KrbApErrException. A malformed structure throws
      // Asn1Exception.
      if (pvno != 5) {
         throw new KrbApErrException(39);
      }
      der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      msgType = der.getData().getBigInteger().intValue();
      if (msgType != reqType) {
         throw new KrbApErrException(40);
      }
      // padata is optional. The tag is peeked without being read; when it is absent pAData stays
      // null, and an empty SEQUENCE OF gives a zero-length array.
      if ((subEncoding.getData().peekByte() & 0x1F) == 2) {
         der = subEncoding.getData().getDerValue();
         final DerValue seq = der.getData().getDerValue();
         final Vector v = new Vector();
         while (seq.getData().available() > 0) {
            v.addElement(new PAData(seq.getData().getDerValue()));
         }
         pAData = new PAData[v.size()];
         v.copyInto(pAData);
      }
      // The remaining fields are required and must come in tag order.
      crealm = Realm.parse(subEncoding.getData(), (byte)3, false);
      cname = PrincipalName.parse(subEncoding.getData(), (byte)4, false);
      ticket = Ticket.parse(subEncoding.getData(), (byte)5, false);
      encPart = EncryptedData.parse(subEncoding.getData(), (byte)6, false);
      // Any element after enc-part is rejected.
      if (subEncoding.getData().available() > 0) {
         throw new Asn1Exception(906);
      }
   }
}

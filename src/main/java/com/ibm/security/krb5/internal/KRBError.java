/*
 * Decodes a KRB-ERROR message and re-encodes it, exposing the error code and the optional text as
 * public fields. The DerValue constructor reads fields strictly in tag order from the inner
 * SEQUENCE. Required fields are taken with getDerValue followed by a tag check, while optional
 * ones are either parsed by a helper given true or read only after peekByte shows the expected
 * tag. asn1Encode writes the fields back in the same order and skips any optional field left null,
 * so the output carries only the optional fields that were present.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno       [0] INTEGER (5),
 *     msg-type   [1] INTEGER (30),
 *     ctime      [2] KerberosTime OPTIONAL,
 *     cusec      [3] Microseconds OPTIONAL,
 *     stime      [4] KerberosTime,
 *     susec      [5] Microseconds,
 *     error-code [6] Int32,
 *     crealm     [7] Realm OPTIONAL,
 *     cname      [8] PrincipalName OPTIONAL,
 *     realm      [9] Realm -- service realm --,
 *     sname      [10] PrincipalName -- service name --,
 *     e-text     [11] KerberosString OPTIONAL,
 *     e-data     [12] OCTET STRING OPTIONAL }  (RFC 4120 5.9.1)
 */
public class KRBError
{
   public int errorCode;
   public String eText;
   private int pvno;
   private int msgType;
   private KerberosTime cTime;
   /**
    * Integer rather than int lets null mark an absent cusec; suSec is boxed the same way but is
    * always set by a successful parse.
    */
   private Integer cuSec;
   private KerberosTime sTime;
   private Integer suSec;
   private Realm crealm;
   private PrincipalName cname;
   private Realm realm;
   private PrincipalName sname;
   private byte[] eData;

   /**
    * Wraps the raw bytes in a DerValue and hands off to the decoding constructor.
    */
   public KRBError(final byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
      this(new DerValue(data));
   }

   public KRBError(final DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
      // 30 is the KRB-ERROR application tag number, and only the tag's low five bits are compared.
      if ((encoding.getTag() & 0x1F) != 30 || !encoding.isApplication() || !encoding.isConstructed()) {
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
      // A version other than 5 raises KrbApErrException rather than Asn1Exception, as does a
      // msg-type other than 30 below.
      if (pvno != 5) {
         throw new KrbApErrException(39);
      }
      der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      msgType = der.getData().getBigInteger().intValue();
      if (msgType != 30) {
         throw new KrbApErrException(40);
      }
      // ctime [2] is handled by the helper. cusec [3] has no helper, so the next tag is peeked and
      // the element is consumed only when its low bits are 3. No available check is needed here
      // because stime must still follow.
      cTime = KerberosTime.parse(subEncoding.getData(), (byte)2, true);
      if ((subEncoding.getData().peekByte() & 0x1F) == 3) {
         der = subEncoding.getData().getDerValue();
         cuSec = new Integer(der.getData().getBigInteger().intValue());
      }
      sTime = KerberosTime.parse(subEncoding.getData(), (byte)4, false);
      der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 5) {
         throw new Asn1Exception(906);
      }
      suSec = new Integer(der.getData().getBigInteger().intValue());
      der = subEncoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 6) {
         throw new Asn1Exception(906);
      }
      // The error code is stored as read, with no range check, in the public field callers
      // inspect.
      errorCode = der.getData().getBigInteger().intValue();
      crealm = Realm.parse(subEncoding.getData(), (byte)7, true);
      cname = PrincipalName.parse(subEncoding.getData(), (byte)8, true);
      realm = Realm.parse(subEncoding.getData(), (byte)9, false);
      sname = PrincipalName.parse(subEncoding.getData(), (byte)10, false);
      // available is tested before peekByte because e-text and e-data are optional and may both be
      // absent at the end of the sequence. The e-text GeneralString sits nested inside the [11]
      // wrapper, which is why getDerValue is called twice.
      if (subEncoding.getData().available() > 0 && (subEncoding.getData().peekByte() & 0x1F) == 11) {
         der = subEncoding.getData().getDerValue();
         eText = der.getData().getDerValue().getGeneralString();
      }
      if (subEncoding.getData().available() > 0 && (subEncoding.getData().peekByte() & 0x1F) == 12) {
         der = subEncoding.getData().getDerValue();
         eData = der.getData().getOctetString();
      }
      // An element after e-data, or an unexpected tag in the last optional slots such as 13, is
      // left unconsumed and rejected here.
      if (subEncoding.getData().available() > 0) {
         throw new Asn1Exception(906);
      }
   }

   /**
    * Mirrors the decoder's field order. sTime, suSec, realm and sname are written unconditionally,
    * so they must be non-null.
    */
   public byte[] asn1Encode() throws Asn1Exception, IOException {
      final DerOutputStream bytes = new DerOutputStream();
      DerOutputStream temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(pvno));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
      temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(msgType));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
      if (cTime != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), cTime.asn1Encode());
      }
      if (cuSec != null) {
         temp = new DerOutputStream();
         // cuSec is unboxed only after the null check above.
         temp.putInteger(BigInteger.valueOf(cuSec.intValue()));
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), temp);
      }
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)4), sTime.asn1Encode());
      temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(suSec.intValue()));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)5), temp);
      temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(errorCode));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)6), temp);
      if (crealm != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)7), crealm.asn1Encode());
      }
      if (cname != null) {
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)8), cname.asn1Encode());
      }
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)9), realm.asn1Encode());
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)10), sname.asn1Encode());
      if (eText != null) {
         temp = new DerOutputStream();
         temp.putGeneralString(eText);
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)11), temp);
      }
      if (eData != null) {
         temp = new DerOutputStream();
         temp.putOctetString(eData);
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)12), temp);
      }
      temp = new DerOutputStream();
      temp.write(DerValue.tag_Sequence, bytes);
      final DerOutputStream out = new DerOutputStream();
      // The outer [APPLICATION 30] wrapper matches the tag the decoder checks.
      out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)30), temp);
      return out.toByteArray();
   }
}

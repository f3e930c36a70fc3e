/*
 * Models one PA-DATA element: a type number and an opaque value, built from arguments or decoded
 * from DER, and encoded back to the same sequence. Decoding accepts exactly the two fields, tagged
 * [1] then [2]. Any other tag, or trailing data, fails with Asn1Exception 906.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * PA-DATA ::= SEQUENCE {
 *     padata-type  [1] Int32,
 *     padata-value [2] OCTET STRING }  (RFC 4120 5.2.7)
 */
public class PAData
{
   private int pADataType;
   private byte[] pADataValue;

   public PAData(final int type, final byte[] value) {
      pADataType = type;
      if (value != null) {
         // The caller's array is cloned, so later changes to it do not reach this object; a null
         // value stays null.
         pADataValue = value.clone();
      }
   }

   public PAData(final DerValue encoding) throws Asn1Exception, IOException {
      if (encoding.getTag() != DerValue.tag_Sequence) {
         throw new Asn1Exception(906);
      }
      DerValue der = encoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      // The INTEGER is read as a BigInteger, and intValue keeps only its low 32 bits.
      pADataType = der.getData().getBigInteger().intValue();
      // The next value read from the sequence must be the [2] field, so the type has to come
      // first.
      der = encoding.getData().getDerValue();
      if ((der.getTag() & 0x1F) != 2) {
         throw new Asn1Exception(906);
      }
      pADataValue = der.getData().getOctetString();
      // Any field after the value makes the sequence invalid.
      if (encoding.getData().available() > 0) {
         throw new Asn1Exception(906);
      }
   }

   public byte[] asn1Encode() throws Asn1Exception, IOException {
      final DerOutputStream bytes = new DerOutputStream();
      DerOutputStream temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(pADataType));
      // Each field sits inside a constructed context tag, so both the integer and the octet string
      // are explicitly tagged.
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
      temp = new DerOutputStream();
      temp.putOctetString(pADataValue);
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), temp);
      temp = new DerOutputStream();
      // The two tagged fields are wrapped in the outer SEQUENCE, which the decoding constructor
      // checks first.
      temp.write(DerValue.tag_Sequence, bytes);
      return temp.toByteArray();
   }
}

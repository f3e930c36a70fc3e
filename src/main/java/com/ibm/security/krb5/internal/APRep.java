/*
 * Represents the Kerberos AP reply: protocol version, message type and the encrypted part.
 * parseDer checks the application-15 constructed wrapper and the inner SEQUENCE, then reads
 * context-tagged fields 0, 1 and 2 in that order. It rejects a version other than 5 (error 39), a
 * type other than 15 (error 40) and any trailing data. asn1Encode rebuilds the same layout from
 * the public fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class APRep
{
   public int pvno;
   public int msgType;
   public EncryptedData encPart;

   public APRep(final EncryptedData encPart) {
      this.pvno = 5;
      this.msgType = 15;
      this.encPart = encPart;
   }

   public APRep(final byte[] encoding) throws Asn1Exception, KrbApErrException, IOException {
      this.parseDer(new DerValue(encoding));
   }

   public APRep(final DerValue encoding) throws Asn1Exception, KrbApErrException, IOException {
      this.parseDer(encoding);
   }

   private void parseDer(final DerValue encoding) throws Asn1Exception, KrbApErrException, IOException {
      if ((encoding.getTag() & 0x1F) != 15 || !encoding.isApplication() || !encoding.isConstructed()) {
         throw new Asn1Exception(906);
      }
      // getData() on the sequence is a single stream, and each getDerValue call advances it, so
      // the fields must be read in tag order 0, 1, 2.
      DerValue subEncoding = encoding.getData().getDerValue();
      DerValue subSubEncoding = subEncoding;
      if (subSubEncoding.getTag() != DerValue.tag_Sequence) {
         throw new Asn1Exception(906);
      }
      subSubEncoding = subEncoding.getData().getDerValue();
      if ((subSubEncoding.getTag() & 0x1F) != 0) {
         throw new Asn1Exception(906);
      }
      this.pvno = subSubEncoding.getData().getBigInteger().intValue();
      if (this.pvno != 5) {
         throw new KrbApErrException(39);
      }
      subSubEncoding = subEncoding.getData().getDerValue();
      if ((subSubEncoding.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      this.msgType = subSubEncoding.getData().getBigInteger().intValue();
      if (this.msgType != 15) {
         throw new KrbApErrException(40);
      }
      this.encPart = EncryptedData.parse(subEncoding.getData(), (byte)2, false);
      // Bytes left after field 2 mean an extra field, and the whole message is rejected.
      if (subEncoding.getData().available() > 0) {
         throw new Asn1Exception(906);
      }
   }

   /**
    * Encodes from the inside out: each field goes under its context tag, then everything is
    * wrapped in a SEQUENCE and finally in application tag 15. temp is reset for reuse, while bytes
    * is replaced because it already holds the fields. encPart must be non-null.
    */
   public byte[] asn1Encode() throws Asn1Exception, IOException {
      DerOutputStream bytes = new DerOutputStream();
      final DerOutputStream temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(this.pvno));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
      temp.reset();
      temp.putInteger(BigInteger.valueOf(this.msgType));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), this.encPart.asn1Encode());
      temp.reset();
      temp.write(DerValue.tag_Sequence, bytes);
      bytes = new DerOutputStream();
      bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)15), temp);
      return bytes.toByteArray();
   }
}

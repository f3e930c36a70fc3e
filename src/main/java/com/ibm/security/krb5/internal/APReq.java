/*
 * Represents the Kerberos AP request, carrying AP options, a ticket and an encrypted authenticator
 * along with protocol version 5 and message type 14. It is built either from parts for sending or
 * from DER. In the DER case parseDer validates application tag 14 and the SEQUENCE, then reads
 * tagged fields 0 to 4 in order from one shared stream, handing options, ticket and authenticator
 * to their own parse methods. asn1Encode writes the same fields in the same order and wraps them
 * in a SEQUENCE and application tag 14. The fields are private and exposed only through getters.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class APReq
{
   private int protocolVersionNumber;
   private int messageType;
   private APOptions options;
   private Ticket ticket;
   private EncryptedData encryptedAuthenticator;

   /**
    * Version and type are fixed, and the three parts are stored as given; all three must be
    * non-null before asn1Encode, which calls each one's encoder.
    */
   public APReq(final APOptions options, final Ticket ticket, final EncryptedData data) {
      protocolVersionNumber = 5;
      messageType = 14;
      this.options = options;
      this.ticket = ticket;
      encryptedAuthenticator = data;
   }

   public APReq(final byte[] asn1Message) throws Asn1Exception, IOException, KrbApErrException, RealmException {
      parseDer(new DerValue(asn1Message));
   }

   public APReq(final DerValue encoding) throws Asn1Exception, IOException, KrbApErrException, RealmException {
      parseDer(encoding);
   }

   private void parseDer(final DerValue encoding) throws Asn1Exception, IOException, KrbApErrException, RealmException {
      // The tag number, application class and constructed form must all match. Masking with 0x1F
      // drops the class and form bits, so 0x6E masked gives 14.
      if ((encoding.getTag() & 0x1F) != 14 || !encoding.isApplication() || !encoding.isConstructed()) {
         throw new Asn1Exception(906);
      }
      DerValue subEncoding = encoding.getData().getDerValue();
      DerValue subSubEncoding = subEncoding;
      if (subSubEncoding.getTag() != DerValue.tag_Sequence) {
         throw new Asn1Exception(906);
      }
      subSubEncoding = subEncoding.getData().getDerValue();
      if ((subSubEncoding.getTag() & 0x1F) != 0) {
         throw new Asn1Exception(906);
      }
      // Field 0 must come first; a version other than 5 is reported as a Kerberos error (39)
      // rather than as an ASN.1 format error.
      protocolVersionNumber = subSubEncoding.getData().getBigInteger().intValue();
      if (protocolVersionNumber != 5) {
         throw new KrbApErrException(39);
      }
      subSubEncoding = subEncoding.getData().getDerValue();
      if ((subSubEncoding.getTag() & 0x1F) != 1) {
         throw new Asn1Exception(906);
      }
      messageType = subSubEncoding.getData().getBigInteger().intValue();
      if (messageType != 14) {
         throw new KrbApErrException(40);
      }
      // Each part is read with optional set to false, so it is required; with that setting
      // APOptions.parse throws 906 when the next tag number is not 2.
      options = APOptions.parse(subEncoding.getData(), (byte)2, false);
      ticket = Ticket.parse(subEncoding.getData(), (byte)3, false);
      encryptedAuthenticator = EncryptedData.parse(subEncoding.getData(), (byte)4, false);
      // Any bytes left after field 4 mean unexpected extra content, and the request is rejected.
      if (subEncoding.getData().available() > 0) {
         throw new Asn1Exception(906);
      }
   }

   /**
    * Builds fields 0 to 4 into bytes under their context tags in tag order, wraps them in a
    * SEQUENCE via the reset temp, then puts the result under application tag 14 in a fresh stream.
    */
   public byte[] asn1Encode() throws Asn1Exception, IOException {
      DerOutputStream bytes = new DerOutputStream();
      final DerOutputStream temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(protocolVersionNumber));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
      temp.reset();
      temp.putInteger(BigInteger.valueOf(messageType));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), options.asn1Encode());
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), ticket.asn1Encode());
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)4), encryptedAuthenticator.asn1Encode());
      temp.reset();
      temp.write(DerValue.tag_Sequence, bytes);
      bytes = new DerOutputStream();
      bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)14), temp);
      return bytes.toByteArray();
   }

   public int getProtocolVersionNumber() {
      return protocolVersionNumber;
   }

   public int getMessageType() {
      return messageType;
   }

   public APOptions getOptions() {
      return options;
   }

   public Ticket getTicket() {
      return ticket;
   }

   public EncryptedData getEncryptedAuthenticator() {
      return encryptedAuthenticator;
   }
}

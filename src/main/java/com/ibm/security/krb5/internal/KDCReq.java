/*
 * Builds an outgoing KDC request from optional pre-authentication data and a request body, and
 * serialises it to DER. The message type chosen at construction does three jobs. It is written as
 * msg-type, it becomes the outer application tag, and it is passed to the body's encoder, which
 * uses it to decide whether the client name is included.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * KDC-REQ ::= SEQUENCE {
 *     pvno     [1] INTEGER (5),
 *     msg-type [2] INTEGER (10 -- AS -- | 12 -- TGS --),
 *     padata   [3] SEQUENCE OF PA-DATA OPTIONAL,
 *     req-body [4] KDC-REQ-BODY }  (RFC 4120 5.4.1)
 * sent as [APPLICATION msg-type].
 */
public class KDCReq
{
   private KDCReqBody reqBody;
   private int pvno;
   private int msgType;
   private PAData[] pAData;

   public KDCReq(final PAData[] pAData, final KDCReqBody reqBody, final int msgType) {
      pvno = 5;
      this.msgType = msgType;
      if (pAData != null) {
         // Only the array is cloned; the PAData elements stay shared with the caller.
         this.pAData = pAData.clone();
      }
      this.reqBody = reqBody;
   }

   public byte[] asn1Encode() throws Asn1Exception, IOException {
      final DerOutputStream bytes = new DerOutputStream();
      DerOutputStream temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(pvno));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
      temp = new DerOutputStream();
      temp.putInteger(BigInteger.valueOf(msgType));
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), temp);
      // A null or empty padata array leaves out field [3] entirely rather than writing an empty
      // SEQUENCE OF.
      if (pAData != null && pAData.length > 0) {
         temp = new DerOutputStream();
         for (int i = 0; i < pAData.length; i++) {
            temp.write(pAData[i].asn1Encode());
         }
         final DerOutputStream seq = new DerOutputStream();
         seq.write(DerValue.tag_SequenceOf, temp);
         bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), seq);
      }
      // reqBody must be non-null, since the body is always encoded.
      bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)4), reqBody.asn1Encode(msgType));
      temp = new DerOutputStream();
      temp.write(DerValue.tag_Sequence, bytes);
      final DerOutputStream out = new DerOutputStream();
      // For example, an AS request with msgType 10 gets the outer tag [APPLICATION 10].
      out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte)msgType), temp);
      return out.toByteArray();
   }

   public KDCReqBody getRequestBody() {
      return reqBody;
   }
}

/*
 * Builds a KDC request with optional pre-authentication data, tagged 10 for an AS-REQ.
 */
package com.ibm.security.krb5.internal;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ  (RFC 4120 5.4.1)
 */
public class ASReq extends KDCReq
{
   public ASReq(final PAData[] pAData, final KDCReqBody reqBody) {
      super(pAData, reqBody, 10);
   }
}

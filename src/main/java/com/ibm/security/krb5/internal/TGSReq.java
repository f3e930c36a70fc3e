/*
 * A TGS request whose pre-auth data and body KDCReq keeps under application tag 12.
 */
package com.ibm.security.krb5.internal;

/**
 * TGS-REQ ::= [APPLICATION 12] KDC-REQ  (RFC 4120 5.4.1)
 */
public class TGSReq extends KDCReq
{
   public TGSReq(final PAData[] pAData, final KDCReqBody reqBody) {
      super(pAData, reqBody, 12);
   }
}

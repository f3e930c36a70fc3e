package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Base class of the replies that come from the KDC.
 */
class KrbMessage
{
   /**
    * Checks that the reply answers the request (RFC 4120 3.1.5, 3.3.4): the same
    * client, the same server and the nonce that was sent.
    *
    * @exception KrbApErrException KRB_AP_ERR_MODIFIED (41) if they differ
    */
   void checkReply(final KDCReq req, final KDCRep rep) throws KrbApErrException {
      final KDCReqBody body = req.getRequestBody();
      final EncKDCRepPart part = rep.encKDCRepPart;
      // A null client or sname in the request skips that comparison.
      if (body.getClient() != null && !body.getClient().match(rep.cname)) {
         throw new KrbApErrException(41);
      }
      if (body.sname != null && !body.sname.match(part.sname)) {
         throw new KrbApErrException(41);
      }
      // Any mismatch gives the same code 41, so the three causes cannot be told apart.
      if (body.getNonce() != part.nonce) {
         throw new KrbApErrException(41);
      }
   }
}

package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * This class encapsulates a KRB_AS_REP message that the Key Distribution
 * Center sends in reply to a KRB_AS_REQ: the ticket-granting ticket and,
 * encrypted in the client's key, its session key.
 * @see KrbAsReq
 */
public class KrbAsRep extends KrbMessage
{
   private ASRep rep;

   KrbAsRep(final byte[] data, final StringBuffer password, final KrbAsReq req)
      throws KrbException, IOException {
      this(data, null, password, req);
   }

   KrbAsRep(final byte[] data, final EncryptionKey key, final KrbAsReq req)
      throws KrbException, IOException {
      this(data, key, null, req);
   }

   private KrbAsRep(final byte[] data, EncryptionKey key, final StringBuffer password,
                    final KrbAsReq req) throws KrbException, IOException {
      final DerValue encoding = new DerValue(data);
      try {
         rep = new ASRep(encoding);
      } catch (Asn1Exception asn1e) {
         // not an AS-REP: the KDC answered with a KRB-ERROR
         final KRBError error = new KRBError(encoding);
         // The KDC's text is used only when it is non-empty; otherwise the message comes from the
         // code table.
         if (error.eText != null && error.eText.length() > 0) {
            throw new KrbException(error.errorCode, error.eText);
         }
         throw new KrbException(error.errorCode);
      }
      if (key == null) {
         // A password key can only be made here, after the reply arrives, because its type is the
         // etype of the reply's encrypted part.
         key = KrbAsReq.passwordKey(password, req.getClient(), rep.encPart.getEType());
      }
      // key usage 3: the AS-REP encrypted part, in the client key
      final byte[] decrypted = rep.encPart.decrypt(key, 3);
      final DerValue enc = new DerValue(rep.encPart.reset(decrypted, true));
      // RFC 4120 5.4.2: accept an EncTGSRepPart in an AS-REP as well
      rep.encKDCRepPart = ((enc.getTag() & 0x1F) == 26) ? new EncTGSRepPart(enc) : new EncASRepPart(enc);
      // The encoded names carry no realm, so the realms are copied in before checkReply compares
      // names.
      rep.ticket.getServer().setRealm(rep.ticket.getRealm());
      rep.cname.setRealm(rep.crealm);
      // The check comes last because the sname and nonce it compares are inside the decrypted
      // part.
      checkReply(req.getASReq(), rep);
   }

   /**
    * Returns the reply as an entry for the credentials cache.
    */
   public CredentialsEntry setCredentials() {
      return new CredentialsEntry(rep);
   }
}

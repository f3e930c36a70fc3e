package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * This class encapsulates a KRB_TGS_REP message that is sent from the
 * Key Distribution Center as a reply to a KRB_TGS_REQ message for
 * service.
 * @see KrbTgsReq
 */

public class KrbTgsRep extends KrbMessage {

  private TGSRep tgsRep;
  private Credentials credentials;
  private Ticket ticket;

 /**
  * Constructs a KRB_TGS_REP message from the encoded reply.
  * @param data data
  * @param credentials credentials
  * @param req KrbTgsReq
  * @exception KrbException if the KDC returned an error or the reply cannot be decrypted
  * @exception IOException if the reply cannot be decoded
  */
  KrbTgsRep(byte[] data, Credentials credentials, KrbTgsReq req)
     throws KrbException, IOException {

    byte[] encTgsRepBytes;
    DerValue encoding = new DerValue(data);

    // get TGS Req from KrbTgsReq

    KDCReq tgsReq = req.getTgsReq();

    TGSRep rep;
    try {
       rep = new TGSRep(encoding);
    } catch (Asn1Exception asn1e) {
       asn1e.printStackTrace();

       String eText = "";

       KRBError error = new KRBError(encoding);
       if ((error.eText != null)
               &&(error.eText.length() > 0)) {
          eText = error.eText;
          if (error.eText.charAt(error.eText.length() - 1) == 0) {
             eText = error.eText.substring(0, error.eText.length() - 1);
          }
       }
       if (eText.equals("")) {
          throw new KrbException(error.errorCode);
       } else {
          throw new KrbException(error.errorCode, eText);
       }
    }

    // decrypt tgsrep.encPart.cipher

    int encType = credentials.sessionKey.getEType();

    // Check, put in a readable format and then throw KrbException
    if (encType != rep.encPart.getEType())
          throw new KrbException(
                    xorDecode("")
                    + rep.encPart.getEType()
                    + xorDecode("")
                    + encType
                  );

    byte[] decrypted = null;

    if(EncryptedData.isDesEncType(encType)) {
       decrypted = null;

       try {

          // try 8 first
          decrypted = rep.encPart.decrypt(credentials.sessionKey, 8);

       } catch (KrbException krbE) {
          if (encType == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD) {
              decrypted = rep.encPart.decrypt(credentials.sessionKey, 9);
          } else {
              throw krbE;
          }
        }

        encTgsRepBytes = rep.encPart.reset(decrypted, true);

    } else {

        encTgsRepBytes = rep.encPart.decrypt(credentials.sessionKey, 8);

    }

    DerValue enc = new DerValue(encTgsRepBytes);
    EncKDCRepPart encKdcRepPart = new EncTGSRepPart(enc);

    rep.ticket.getServer().setRealm(rep.ticket.getRealm());

    rep.encKDCRepPart = encKdcRepPart;
    // The checks
    checkReply(tgsReq, rep);

    this.credentials = new Credentials(rep.ticket,
				       tgsReq.getRequestBody().getClient(),
				       rep.ticket.getServer(),
				       encKdcRepPart.key,
				       encKdcRepPart.flags,
				       encKdcRepPart.authtime,
				       encKdcRepPart.starttime,
				       encKdcRepPart.endtime,
				       encKdcRepPart.renewTill,
				       encKdcRepPart.caddr);
    tgsRep = rep;
     // save the ticket we send in the request
    ticket = req.getTicket();
  }

  /**
   * Get the Credentials.
   *
   * @return CREDENTIALS which contains the server name,
   *          ticket granting ticket, session key, ...
   */
  public Credentials getCreds() {
    return credentials;
  }

  /**
   * Converts this reply to a credentials cache entry.
   * @return the data in the KrbTgsRep object
   */
  CredentialsEntry toCCacheEntry() {
    return new CredentialsEntry(tgsRep, ticket);
  }

  // Decodes a string obfuscated with a repeating five-character XOR key.
  private static String xorDecode(String in) {
    char[] orig = in.toCharArray();
    int key   = 0;
    int size  = orig.length;

    do {
       switch(key%5) {
             case 0:  orig[key] = (char)(orig[key] ^ 67); break;
             case 1:  orig[key] = (char)(orig[key] ^ 25); break;
             case 2:  orig[key] = (char)(orig[key] ^ 35); break;
             case 3:  orig[key] = (char)(orig[key] ^ 48); break;
             default: orig[key] = (char)(orig[key] ^ 58); break;
             }

      key++;
    } while (key < size);

    return new String(orig);
  }
}

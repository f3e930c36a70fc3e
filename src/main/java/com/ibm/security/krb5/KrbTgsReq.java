package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This class encapsulates a KRB_TGS_REQ message that is sent to the
 * Key Distribution Center to request for a service ticket.
 * @see KrbTgsRep
 */

public class KrbTgsReq extends KrbRequest {

   private Ticket ticket = null;
   private static boolean debug = Boolean.
                                  getBoolean(
                                      xorDecode("")
                                  );
   private KerberosTime kdcTime;
   private PrincipalName clientName;
   private PrincipalName serverName;
   private int timeout = 30000;

   /**
    * Store the TGS_REQ message
    */
   private TGSReq tgsReq;

   /**  Constructs a KRB_TGS_REQ message to request the KDC
    *   for a service ticket for the specified service.
 * @param serviceCreds the credentials from obtained from AS and/or TGS.
 * @param server the Server to which we want to authenticate.
 * @param timeout an int that specifies the timeout value.
    */

 public KrbTgsReq(Credentials serviceCreds,
		      PrincipalName server, int timeout)
		throws KrbException, IOException {

        this(new KDCOptions(),
                serviceCreds,
                server,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

 /** Constructs a KRB_TGS_REQ message to request the KDC
  *  for a service ticket for the specified service.
  * @param options specifies the Kerberos realm options.
  * @param serviceCreds TGT Credentials
  * @param server name of the service for which creds have been requested
  * @param from KerberosTime starting time of credentials
  * @param till EndingTime of the credentials
  * @param rtime RenewalTime
  * @param types int[] the encryption types of the session key that
  * the client requests
  * @param addresses host addresses
  * @param authorizationData authorization data
  * @param additionalTickets additional tickets
  * @param tkey EncryptionKey
  * @exception KrbException if a requested option is not allowed by the
  * credentials or the request cannot be built.
  * @exception IOException if the request cannot be encoded.
 */ 
 public KrbTgsReq(
         KDCOptions options,
         Credentials serviceCreds,
         PrincipalName server,
		 KerberosTime from,
		 KerberosTime till,
		 KerberosTime rtime,
		 int[]   types,
		 HostAddresses addresses,
		 AuthorizationData authorizationData,
		 Ticket[]  additionalTickets,
		 EncryptionKey tkey
		 ) throws KrbException, IOException {

        super();

	clientName = serviceCreds.client;
	serverName = server;
	kdcTime = new KerberosTime(true);

	if(options.get(KDCOptions.FORWARDABLE) &&
            (!serviceCreds.flags.get(1)))
	    throw new KrbException(101);

	if (options.get(2) &&
            (! serviceCreds.flags.get(1)))
	    throw new KrbException(101);

	if (options.get(KDCOptions.PROXIABLE) &&
            (!serviceCreds.flags.get(3)))
	    throw new KrbException(101);

	if(options.get(4) &&
            (!serviceCreds.flags.get(3)))
	    throw new KrbException(101);

	if(options.get(5) &&
            (!serviceCreds.flags.get(5)))
	    throw new KrbException(101);

	if(options.get(8) &&
            (!serviceCreds.flags.get(8)))
	    throw new KrbException(101);

	if(options.get(6)) {
	    if (!serviceCreds.flags.get(6))
		throw new KrbException(101);
	} else {
	    from = null;
	}

	if(options.get(8)) {
	    if (!serviceCreds.flags.get(8))
		throw new KrbException(101);
	} else {
	    rtime = null;
	}

	if(options.get(28)) {
	    // an additional ticket is required for this option
	    if (additionalTickets == null) {
                throw new KrbException(101);
	    } else {
		ticket = additionalTickets[0];
            }
	} else if (additionalTickets != null) {
	    additionalTickets = null;
	}

	tgsReq = buildTgsReq(options,
			     serviceCreds.ticket,
			     serviceCreds.sessionKey,
			     kdcTime,
			     clientName,
			     clientName.getRealm(),
			     server,
			     from,
			     till,
			     rtime,
			     types,
			     addresses,
			     authorizationData,
			     additionalTickets,
			     tkey);

     request = tgsReq.asn1Encode();

	// preserve, if possible

	if(serviceCreds.flags.get(2))
	    options.set(2, true);
    }

/**
 * Sends the request to the KDC of the server's realm.
 * @exception KrbException if an error occurs while communicating
 * with the KDC or KrbException is returned by the KDC.
 * @exception IOException if a network error occurs.
 * @see KrbTgsRep 
 */
  public void send() throws IOException, KrbException {
     String remoteHost = null;
     if (serverName != null) {
        remoteHost = serverName.getRealmString();
     }
     send(remoteHost);
  }

  /**
   * Gets the reply from the KDC. Decrypt and reads the KRB_TGS_REP message.
   * @param credentials used to authenticate to this
   * @return a KrbTgsRep that contains the server name, ticket granting
   * ticket, session key, ...
   * @exception KrbException, KdcErrException, Asn1Exception, IOException
   * @see KrbTgsRep
   */
  public KrbTgsRep getReply(Credentials credentials)
                                      throws KrbException, IOException {
    return new KrbTgsRep(response, credentials, this);
  }

   /**
     * Get the KerberosTime.
      * @return KerberosTime at which this request was created.
    */

   KerberosTime getKdcTime() {
      return kdcTime;
   }

   /**
    * This method constructs a KRB_TGS_REQ message. The
    * TGS-REQ message contains (1) the desired service,
    * (2) the client name, (3) the realm of the service, (4)
    * the user's TGT.
    *
    * @param options (see KDCOptions).
    * @param ticket (the TGT and session key, represents the startCreds).
    * @param key the session key.
    * @param ctime (the client current time)..
    * @param cname PrincipalName object.
    * @param cRealm Realm of the client
    * @param service PrincipalName object of the service.
    * @param from The starting time of the ticket
    * @param till The ending time of the ticket, defaults to current time.
    * @param rtime RenewalTime
    * @param eTypes An array of integers for the eTypes requested.
    * @param addresses host addresses
    * @param authorizationData authorization data
    * @param additionalTickets additional tickets
    * @param tktKey ticket key
    * @exception Asn1Exception, IOException, KdcErrException, KrbCryptoException
    * @exception KrbApErrException, UnknownHostException
    */

  TGSReq buildTgsReq(
		       KDCOptions options,
		       Ticket ticket,
		       EncryptionKey key,
		       KerberosTime ctime,
		       PrincipalName cname,
		       Realm cRealm,
		       PrincipalName service,
		       KerberosTime from,
		       KerberosTime till,
		       KerberosTime rtime,
		       int [] eTypes,
		       HostAddresses addresses,
		       AuthorizationData authorizationData,
		       Ticket[] additionalTickets,
		       EncryptionKey tktKey
		       )	throws Asn1Exception, IOException, KdcErrException,
				KrbApErrException,
				UnknownHostException,
				KrbCryptoException, KrbException {

	int etype;
	int[] requestedETypes;
	EncryptedData authorizationDataEncrypted = null;

	if (till == null)
	    till = new KerberosTime();

	if (eTypes == null) {
            try {

                // get the etype from the Configuration file in case the etypes
                // are not specified.
                requestedETypes = Config.getInstance().defaultEtype(xorDecode(""));
            } catch(KrbException e) {
                requestedETypes = new int[3];
                requestedETypes[0] = EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD;
                requestedETypes[1] = EncryptedData.ETYPE_DES_CBC_MD5;
                requestedETypes[2] = EncryptedData.ETYPE_DES_CBC_CRC;
            }
          } else {
            requestedETypes = eTypes;
          }

        if(debug)
        {
              String eTypeString = null;
              for(int i=0; i<requestedETypes.length; i++)
              {
                        if(i != 0)
                           eTypeString += xorDecode("")
                                + EncryptedData.encTypeToString(requestedETypes[i]);
                        else
                                eTypeString = EncryptedData.encTypeToString(requestedETypes[i]);
              }
              
              System.out.println(new StringBuffer()
                                  .append(xorDecode(""))
                                  .append(eTypeString)
                                  .toString());

        }
        etype = key.getEType();

	boolean useSubkey = EncryptedData.isDesEncType(etype);

	//Construct the authorization data
        if (authorizationData != null) {
            byte[] authorizationDataBuffer = authorizationData.asn1Encode();
            if (useSubkey) {
		authorizationDataEncrypted =
                        new EncryptedData(key, authorizationDataBuffer, 4);
            } else {
		authorizationDataEncrypted =
                        new EncryptedData(key, authorizationDataBuffer, 0);
            }
        }

	//generate nonce
	int nonce = Nonce.value();

	//Build the req body now
        KDCReqBody rBody = new KDCReqBody(options,
                    cname,
                    service.getRealm(),
                    service,
                    from,
                    till,
                    rtime,
                    nonce,
                    requestedETypes,
                    addresses,
                    authorizationDataEncrypted,
                    additionalTickets);

        byte[]  tgsReqBuf = rBody.asn1Encode(12);

	// compute the checksum

	int cksumtype = Checksum.CKSUMTYPE_DEFAULT;

        if (etype == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD) {
	    cksumtype = 12;
	} else if (useSubkey) {
            if ((cksumtype == 12) || (cksumtype == -138)) {
		cksumtype = 7;
	    }
	} else {
	    cksumtype = -138;
	}

        if(debug)
	{
	    System.out.println(new StringBuffer()
                                .append(xorDecode(""))
                                .append(Checksum.
                                     checksumTypeToString(cksumtype))
                                .append(xorDecode(""))
                                .append(EncryptedData.
                                      encTypeToString(etype))
                                .toString());
        }

        Checksum cksum = null;

        switch (cksumtype) {
	case -138 :
            cksum = new Checksum(cksumtype,
                                    tgsReqBuf, key, 6);
	    break;
	case 3 :
	case 4 :
	case 5 :
	case 6 :
	    cksum = new Checksum(cksumtype, tgsReqBuf, key);
	    break;
	case 7 :
	    cksum = new Checksum(cksumtype, tgsReqBuf);
	    break;
	case 8:
	    cksum = new Checksum(cksumtype, tgsReqBuf, key);
	    break;
	case 12:
            cksum = new Checksum(cksumtype,
                                    tgsReqBuf, key, 6);
	    break;
	default:
	    cksum = new Checksum(cksumtype, tgsReqBuf);
	}

	// PreAuthenticationData in AuthorizationData

        KrbApReq apReq = new KrbApReq(new APOptions(),
                              ticket,
                              key,
                              cRealm,
                              cname,
                              cksum,
                              ctime,
                              tktKey,
                              null,
                              null,
                              (useSubkey?
                                   7:
                                   7));
	PAData[] paData = {new PAData(1,
				    apReq.getMessage())};
	return new TGSReq(paData, rBody);
    }

   /**
    Get the TGS_REQ message built by this request
    @return TGSReq instance of the KRB TGS_REQ object
  */
  TGSReq getTgsReq() {
     return tgsReq;
  }

   /**
     * Get the additional ticket sent in the request.
     *
     * @return the first additional ticket, or null
    */
   Ticket getTicket() {
      return ticket;
   }

   // Decodes a string obfuscated with a repeating five-character XOR key.
   private static String xorDecode(String in) {
       char[] orig = in.toCharArray();
       int key   = 0;
       int size  = orig.length;

       do
       {
          switch(key%5)
          {
             case 0: orig[key] = (char)(orig[key] ^ 113); break;
             case 1: orig[key] = (char)(orig[key] ^ 4); break;
             case 2: orig[key] = (char)(orig[key] ^ 64); break;
             case 3: orig[key] = (char)(orig[key] ^ 22);  break;
             default: orig[key] = (char)(orig[key] ^ 38);break;
          }

         key++;
        } while (key < size);

       return new String(orig);

    }
}

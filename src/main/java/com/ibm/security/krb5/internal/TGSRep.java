/*
 * Decodes a TGS reply; all parsing is done by KDCRep, which is told to expect application tag 13.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TGS-REP ::= [APPLICATION 13] KDC-REP  (RFC 4120 5.4.2)
 */
public class TGSRep extends KDCRep
{
   public TGSRep(final DerValue encoding) throws Asn1Exception, IOException, RealmException, KrbApErrException {
      super(encoding, 13);
   }
}

/*
 * Decodes the decrypted enc-part of a TGS reply by passing application tag 26 to the shared
 * EncKDCRepPart parser, which does all the checking.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncTGSRepPart ::= [APPLICATION 26] EncKDCRepPart  (RFC 4120 5.4.2)
 */
public class EncTGSRepPart extends EncKDCRepPart
{
   public EncTGSRepPart(final DerValue encoding) throws Asn1Exception, IOException, RealmException {
      super(encoding, 26);
   }
}

/*
 * Decodes the decrypted enc-part of an AS reply by passing application tag 25 to the shared
 * EncKDCRepPart parser, which does all the checking.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncASRepPart ::= [APPLICATION 25] EncKDCRepPart  (RFC 4120 5.4.2)
 */
public class EncASRepPart extends EncKDCRepPart
{
   public EncASRepPart(final DerValue encoding) throws Asn1Exception, IOException, RealmException {
      super(encoding, 25);
   }
}

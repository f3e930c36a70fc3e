/*
 * Models the KDC-options bit field as 32 flags inherited from KerberosFlags and DER-encodes them
 * as a BIT STRING; FORWARDABLE and PROXIABLE are the bit indices of those options.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.util.KerberosFlags;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * KDCOptions ::= KerberosFlags  (RFC 4120 5.4.1); the options a client asks of the KDC.
 */
public class KDCOptions extends KerberosFlags
{
   public static final int FORWARDABLE = 1;
   public static final int PROXIABLE = 3;

   public KDCOptions() {
      super(32);
   }

   public byte[] asn1Encode() throws IOException {
      final DerOutputStream out = new DerOutputStream();
      out.putUnalignedBitString(new BitArray(this.toBooleanArray()));
      return out.toByteArray();
   }
}

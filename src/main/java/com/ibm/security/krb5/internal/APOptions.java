/*
 * Holds the set of AP request option flags on top of KerberosFlags, capped at 32 bits, and
 * converts it to and from a DER unaligned bit string. parse reads an explicitly tagged field,
 * unwraps the inner bit string and builds the flags through the DerValue and boolean-array
 * constructors. asn1Encode writes back only the bare bit string, and the enclosing message adds
 * the context tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosFlags;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class APOptions extends KerberosFlags
{
   public APOptions() {
      super(32);
   }

   public APOptions(final int length, final byte[] options) throws Asn1Exception {
      super(length, options);
      // Checked after the superclass has copied the data: a declared bit count larger than the
      // bytes can hold, or above 32, is rejected; for example length 40 with 4 bytes throws 502.
      if (length > options.length * 8 || length > 32) {
         throw new Asn1Exception(502);
      }
   }

   public APOptions(final int apoptions) throws Asn1Exception {
      super(32);
      this.set(apoptions, true);
   }

   public APOptions(final boolean[] options) throws Asn1Exception {
      super(options);
      if (options.length > 32) {
         throw new Asn1Exception(502);
      }
   }

   public APOptions(final DerValue val) throws IOException, Asn1Exception {
      this(val.getUnalignedBitString(true).toBooleanArray());
   }

   public static APOptions parse(final DerInputStream data, final byte explicitTag, final boolean optional) throws Asn1Exception, IOException {
      // Only the low five bits, the tag number, are compared; for an optional field a mismatch
      // means the field is absent, and null is returned without consuming any input.
      if (optional && ((byte)data.peekByte() & 0x1F) != explicitTag) {
         return null;
      }
      final DerValue subDerValue = data.getDerValue();
      if (explicitTag != (subDerValue.getTag() & 0x1F)) {
         throw new Asn1Exception(906);
      }
      final DerValue der = subDerValue.getData().getDerValue();
      return new APOptions(der);
   }

   public byte[] asn1Encode() throws IOException {
      final DerOutputStream out = new DerOutputStream();
      out.putUnalignedBitString(new BitArray(this.toBooleanArray()));
      return out.toByteArray();
   }
}

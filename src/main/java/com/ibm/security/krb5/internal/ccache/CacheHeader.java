/*
 * Builds a header record and serializes it with toByteArray: a length, the tag and the data
 * length, then 32-bit values whose presence depends on which values were given and on
 * CredentialsCache.state.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CacheHeader {
   int tag;
   int length;
   int dataLength;
   Integer primary;
   Integer secondary;

   /**
    * Declares 8 data bytes, room for two 32-bit values, so length is 4 + 8 = 12.
    */
   public CacheHeader(int type, int tag, Integer primary, Integer secondary) {
      this.tag = tag;
      this.dataLength = 8;
      this.primary = primary;
      this.secondary = secondary;
      this.length = 4 + this.dataLength;
   }

   /**
    * No data follows the tag, so length is just 4.
    */
   public CacheHeader(int tag) {
      this.tag = tag;
      this.dataLength = 0;
      this.length = 4 + this.dataLength;
   }

   public byte[] toByteArray() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      KrbDataOutputStream stream = new KrbDataOutputStream(bytes);
      stream.write16(this.length);
      stream.write16(this.tag);
      stream.write16(this.dataLength);
      // With state 0, each value is written only if it is non-null; with any other state,
      // secondary is written only when primary is non-null.
      Integer value = this.primary;
      if (CredentialsCache.state == 0) {
         if (value != null) {
            stream.write32(this.primary);
         }

         value = this.secondary;
      }

      if (value != null) {
         stream.write32(this.secondary);
      }

      stream.flush();
      return bytes.toByteArray();
   }
}

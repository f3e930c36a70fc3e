package com.ibm.security.krb5.internal.ccache;

import java.io.ByteArrayOutputStream;

public class CacheHeader {
   int tag;
   int length;
   int dataLength;
   Integer primary;
   Integer secondary;

   public CacheHeader(int type, int tag, Integer primary, Integer secondary) {
      this.tag = tag;
      this.dataLength = 8;
      this.primary = primary;
      this.secondary = secondary;
      this.length = 4 + this.dataLength;
   }

   public CacheHeader(int tag) {
      this.tag = tag;
      this.dataLength = 0;
      this.length = 4 + this.dataLength;
   }

   public byte[] toByteArray() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(this.length);
      stream.write(this.tag);
      stream.write(this.dataLength);
      Integer value = this.primary;
      if (CredentialsCache.state == 0) {
         if (value != null) {
            stream.write(this.primary);
         }

         value = this.secondary;
      }

      if (value != null) {
         stream.write(this.secondary);
      }

      return stream.toByteArray();
   }
}

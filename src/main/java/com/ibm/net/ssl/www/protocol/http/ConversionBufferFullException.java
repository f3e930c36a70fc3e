package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a CharConverter when the output buffer has no room left for the
 * bytes of the next character.
 */
public class ConversionBufferFullException extends CharConversionException {
   /**
    * The converter's charIndex and byteIndex show how far conversion got before this was thrown.
    */
   public ConversionBufferFullException() {
   }

   public ConversionBufferFullException(String s) {
      super(s);
   }
}

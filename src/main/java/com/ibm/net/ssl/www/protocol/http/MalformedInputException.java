package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a CharConverter when the input is not well formed (an unpaired
 * surrogate); the converter's pending count gives the length of the bad input.
 */
public class MalformedInputException extends CharConversionException {
   /**
    * The converter sets pendingChars before throwing, such as 1 for a lone high surrogate at the
    * end.
    */
   public MalformedInputException() {
   }

   public MalformedInputException(String s) {
      super(s);
   }
}

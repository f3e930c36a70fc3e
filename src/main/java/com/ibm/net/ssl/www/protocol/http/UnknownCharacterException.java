package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a CharConverter that is not enabled for replacement when a
 * character has no mapping in the target character set.
 */
public class UnknownCharacterException extends CharConversionException {
   /**
    * pendingChars gives the length of the unmappable character, such as 2 for a surrogate pair.
    */
   public UnknownCharacterException() {
   }

   public UnknownCharacterException(String s) {
      super(s);
   }
}

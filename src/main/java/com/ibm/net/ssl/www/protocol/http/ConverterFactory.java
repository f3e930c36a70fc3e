/*
 * Builds char-to-byte converters backed by a JDK CharsetEncoder. Encoder updates the inherited
 * charIndex, byteIndex and pendingChars so a caller can see how far a failed call got. A high
 * surrogate that ends one convertChars input is carried into the next call. convertBytes ends a
 * run by flushing the encoder and resetting it.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Makes the converters handed out by CharConverter. Type 1 asks for a
 * char-to-byte converter, the only kind this package has; the conversion
 * itself is done by the JDK's CharsetEncoder for the named character set.
 */
class ConverterFactory {
   /**
    * The type argument is ignored; every converter made here is an encoder.
    */
   static Object newDefaultConverter(int type) {
      return new Encoder(Charset.defaultCharset());
   }

   static Object getConverter(int type, String charsetName) throws UnsupportedEncodingException {
      try {
         return new Encoder(Charset.forName(charsetName));
      } catch (IllegalArgumentException e) {
         throw new UnsupportedEncodingException(charsetName);
      }
   }

   private static final class Encoder extends CharConverter {
      private final CharsetEncoder encoder;
      private char held;   // a high surrogate left at the end of the last input

      Encoder(Charset charset) {
         // REPORT makes bad input come back as a CoderResult, so the loop below chooses between
         // writing the replacement and throwing.
         encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
      }

      public String getCharsetName() {
         return encoder.charset().name();
      }

      public int convertChars(char[] in, int inPos, int inEnd, byte[] out, int outPos, int outEnd) throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
         int extra = held != 0 ? 1 : 0;
         CharBuffer src = CharBuffer.allocate(inEnd - inPos + extra);
         if (held != 0) {
            src.put(held);
         }
         src.put(in, inPos, inEnd - inPos).flip();
         held = 0;
         ByteBuffer dst = ByteBuffer.wrap(out, outPos, outEnd - outPos);
         charIndex = inPos;
         byteIndex = outPos;
         while (true) {
            CoderResult cr = encoder.encode(src, dst, false);
            // Buffer positions count the held char, which is not in the caller's array, so extra
            // is subtracted; max keeps the index from falling below inPos.
            charIndex = Math.max(inPos, inPos + src.position() - extra);
            byteIndex = dst.position();
            if (cr.isUnderflow()) {
               // With endOfInput false, the encoder stops before a trailing high surrogate. With
               // UTF-8, "a" plus a high surrogate writes 1 byte, holds the surrogate and returns
               // 1; the next call's low surrogate joins it and yields 4 bytes.
               if (src.hasRemaining()) {
                  held = src.get();
                  charIndex = inEnd;
               }
               return byteIndex - outPos;
            }
            if (cr.isOverflow()) {
               throw new ConversionBufferFullException();
            }
            if (cr.isUnmappable() && enabled) {
               if (dst.remaining() < replacement.length) {
                  throw new ConversionBufferFullException();
               }
               dst.put(replacement);
               // Skips the input the replacement stands for and resumes encoding.
               src.position(src.position() + cr.length());
               continue;
            }
            // Records how many input chars the error covers.
            pendingChars = cr.length();
            if (cr.isMalformed()) {
               throw new MalformedInputException();
            }
            throw new UnknownCharacterException();
         }
      }

      public int convertBytes(byte[] out, int outPos, int outEnd) throws MalformedInputException, ConversionBufferFullException {
         byteIndex = outPos;
         if (held != 0) {
            // A held high surrogate with no low surrogate after it is malformed at the end of
            // input.
            held = 0;
            pendingChars = 1;
            throw new MalformedInputException();
         }
         ByteBuffer dst = ByteBuffer.wrap(out, outPos, outEnd - outPos);
         if (encoder.encode(CharBuffer.allocate(0), dst, true).isOverflow() || encoder.flush(dst).isOverflow()) {
            throw new ConversionBufferFullException();
         }
         // Resetting after the flush lets the same encoder start a new run.
         encoder.reset();
         byteIndex = dst.position();
         return byteIndex - outPos;
      }

      public void reset() {
         encoder.reset();
         held = 0;
         charIndex = 0;
         byteIndex = 0;
         pendingChars = 0;
      }

      public int getMaxBytesPerChar() {
         // maxBytesPerChar is a float, so it is rounded up; for example, 3.0 gives 3.
         return (int) Math.ceil(encoder.maxBytesPerChar());
      }
   }
}

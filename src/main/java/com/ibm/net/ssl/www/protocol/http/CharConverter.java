/*
 * Converts chars to bytes: subclasses implement convertChars, convertBytes, reset and the size
 * queries, and this base class adds replacement handling for malformed input, a whole-array
 * convertAll and a canConvert probe. Conversions report progress in charIndex, byteIndex and
 * pendingChars, and the wrappers read these after a failure to resume past the bad input.
 * Instances come from ConverterFactory with kind 1, either the default converter or one chosen by
 * charset name. The enabled flag gates both replacement wrappers, and convertAll turns it on only
 * for its own call.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

public abstract class CharConverter {
   protected boolean enabled = true;
   /**
    * Bytes written in place of malformed input; a single '?' until setReplacement changes it.
    */
   protected byte[] replacement = new byte[]{'?'};
   protected int charIndex;
   protected int byteIndex;
   /**
    * Input chars consumed but not yet resolved when conversion stopped; the replacement path adds
    * this to charIndex to skip them.
    */
   protected int pendingChars;

   public static CharConverter getDefaultConverter() {
      return (CharConverter)ConverterFactory.newDefaultConverter(1);
   }

   public static CharConverter forName(String charsetName) throws UnsupportedEncodingException {
      return (CharConverter)ConverterFactory.getConverter(1, charsetName);
   }

   public abstract String getCharsetName();

   public abstract int convertChars(char[] in, int inPos, int inEnd, byte[] out, int outPos, int outEnd) throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException;

   /**
    * Converts in[inPos, inEnd) into out and writes the replacement bytes for each malformed
    * sequence before resuming after it. It returns the bytes written from outPos. Unknown
    * characters are not replaced; they end in an Error.
    */
   public int convertCharsWithReplacement(char[] in, int inPos, int inEnd, byte[] out, int outPos, int outEnd) throws ConversionBufferFullException {
      if (!this.enabled) {
         throw new IllegalStateException(decryptString(""));
      } else {
         int pos = inPos;
         int outIndex = outPos;

         do {
            if (pos >= inEnd) {
               // An empty range converts nothing and returns byteIndex - outPos, so the result
               // depends on where byteIndex was left.
               return this.getByteIndex() - outPos;
            }

            try {
               this.convertChars(in, pos, inEnd, out, outIndex, outEnd);
               return this.getByteIndex() - outPos;
            } catch (MalformedInputException e) {
               byte[] localReplacement = this.replacement;
               int replacementLen = localReplacement.length;
               // Resumes output where the subclass stopped (byteIndex), not at the earlier
               // outIndex, so bytes converted before the bad input are kept.
               outIndex = this.getByteIndex();
               if (outIndex + replacementLen > outEnd) {
                  throw new ConversionBufferFullException();
               }

               for(int i = 0; i < replacementLen; ++i) {
                  out[outIndex++] = localReplacement[i];
               }

               // Skips the bad input: with charIndex 4 and pendingChars 1, conversion restarts at
               // index 5.
               pos = this.getCharIndex() + this.pendingChars;
               this.pendingChars = 0;
            } catch (UnknownCharacterException ex) {
               throw new Error((new StringBuffer()).append(decryptString("")).append(ex).toString());
            }
         } while(pos < inEnd);

         // Reached only after a replacement that brought pos to inEnd. It stores outIndex in
         // byteIndex so the count includes the replacement bytes; for example, outPos 0, 4
         // converted bytes and a 1-byte replacement return 5.
         return (this.byteIndex = outIndex) - outPos;
      }
   }

   /**
    * Resets, then converts into a buffer of getMaxBytesPerChar times input.length bytes, and a
    * full buffer is treated as an internal error. It then flushes any held state with convertBytes
    * from byteIndex and trims the result. For example, 3 chars at up to 3 bytes each give a 9-byte
    * buffer; 5 converted bytes and 1 flushed byte return 6 bytes.
    */
   public byte[] convertAll(char[] input) throws MalformedInputException {
      this.reset();
      boolean origState = this.enabled;
      this.enabled = true;
      byte[] temp = new byte[this.getMaxBytesPerChar() * input.length];

      try {
         int tempLen = this.convertChars(input, 0, input.length, temp, 0, temp.length);
         tempLen += this.convertBytes(temp, this.getByteIndex(), temp.length);
         byte[] trimmed = new byte[tempLen];
         System.arraycopy(temp, 0, trimmed, 0, trimmed.length);
         return trimmed;
      } catch (ConversionBufferFullException e) {
         throw new InternalError(decryptString(""));
      } catch (UnknownCharacterException e) {
         throw new InternalError();
      } finally {
         // Restores the caller's enabled flag even when a MalformedInputException propagates.
         this.enabled = origState;
      }
   }

   public abstract int convertBytes(byte[] out, int outPos, int outEnd) throws MalformedInputException, ConversionBufferFullException;

   /**
    * Flushes held state. On malformed input it writes the replacement at outPos, clears all three
    * progress fields and returns the replacement length, or throws if the replacement would pass
    * outEnd.
    */
   public int convertBytesWithReplacement(byte[] out, int outPos, int outEnd) throws ConversionBufferFullException {
      if (!this.enabled) {
         throw new IllegalStateException(decryptString(""));
      } else {
         try {
            return this.convertBytes(out, outPos, outEnd);
         } catch (MalformedInputException e) {
            int replacementLen = this.replacement.length;
            byte[] localReplacement = this.replacement;
            int pos = outPos;
            if (outPos + replacementLen > outEnd) {
               throw new ConversionBufferFullException();
            } else {
               for(int i = 0; i < replacementLen; ++i) {
                  out[pos++] = localReplacement[i];
               }

               this.charIndex = 0;
               this.byteIndex = 0;
               this.pendingChars = 0;
               return replacementLen;
            }
         }
      }
   }

   public abstract void reset();

   /**
    * Probes one char into a 3-byte scratch buffer and returns false when convertChars throws a
    * CharConversionException; the converter is not reset afterwards.
    */
   public boolean canConvert(char c) {
      try {
         char[] chars = new char[]{c};
         byte[] bytes = new byte[3];
         this.convertChars(chars, 0, 1, bytes, 0, bytes.length);
         return true;
      } catch (CharConversionException e) {
         return false;
      }
   }

   public abstract int getMaxBytesPerChar();

   public int getPendingChars() {
      return this.pendingChars;
   }

   public int getCharIndex() {
      return this.charIndex;
   }

   public int getByteIndex() {
      return this.byteIndex;
   }

   public void setEnabled(boolean flag) {
      this.enabled = flag;
   }

   /**
    * Rejects a replacement longer than getMaxBytesPerChar and stores a copy, so later changes to
    * the caller's array have no effect; an empty array makes replacement write nothing.
    */
   public void setReplacement(byte[] replacement) throws IllegalArgumentException {
      if (replacement.length > this.getMaxBytesPerChar()) {
         throw new IllegalArgumentException();
      } else {
         this.replacement = new byte[replacement.length];
         System.arraycopy(replacement, 0, this.replacement, 0, replacement.length);
      }
   }

   public String toString() {
      return (new StringBuffer()).append(decryptString("")).append(this.getCharsetName()).toString();
   }

   // XORs each character with a repeating five-value key
   private static String decryptString(String str) {
      char[] chars = str.toCharArray();
      int length = chars.length;
      int i = 0;

      do {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 57);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 110);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 101);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 61);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 38);
         }

         ++i;
      } while(i < length);

      return new String(chars);
   }
}

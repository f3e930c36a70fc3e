/*
 * Turns a byte stream into output by reading it in blocks of getBufferSize bytes and passing each
 * block to the subclass in atoms of getChunkSize bytes. Subclasses supply both sizes and
 * writeAtom, and may override the open, startChunk, end and newline hooks. open must run first,
 * because it creates the PrintStream that writeNewLine uses. encode and decode share the same
 * block and atom loop and differ only in when a newline is written. The byte-array and String
 * entry points wrap their input in a ByteArrayInputStream and delegate to the stream versions.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class BaseCodec {
   /**
    * PrintStream over the caller's output, created by open; it stays null until open runs, so
    * writeNewLine fails before then.
    */
   protected PrintStream out;

   protected abstract int getChunkSize();

   protected abstract int getBufferSize();

   protected void open(OutputStream stream) throws IOException {
      this.out = new PrintStream(stream);
   }

   protected void end(OutputStream stream) throws IOException {
   }

   protected void startChunk(OutputStream stream, int chunkLen) throws IOException {
   }

   protected void writeNewLine(OutputStream stream) throws IOException {
      this.out.println();
   }

   protected abstract void writeAtom(OutputStream stream, byte[] data, int offset, int len) throws IOException;

   /**
    * Fills the buffer one byte at a time and stops at end of stream, so a count below
    * buffer.length means the input is exhausted; for example, 10 remaining bytes and a 57-byte
    * buffer return 10.
    */
   protected int readBlock(InputStream in, byte[] buffer) throws IOException {
      for(int i = 0; i < buffer.length; ++i) {
         int should_be_byte = in.read();
         if (should_be_byte == -1) {
            return i;
         }

         buffer[i] = (byte)should_be_byte;
      }

      return buffer.length;
   }

   public void encode(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[this.getBufferSize()];
      this.open(out);

      while(true) {
         int lenRead;
         if ((lenRead = this.readBlock(in, buffer)) != 0) {
            this.startChunk(out, lenRead);

            // Splits the block into full atoms plus one shorter tail; for example, chunk size 3
            // and lenRead 7 give atoms at offsets 0 and 3 of length 3, then one at offset 6 of
            // length 1.
            for(int i = 0; i < lenRead; i += this.getChunkSize()) {
               if (i + this.getChunkSize() <= lenRead) {
                  this.writeAtom(out, buffer, i, this.getChunkSize());
               } else {
                  this.writeAtom(out, buffer, i, lenRead - i);
               }
            }

            // A short block ends the input, so no newline follows it; a full block may have more
            // behind it and gets a newline. If the input length is an exact multiple of the buffer
            // size, the next read returns 0 and that last full block keeps its newline.
            if (lenRead < this.getBufferSize()) {
               break;
            }

            this.writeNewLine(out);
            continue;
         }
         break;
      }

      // Runs once after the last block, and also when the input was empty.
      this.end(out);
   }

   public void encode(byte[] aBuffer, OutputStream out) throws IOException {
      InputStream in = new ByteArrayInputStream(aBuffer);
      this.encode(in, out);
   }

   public String encodeToString(byte[] aBuffer) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayInputStream in = new ByteArrayInputStream(aBuffer);

      try {
         this.encode(in, out);
         // Decodes the collected bytes with a named charset; any failure, including an IOException
         // from encode, is rethrown as an Error.
         return out.toString(decryptString(""));
      } catch (Exception e) {
         throw new Error(decryptString(""));
      }
   }

   public void decode(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[this.getBufferSize()];
      this.open(out);
      int lenRead;

      do {
         lenRead = this.readBlock(in, buffer);
         if (lenRead == 0) {
            break;
         }

         this.startChunk(out, lenRead);

         for(int i = 0; i < lenRead; i += this.getChunkSize()) {
            if (i + this.getChunkSize() <= lenRead) {
               this.writeAtom(out, buffer, i, this.getChunkSize());
            } else {
               this.writeAtom(out, buffer, i, lenRead - i);
            }
         }

         // Unlike encode, decode writes a newline after every non-empty block, including the final
         // short one.
         this.writeNewLine(out);
      } while(lenRead >= this.getBufferSize());

      this.end(out);
   }

   public void decode(byte[] aBuffer, OutputStream out) throws IOException {
      InputStream in = new ByteArrayInputStream(aBuffer);
      this.decode(in, out);
   }

   public String decodeToString(byte[] aBuffer) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayInputStream in = new ByteArrayInputStream(aBuffer);

      try {
         this.decode(in, out);
      } catch (Exception e) {
         throw new Error(decryptString(""));
      }

      // Builds the String with the platform default charset, not the named charset that
      // encodeToString uses.
      return out.toString();
   }

   // XORs each character with a repeating five-value key
   private static String decryptString(String str) {
      char[] chars = str.toCharArray();
      int length = chars.length;
      int i = 0;

      do {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 21);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 6);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 44);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 87);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 47);
         }

         ++i;
      } while(i < length);

      return new String(chars);
   }
}

/*
 * Reads the whole of one named file into memory, renders it as hex-dump text with HexDumpEncoder,
 * and writes that text to a new file next to the source, after a one-line header. Any failure in
 * reading, encoding or writing is caught in one place and printed.
 */
package com.ibm.security.tools;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class der2hexdump
{
    public static void main(
    String args[])
    {
        String srcFileName = null;        
        String destFileName = null;        

        // Exactly one argument is accepted; zero or several print the usage text and end the
        // process with status 1.
        if (args.length != 1)
        {
            System.out.println( "Usage: der2hexdump <src_DER_file>" );
            System.out.println( "  where <src_DER_file> contains a DER-encoded pobject" );
            System.out.println( "  A hex dump of the DER object will written to file <src_DER_file>.hexdump." );
            System.exit( 1 );
        }
        else
        {
            srcFileName = args[0];
            // The output name is the input name with a suffix, so "cert.der" is dumped to
            // "cert.der.hexdump".
            destFileName = srcFileName + ".hexdump";
        }

        try
        {
            FileInputStream fileInputStream = new FileInputStream(srcFileName);
            byte[] data = new byte[fileInputStream.available()];
            fileInputStream.read(data);
            fileInputStream.close();
            CharacterEncoder encoder = new HexDumpEncoder();
            // encodeBuffer returns the complete dump as one String, which is written out in a
            // single call.
            String hexDump = encoder.encodeBuffer(data);

            System.out.println("Writing hex dump to " + destFileName);
            FileOutputStream fileOutputStream = new FileOutputStream(destFileName);
            // The header ends with two CRLF pairs, leaving a blank line before the dump.
            String header = "HexDumpEncoder output of " + srcFileName + "\r\n\r\n";
            try {   
                // Text is written as ISO-8859-1 bytes; if the runtime rejects that charset name,
                // the platform default charset is used instead.
                fileOutputStream.write(header.getBytes("8859_1"));
            } catch (UnsupportedEncodingException excp) {
                fileOutputStream.write(header.getBytes());
            }
            try {
                fileOutputStream.write(hexDump.getBytes("8859_1"));
            } catch (UnsupportedEncodingException excp) {
                fileOutputStream.write(hexDump.getBytes());
            }
            fileOutputStream.close();

        }
        catch (Exception e)
        {
            // The error is only printed, so main still returns normally instead of exiting with a
            // failure status.
            System.out.println("ERROR: " + e.toString());
            e.printStackTrace();
        }

    }
}

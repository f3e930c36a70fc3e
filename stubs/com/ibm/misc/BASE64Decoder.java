/*
 * Stand-in for com.ibm.misc.BASE64Decoder, outside code that this project calls but does not
 * hold: reads Base64 text, line breaks and other characters outside the alphabet skipped,
 * handed on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class BASE64Decoder
{
    public byte[] decodeBuffer(InputStream in) throws IOException
    {
        try
        {
            return Base64.getMimeDecoder().decode(in.readAllBytes());
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad Base64 text: " + e.getMessage());
        }
    }
}

/*
 * Stand-in for com.ibm.misc.CharacterEncoder, outside code that this project calls but does not
 * hold: the base of the text encoders below, with only the members the project calls.
 */
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CharacterEncoder
{
    /** Writes the text form of the bytes to the stream. */
    public abstract void encode(byte[] data, OutputStream out) throws IOException;

    /** The text form of the bytes, as a string. */
    public String encodeBuffer(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            encode(data, out);
            return out.toString("ISO-8859-1");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}

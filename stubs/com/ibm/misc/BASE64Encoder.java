/*
 * Stand-in for com.ibm.misc.BASE64Encoder, outside code that this project calls but does not
 * hold: MIME Base64 (lines of 76 characters), handed on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder
{
    public void encode(byte[] data, OutputStream out) throws IOException
    {
        out.write(Base64.getMimeEncoder().encode(data));
    }
}

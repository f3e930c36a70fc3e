/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, outside code that this project calls but does not
 * hold: a hex dump of 16 bytes a line, each line the offset, the bytes in hex and the bytes as
 * printable characters ('.' for the others).
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

public class HexDumpEncoder extends CharacterEncoder
{
    public void encode(byte[] data, OutputStream out) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < data.length; line += 16)
        {
            int n = Math.min(16, data.length - line);
            sb.append(hex(line >> 8)).append(hex(line)).append(": ");
            for (int i = 0; i < 16; i++)
            {
                sb.append(i < n ? hex(data[line + i]) + " " : "   ");
                if (i == 7)
                    sb.append(' ');
            }
            sb.append(' ');
            for (int i = 0; i < n; i++)
            {
                char c = (char) (data[line + i] & 0xff);
                sb.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes("ISO-8859-1"));
    }

    private static String hex(int b)
    {
        String s = Integer.toHexString(b & 0xff).toUpperCase();
        return s.length() == 1 ? "0" + s : s;
    }
}

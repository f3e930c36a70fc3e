package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Der2hexdumpTest
{
    @Test
    void dumpHoldsTheFileBytesAfterAHeader(@TempDir Path dir) throws Exception
    {
        // 40 bytes fill dump lines of 16, 16 and 8 bytes. With the header and the blank line that
        // follows it, the file has five lines.
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + 0x30);
        Path file = dir.resolve("x.der");
        Files.write(file, data);

        der2hexdump.main(new String[] { file.toString() });

        // The dump is written next to the input, with ".hexdump" appended to its name.
        String[] lines = new String(Files.readAllBytes(dir.resolve("x.der.hexdump")), StandardCharsets.ISO_8859_1).split("\r?\n");
        assertEquals("HexDumpEncoder output of " + file, lines[0]);
        assertEquals("", lines[1]);
        assertEquals(5, lines.length);
        assertEquals("0010: ", lines[3].substring(0, 6));
        ByteArrayOutputStream dumped = new ByteArrayOutputStream();
        // Characters 6 to 55 hold the hex pairs, which excludes the offset prefix and any trailing
        // text columns.
        for (int i = 2; i < lines.length; i++)
            for (String hex : lines[i].substring(6, 56).trim().split(" +"))
                dumped.write(Integer.parseInt(hex, 16));
        assertArrayEquals(data, dumped.toByteArray());
    }
}

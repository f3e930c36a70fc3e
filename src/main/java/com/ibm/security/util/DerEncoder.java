package com.ibm.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that writes its own DER encoding.
 */
public interface DerEncoder
{
    /**
     * putOrderedSetOf sorts exactly what this writes, so it must be the whole value with tag and
     * length.
     */
    void derEncode(OutputStream out) throws IOException;
}

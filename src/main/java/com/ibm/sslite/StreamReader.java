/*
 * Input stream of one connection that passes every array read to its record layer and builds the
 * single-byte read on top of that.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application's input stream of a connection: decrypted data from the
 * reading record layer.
 */
class StreamReader extends InputStream {
    final RecordLayer layer;

    StreamReader(RecordLayer layer) {
        this.layer = layer;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        // Repeats while the layer returns 0 bytes, so read() blocks until it gets one byte or a
        // negative end-of-stream value.
        while ((n = read(b, 0, 1)) == 0)
            ;
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return layer.readData(b, off, len);
    }

    public int available() throws IOException {
        int n = layer.availableBytes();
        // A negative count from the layer is reported as 0.
        return n < 0 ? 0 : n;
    }

    public void close() throws IOException {
        layer.closeStream();
    }
}

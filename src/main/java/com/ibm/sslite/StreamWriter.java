package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application's output stream of a connection: each write goes out as
 * application data records of the writing record layer.
 */
class StreamWriter extends OutputStream {
    final RecordLayer layer;

    StreamWriter(RecordLayer layer) {
        this.layer = layer;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Each write becomes application data records (type 23); flush uses mode 2 to push them
        // out.
        layer.writeRecords(23, b, off, len, 1);
    }

    public void flush() throws IOException {
        layer.writeRecords(0, null, 0, 0, 2);
    }

    public void close() throws IOException {
        layer.closeStream();
    }
}

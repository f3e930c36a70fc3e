package com.ibm.sslite;

/**
 * Output stream of a record layer that writes to a file stream.
 */
class FileOutputWrapper extends StreamWriter {
    FileOutputWrapper(RecordLayer layer) {
        // Adds nothing. StreamWriter does all writing through layer.
        super(layer);
    }
}

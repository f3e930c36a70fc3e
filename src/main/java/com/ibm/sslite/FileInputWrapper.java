package com.ibm.sslite;

/**
 * Input stream of a record layer that reads from a file stream.
 */
class FileInputWrapper extends StreamReader {
    FileInputWrapper(RecordLayer layer) {
        // Adds nothing. StreamReader does all reading through layer.
        super(layer);
    }
}

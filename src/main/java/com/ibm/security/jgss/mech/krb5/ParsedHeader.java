package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a parsed MIC token (RFC 1964 1.2.1): the algorithm
 * of its header, the 8 header bytes, the sequence number field and
 * the checksum.
 */
class ParsedHeader {

    private final int algorithm;
    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;

    /**
     * Keeps the given arrays without copying, and the getters hand back the same arrays, so a
     * change by any holder shows in this header.
     */
    ParsedHeader(int algorithm, byte[] header, byte[] sequenceBytes,
                 byte[] checksum) {
        this.algorithm = algorithm;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
    }

    int getAlgorithm() {
        return algorithm;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }
}

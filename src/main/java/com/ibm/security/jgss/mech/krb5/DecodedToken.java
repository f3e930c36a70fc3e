package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a parsed per-message token body (RFC 1964 1.2):
 * the first 8 header bytes with the two algorithm fields, the
 * sequence number field, the checksum and the data that follows.
 */
class DecodedToken {

    private final int algorithm;
    private final int sealAlgorithm;
    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;
    private final byte[] data;

    DecodedToken(int algorithm, int sealAlgorithm, byte[] header,
                 byte[] sequenceBytes, byte[] checksum, byte[] data) {
        this.algorithm = algorithm;
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.data = data;
    }

    /** The first algorithm field (bytes 2-3). */
    int getAlgorithm() {
        return algorithm;
    }

    /** The second algorithm field (bytes 4-5). */
    int getSealAlgorithm() {
        return sealAlgorithm;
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

    byte[] getData() {
        return data;
    }
}

package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a parsed per-message token body (RFC 1964 1.2): those of
 * its header, the second algorithm field and the data that follows.
 */
class DecodedToken extends ParsedHeader {

    private final int sealAlgorithm;
    private final byte[] data;

    /**
     * The first four values go to ParsedHeader; data is kept as passed.
     */
    DecodedToken(int algorithm, int sealAlgorithm, byte[] header,
                 byte[] sequenceBytes, byte[] checksum, byte[] data) {
        super(algorithm, header, sequenceBytes, checksum);
        this.sealAlgorithm = sealAlgorithm;
        this.data = data;
    }

    /** The second algorithm field (bytes 4-5). */
    int getSealAlgorithm() {
        return sealAlgorithm;
    }

    byte[] getData() {
        return data;
    }
}

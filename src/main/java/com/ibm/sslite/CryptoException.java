package com.ibm.sslite;

/**
 * Error raised by the crypto layer; reason holds the cause code.
 */
public class CryptoException extends RuntimeException {
    public int reason;

    public CryptoException(int reason) {
        // The message is the code alone, e.g. "11".
        super(Integer.toString(reason));
        this.reason = reason;
    }
}

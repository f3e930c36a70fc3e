package com.ibm.sslite;

/**
 * Reference list of keys handed to CryptoOperation.selectSlot.
 */
public class KeyRef {
}

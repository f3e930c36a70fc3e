package com.ibm.security.krb5.internal;

/**
 * The local sequence number a Context holds (RFC 4120 seq-number); Context
 * only keeps the reference.
 */
public class LocalSeqNumber {
}

package com.ibm.security.krb5.internal;

/**
 * The service name whose system property ServiceNameProperty reads.
 */
public class ServiceName {
}

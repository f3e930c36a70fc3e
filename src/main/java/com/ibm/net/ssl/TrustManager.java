package com.ibm.net.ssl;

/**
 * A trust manager of the legacy SSL API.
 */
public interface TrustManager {
}

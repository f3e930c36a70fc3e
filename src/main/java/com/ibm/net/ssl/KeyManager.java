package com.ibm.net.ssl;

/**
 * A key manager of the legacy SSL API.
 */
public interface KeyManager {
}

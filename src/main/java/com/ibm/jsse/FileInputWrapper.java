package com.ibm.jsse;

/**
 * Input stream of an SSL socket over a file stream.
 */
class FileInputWrapper extends InputStreamWrapper {
    /**
     * Adds nothing to InputStreamWrapper; every call still goes through the socket's delegate.
     */
    FileInputWrapper(SslSocketWrapper socket) {
        super(socket);
    }
}

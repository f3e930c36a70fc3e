package com.ibm.jsse;

/**
 * Output stream of an SSL socket over a file stream.
 */
class FileOutputWrapper extends OutputStreamWrapper {
    /**
     * Adds nothing to OutputStreamWrapper; every call still goes through the socket's delegate.
     */
    FileOutputWrapper(SslSocketWrapper socket) {
        super(socket);
    }
}

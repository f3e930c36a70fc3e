package com.ibm.security.pkcsutil;

/**
 * Thrown when a PKCS object cannot be built, encoded, signed, verified, encrypted or decrypted.
 */
public class PKCSException extends Exception {

    /**
     * Constructs a PKCSException with a message.
     *
     * @param message the detail message
     */
    public PKCSException(String message) {
        super(message);
    }

    /**
     * Constructs a PKCSException with its cause and a message.
     *
     * @param cause the exception that caused this one
     * @param message the detail message
     */
    public PKCSException(Throwable cause, String message) {
        // The cause comes first here, the reverse of Exception's (message, cause) order, and is
        // passed on in that order.
        super(message, cause);
    }
}

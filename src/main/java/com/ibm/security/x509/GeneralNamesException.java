package com.ibm.security.x509;

/**
 * Thrown when a GeneralNames value cannot be read or holds no name of the form asked for.
 */
public class GeneralNamesException extends Exception
{
    /**
     * Carries only a message; the cause of a decoding failure is folded into the text.
     */
    public GeneralNamesException(String message)
    {
        super(message);
    }
}
